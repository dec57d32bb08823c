/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转换结果：按实体标识存放的数据包。
 */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new HashMap<>();

    public void add(String entityKey, DynamicObject... dataEntities) {
        List<ExtendedDataEntity> list = entities.computeIfAbsent(entityKey, k -> new ArrayList<>());
        for (DynamicObject dataEntity : dataEntities) {
            list.add(new ExtendedDataEntity(dataEntity));
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
