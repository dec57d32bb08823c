/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

/**
 * 实体元数据：声明的实体类型按名称登记。
 */
public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    /**
     * Finds only types built in-process; the platform loads deployed entity metadata.
     */
    public static DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = TYPES.get(entityName);
        if (type == null) {
            throw new KDBizException("实体" + entityName + "的元数据不存在");
        }
        return type;
    }
}
