/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * 实体属性；分录属性带有行类型。
 */
public class DynamicProperty {
    private final String name;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    /** 分录的行类型，普通字段为 null */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
