/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * 实体类型：字段为字符串，分录为其行类型（分录名即行类型名）；主键 id 总是声明的。
 */
public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, Object... properties) {
        this.name = name;
        this.properties.put("id", new DynamicProperty("id", null));
        for (Object property : properties) {
            if (property instanceof DynamicObjectType) {
                DynamicObjectType itemType = (DynamicObjectType) property;
                this.properties.put(itemType.getName(), new DynamicProperty(itemType.getName(), itemType));
            } else {
                this.properties.put((String) property, new DynamicProperty((String) property, null));
            }
        }
        EntityMetadataCache.register(this);
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
