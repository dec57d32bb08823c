/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.mvc.form;

import kd.bos.form.IMobileView;

/**
 * 移动端视图。
 */
public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(String entityId, Object pkId) {
        super(entityId, pkId);
    }
}
