/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
