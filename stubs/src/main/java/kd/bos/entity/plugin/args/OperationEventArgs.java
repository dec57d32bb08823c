/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作事件参数：操作标识与参与操作的数据包，插件可替换数据包（如剔除失败的单据）。
 */
public class OperationEventArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
