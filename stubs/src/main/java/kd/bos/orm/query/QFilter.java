/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询条件：字段、比较符（= 或 in）、值，可用 and 连接；值按文本比较。
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 数据包是否满足本条件及 and 连接的条件 */
    public boolean test(DynamicObject row) {
        String actual = String.valueOf(row.get(property));
        boolean matched;
        if ("in".equalsIgnoreCase(cp)) {
            matched = ((Collection<?>) value).stream().anyMatch(v -> String.valueOf(v).equals(actual));
        } else if ("=".equals(cp)) {
            matched = String.valueOf(value).equals(actual);
        } else {
            // Only = and in are evaluated here, by text. Other platform operators such as > or
            // like throw in this stub.
            throw new UnsupportedOperationException("QFilter: " + cp);
        }
        return matched && nests.stream().allMatch(nest -> nest.test(row));
    }
}
