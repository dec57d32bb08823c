/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.db.tx;

/**
 * 事务：替身中没有数据库，只给出事务句柄。
 */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
