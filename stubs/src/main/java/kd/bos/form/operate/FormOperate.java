/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * 表单操作基类：用户点击按钮时，平台以视图和操作参数（JSON 文本）调用 invoke。
 */
public abstract class FormOperate {
    private IFormView view;
    private String parameter;

    public OperationResult invoke(IFormView view, String parameter) {
        this.view = view;
        this.parameter = parameter;
        return invokeOperation();
    }

    protected abstract OperationResult invokeOperation();

    public IFormView getView() {
        return view;
    }

    public String getParameter() {
        return parameter;
    }
}
