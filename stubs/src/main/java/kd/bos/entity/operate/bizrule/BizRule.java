/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.operate.bizrule;

/**
 * 操作上配置的业务规则，参数为 JSON 文本。
 */
public class BizRule {
    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
