/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 单据实体类型，带所属应用。
 */
public class BillEntityType extends DynamicObjectType {
    private final String appId;

    public BillEntityType(String appId, String name, Object... properties) {
        super(name, properties);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
