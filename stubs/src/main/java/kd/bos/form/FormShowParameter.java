/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * 打开页面的参数：页面标识、自定义参数、打开方式。
 */
public class FormShowParameter {
    private String formId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
