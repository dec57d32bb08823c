/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.form;

/**
 * 页面视图：当前单据的实体标识与主键，可打开其他页面。
 */
public interface IFormView {
    String getEntityId();

    Object getPkId();

    void showForm(FormShowParameter parameter);
}
