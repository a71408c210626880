// Replacement of the salary base library: runs given SQL in batches on the host database, in the thread's transaction if one is open.
package kd.swc.hsbp.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;

public class SWCDbUtil {
    public static void executeBatch(String dbRoute, String sql, List<Object[]> params) {
        try {
            Connection connection = DB.getConnection();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        Object value = row[i];
                        if (value instanceof Date) {
                            value = new Timestamp(((Date) value).getTime());
                        } else if (value instanceof Boolean) {
                            value = (Boolean) value ? "1" : "0";
                        }
                        statement.setObject(i + 1, value);
                    }
                    statement.addBatch();
                }
                statement.executeBatch();
            } finally {
                DB.release(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("batch failed: " + sql + ": " + e.getMessage(), e);
        }
    }
}
