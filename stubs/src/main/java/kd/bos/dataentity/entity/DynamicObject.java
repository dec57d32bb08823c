/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 数据包：按属性名存取值，声明的分录初始为空集合。
 */
public class DynamicObject implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.getItemType() != null) {
                values.put(property.getName(), new DynamicObjectCollection());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** 主键，新单据为 0L */
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /**
     * In this stub, a name the type does not declare reads as null and is stored on write, unlike
     * the platform's DynamicObject, which throws for a property its type lacks.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(values);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
