// Stand-in for the host platform's transaction handle.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

/**
 * 事务句柄。开启事务的句柄（owner）持有事务：SQL 连接（首次使用时打开，不自动提交）和内存数据的
 * 撤销动作；加入已有事务的句柄共享它。关闭开启者时提交，若任一句柄标记过回滚则回滚：SQL 回滚，
 * 撤销动作按相反顺序执行。
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle owner;

    private final List<Runnable> undoActions = new ArrayList<>();

    private Connection connection;

    private boolean rollback;

    private boolean closed;

    TXHandle(TXHandle owner) {
        this.owner = owner == null ? this : owner;
    }

    /**
     * 标记回滚：事务在关闭时回滚。
     */
    public void markRollback() {
        owner.rollback = true;
    }

    /**
     * 事务的 SQL 连接。
     */
    public Connection getConnection() {
        if (owner.connection == null) {
            owner.connection = DB.openConnection();
            try {
                owner.connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return owner.connection;
    }

    /**
     * 登记一个回滚时执行的撤销动作。
     */
    public void onRollback(Runnable undo) {
        owner.undoActions.add(undo);
    }

    /**
     * 提交到此为止的改动（仅开启者；加入者随所加入的事务提交）。已标记回滚时不提交，留待关闭时回滚。
     */
    public void commit() {
        if (owner != this || rollback) {
            return;
        }
        try {
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        undoActions.clear();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this) {
            return;
        }
        try {
            if (connection != null) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (rollback) {
            for (int i = undoActions.size() - 1; i >= 0; i--) {
                undoActions.get(i).run();
            }
        }
    }
}
