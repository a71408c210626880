// Stand-in of the host platform API: the one in-memory H2 database behind every data API; tables come from the entity model.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;

public class DB {
    /**
     * Every connection here reaches one in-memory H2 database, and this class builds its tables
     * from the entity model when it loads; the platform's DB works on the databases it is
     * configured for instead.
     */
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=30000";
    /** Ids are large, beyond the int range, as the platform's are. */
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000_000L);

    static {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            for (MainEntityType type : EntityMetadataCache.getAll().values()) {
                if (type instanceof QueryEntityType) {
                    continue;
                }
                for (EntityType one : type.getAllEntities().values()) {
                    statement.execute(createTable(one));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("tables of the entity model cannot be created", e);
        }
    }

    private static String createTable(DynamicObjectType type) {
        StringJoiner columns = new StringJoiner(", ", "CREATE TABLE " + type.getTableName() + " (", ")");
        columns.add(type.getIdColumn() + " BIGINT PRIMARY KEY");
        if (type.getParent() != null) {
            columns.add("FID BIGINT NOT NULL");
        }
        for (Map.Entry<String, String> property : type.getProperties().entrySet()) {
            String column = type.getColumn(property.getKey());
            switch (property.getValue()) {
                case "text":
                case "locale":
                    columns.add(column + " VARCHAR DEFAULT ''");
                    break;
                case "int":
                    columns.add(column + " INT DEFAULT 0");
                    break;
                case "decimal":
                    columns.add(column + " NUMERIC(38,10) DEFAULT 0");
                    break;
                case "amount":
                    columns.add(column + " NUMERIC(38,10) DEFAULT 0");
                    columns.add(column + "_ENP VARCHAR");
                    break;
                case "date":
                    columns.add(column + " TIMESTAMP");
                    break;
                case "bool":
                    columns.add(column + " VARCHAR(5) DEFAULT '0'");
                    break;
                default:
                    columns.add(column + " BIGINT DEFAULT 0");
            }
        }
        return columns.toString();
    }

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }

    /** The connection of the thread's transaction, else a new auto-commit one; give it back with {@link #release}. */
    public static Connection getConnection() throws SQLException {
        Connection connection = TX.currentConnection();
        return connection != null ? connection : DriverManager.getConnection(URL);
    }

    public static void release(Connection connection) throws SQLException {
        if (connection != TX.currentConnection()) {
            connection.close();
        }
    }

    /** A new connection outside any transaction. */
    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(URL);
    }
}
