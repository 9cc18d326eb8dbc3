// Stand-in for the host platform's transaction control.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 事务控制，按线程：requiresNew 总是开启新事务；required 有当前事务时加入，否则开启。
 */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        HANDLES.get().push(handle);
        return handle;
    }

    public static TXHandle required() {
        TXHandle handle = new TXHandle(current());
        HANDLES.get().push(handle);
        return handle;
    }

    /**
     * 当前线程最内层的未关闭句柄；没有事务时为 null。
     */
    public static TXHandle current() {
        return HANDLES.get().peek();
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
