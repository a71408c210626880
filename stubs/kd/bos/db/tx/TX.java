// Stand-in of the host platform API: transactions on a thread-bound JDBC connection of the in-memory database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's transaction, or starts one when there is none. */
    public static TXHandle required() {
        TXHandle outer = OPEN.get().peek();
        return outer == null ? requiresNew() : new TXHandle(outer);
    }

    /** Starts an independent transaction; an outer one is suspended until this one closes. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.newConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            OPEN.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the innermost open transaction of this thread, else null. */
    public static Connection currentConnection() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
