/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /** 替身中没有数据库，回滚标记无事可做 */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
