/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据：按实体存放在内存中，按主键（文本比较）或条件读取。
 */
public class BusinessDataServiceHelper {
    /**
     * Rows live only in this static map, unlike the platform, which reads and writes the database.
     */
    private static final Map<String, List<DynamicObject>> DATA = new ConcurrentHashMap<>();

    /** 保存数据包，主键相同的替换 */
    public static void save(DynamicObject... dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            List<DynamicObject> rows = rows(dataEntity.getDynamicObjectType().getName());
            rows.removeIf(row -> samePk(row, dataEntity.getPkValue()));
            rows.add(dataEntity);
        }
    }

    /**
     * selectProperties is ignored here, so whole stored packages return, unlike the platform.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return rows(entityName).stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return rows(entityName).stream()
                .filter(row -> samePk(row, pk)).findFirst().orElse(null);
    }

    private static List<DynamicObject> rows(String entityName) {
        return DATA.computeIfAbsent(entityName, k -> new CopyOnWriteArrayList<>());
    }

    private static boolean samePk(DynamicObject row, Object pk) {
        return String.valueOf(row.getPkValue()).equals(String.valueOf(pk));
    }
}
