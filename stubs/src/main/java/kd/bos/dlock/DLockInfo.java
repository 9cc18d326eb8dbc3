// Stand-in for the host platform's distributed lock information.
package kd.bos.dlock;

import java.util.Date;

/**
 * 锁的持有情况：键、持有线程和加锁时间。
 */
public class DLockInfo {

    private final String key;
    private final String owner;
    private final Date lockTime;

    DLockInfo(String key, String owner, Date lockTime) {
        this.key = key;
        this.owner = owner;
        this.lockTime = lockTime;
    }

    @Override
    public String toString() {
        return "DLockInfo{key=" + key + ", owner=" + owner + ", lockTime=" + lockTime + '}';
    }
}
