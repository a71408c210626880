// Stand-in of the host platform API: one transaction; close() commits it, or rolls it back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle {
    private final Connection connection;
    private final TXHandle joined;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
        this.joined = null;
    }

    /** A handle that joins an outer transaction: its rollback mark goes to the outer one. */
    TXHandle(TXHandle outer) {
        this.connection = outer.connection;
        this.joined = outer;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    public void close() {
        if (joined != null) {
            return;
        }
        TX.end(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
