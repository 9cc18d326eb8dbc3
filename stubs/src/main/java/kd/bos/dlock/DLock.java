// Stand-in for the host platform's distributed lock: an in-JVM lock by key.
package kd.bos.dlock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 按键加锁：同一个键同时只有一个锁对象持有；由持有它的锁对象解锁，或被强制解锁。
 * 未持有时解锁不做任何事。
 */
public class DLock implements AutoCloseable {

    private static final Object MONITOR = new Object();

    private static final Map<String, Holder> HOLDERS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /**
     * 键当前的持有情况；无人持有时为 null。
     */
    public static DLockInfo getLockInfo(String key) {
        synchronized (MONITOR) {
            Holder holder = HOLDERS.get(key);
            return holder == null ? null : new DLockInfo(key, holder.thread, holder.since);
        }
    }

    /**
     * 不论谁持有，释放这个键。
     */
    public static void forceUnlock(String key) {
        synchronized (MONITOR) {
            HOLDERS.remove(key);
            MONITOR.notifyAll();
        }
    }

    /**
     * 一直等到取得锁。
     */
    public void lock() {
        synchronized (MONITOR) {
            boolean interrupted = false;
            while (!acquire()) {
                try {
                    MONITOR.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 立即尝试加锁。
     */
    public boolean tryLock() {
        synchronized (MONITOR) {
            return acquire();
        }
    }

    /**
     * 最多等待给定毫秒数取得锁。
     */
    public boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (MONITOR) {
            while (!acquire()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    MONITOR.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 释放本锁对象持有的锁；未持有时不做任何事。
     */
    public void unlock() {
        synchronized (MONITOR) {
            Holder holder = HOLDERS.get(key);
            if (holder != null && holder.lock == this) {
                HOLDERS.remove(key);
                MONITOR.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    private boolean acquire() {
        Holder holder = HOLDERS.get(key);
        if (holder == null) {
            HOLDERS.put(key, new Holder(this, Thread.currentThread().getName(), new Date()));
            return true;
        }
        return holder.lock == this;
    }

    private static final class Holder {
        private final DLock lock;
        private final String thread;
        private final Date since;

        Holder(DLock lock, String thread, Date since) {
            this.lock = lock;
            this.thread = thread;
            this.since = since;
        }
    }
}
