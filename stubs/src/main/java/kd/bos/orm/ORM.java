/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 主键生成：进程内唯一的长整型 id。
 */
public class ORM {
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return SEQUENCE.incrementAndGet();
    }
}
