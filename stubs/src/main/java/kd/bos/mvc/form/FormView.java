/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * PC 端视图：记下最后打开的页面。
 */
public class FormView implements IFormView {
    private final String entityId;
    private final Object pkId;
    private FormShowParameter shownForm;

    public FormView(String entityId, Object pkId) {
        this.entityId = entityId;
        this.pkId = pkId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public Object getPkId() {
        return pkId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only stores the parameter for getShownForm, while the platform's view opens the page on
        // the client.
        this.shownForm = parameter;
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }
}
