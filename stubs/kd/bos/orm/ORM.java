// Stand-in of the host platform API: id generation, and the host's data engine that maps entity rows to the H2 tables.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    /**
     * Rows of an entity. Flat rows (original) are keyed by the selected paths, one per entry row when an
     * entry is selected; else rows are typed, with references as nested rows and entries as collections.
     * A null or "*" selection loads every property and entry.
     */
    public static DynamicObjectCollection query(DynamicObjectType type, String select, QFilter[] filters, String orderBy,
        boolean original) {
        return query(type, select, filters, orderBy, original, "");
    }

    /** The same, for paths that all start with the given prefix (the main entity of a query entity). */
    public static DynamicObjectCollection query(DynamicObjectType type, String select, QFilter[] filters, String orderBy,
        boolean original, String prefix) {
        List<String> paths = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            paths.addAll(type.getProperties().keySet());
            paths.addAll(type.getEntries().keySet());
        } else {
            for (String path : select.split(",")) {
                if (!path.trim().isEmpty()) {
                    paths.add(path.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        try {
            return original ? queryFlat(type, paths, filters, orderBy, prefix) : queryTyped(type, paths, filters, orderBy);
        } catch (SQLException e) {
            throw new IllegalStateException("query of " + type.getName() + " failed: " + e.getMessage(), e);
        }
    }

    private static DynamicObjectCollection queryFlat(DynamicObjectType type, List<String> paths, QFilter[] filters,
        String orderBy, String prefix) throws SQLException {
        Joins joins = new Joins(type, prefix);
        List<Column> columns = new ArrayList<>();
        for (String path : paths) {
            columns.add(joins.resolve(path));
        }
        List<Object> params = new ArrayList<>();
        String where = where(joins, filters, params);
        String sql = "SELECT " + select(columns) + " FROM " + joins.from + where + order(joins, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : run(sql, params, columns)) {
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < paths.size(); i++) {
                row.getValues().put(paths.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static DynamicObjectCollection queryTyped(DynamicObjectType type, List<String> paths, QFilter[] filters,
        String orderBy) throws SQLException {
        List<String> mainPaths = new ArrayList<>();
        Map<String, List<String>> entryPaths = splitEntries(type, paths, mainPaths);
        List<Object> params = new ArrayList<>();
        Joins filterJoins = new Joins(type);
        String inner = "SELECT t0.FID FROM " + filterJoins.from + where(filterJoins, filters, params);
        Joins joins = new Joins(type);
        List<Column> columns = new ArrayList<>();
        columns.add(new Column("t0.FID", "long", null));
        for (String path : mainPaths) {
            columns.add(joins.resolve(path));
        }
        String order = order(joins, orderBy);
        String sql = "SELECT " + select(columns) + " FROM " + joins.from + " WHERE t0.FID IN (" + inner + ")"
            + (order.isEmpty() ? " ORDER BY t0.FID" : order);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] values : run(sql, params, columns)) {
            DynamicObject row = new DynamicObject(type);
            row.set("id", values[0]);
            for (int i = 0; i < mainPaths.size(); i++) {
                row.set(mainPaths.get(i), values[i + 1]);
            }
            rows.add(row);
            byId.put((Long) values[0], row);
        }
        for (Map.Entry<String, List<String>> entry : entryPaths.entrySet()) {
            loadEntries(type.getEntries().get(entry.getKey()), entry.getValue(), byId);
        }
        return rows;
    }

    /**
     * Puts the paths of the type's own properties into {@code own} and returns the paths of each entry, relative to
     * it. A whole entry selects all its properties and nested entries; a bare property of an entry (the platform's
     * field keys are unique in an entity) selects it in its entry. Each selected reference loads the referenced row's
     * own properties, as the platform loads base data.
     */
    private static Map<String, List<String>> splitEntries(DynamicObjectType type, List<String> paths, List<String> own) {
        Map<String, List<String>> entryPaths = new LinkedHashMap<>();
        for (String selected : paths) {
            String path = qualify(type, selected);
            String head = path.split("\\.")[0];
            if (type.isEntry(head)) {
                List<String> sub = entryPaths.computeIfAbsent(head, k -> new ArrayList<>());
                if (head.equals(path)) {
                    sub.addAll(type.getEntries().get(head).getProperties().keySet());
                    sub.addAll(type.getEntries().get(head).getEntries().keySet());
                } else {
                    sub.add(path.substring(head.length() + 1));
                }
            } else if (!"id".equals(path)) {
                String reference = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
                DynamicObjectType target = referenceTarget(type, reference);
                own.add(target == null ? path : reference + ".id");
                if (target != null) {
                    target.getProperties().keySet().forEach(property -> own.add(reference + "." + property));
                }
            }
        }
        // a reference path that another path goes through is loaded as a row, not as an id
        List<String> all = new ArrayList<>(new LinkedHashSet<>(own));
        own.clear();
        for (String path : all) {
            if (all.stream().noneMatch(other -> other.startsWith(path + "."))) {
                own.add(path);
            }
        }
        return entryPaths;
    }

    /** The path through the entry that holds its first part, when that is not the type's own; else the path. */
    private static String qualify(DynamicObjectType type, String path) {
        String head = path.split("\\.")[0];
        if ("id".equals(head) || type.hasProperty(head)) {
            return path;
        }
        for (EntityType entry : type.getEntries().values()) {
            String inner = qualify(entry, path);
            if (!inner.equals(path) || entry.hasProperty(head)) {
                return entry.getName() + "." + inner;
            }
        }
        return path;
    }

    /** The declared entity a path of references ends at, else null. */
    private static DynamicObjectType referenceTarget(DynamicObjectType type, String path) {
        DynamicObjectType current = type;
        for (String part : path.split("\\.")) {
            current = current == null ? null : current.getReferenceType(part);
        }
        return current;
    }

    private static void loadEntries(EntityType entryType, List<String> paths, Map<Long, DynamicObject> parents)
        throws SQLException {
        for (DynamicObject parent : parents.values()) {
            parent.getDynamicObjectCollection(entryType.getName());
        }
        if (parents.isEmpty()) {
            return;
        }
        Joins joins = new Joins(entryType);
        List<Column> columns = new ArrayList<>();
        columns.add(new Column("t0.FID", "long", null));
        columns.add(new Column("t0.FENTRYID", "long", null));
        List<String> valuePaths = new ArrayList<>();
        Map<String, List<String>> entryPaths = splitEntries(entryType, paths, valuePaths);
        for (String path : valuePaths) {
            columns.add(joins.resolve(path));
        }
        StringJoiner marks = new StringJoiner(",", " WHERE t0.FID IN (", ") ORDER BY t0.FENTRYID");
        List<Object> params = new ArrayList<>(parents.keySet());
        params.forEach(id -> marks.add("?"));
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] values : run("SELECT " + select(columns) + " FROM " + joins.from + marks, params, columns)) {
            DynamicObject row = new DynamicObject(entryType);
            row.set("id", values[1]);
            for (int i = 0; i < valuePaths.size(); i++) {
                row.set(valuePaths.get(i), values[i + 2]);
            }
            parents.get((Long) values[0]).getDynamicObjectCollection(entryType.getName()).add(row);
            byId.put((Long) values[1], row);
        }
        for (Map.Entry<String, List<String>> entry : entryPaths.entrySet()) {
            loadEntries(entryType.getEntries().get(entry.getKey()), entry.getValue(), byId);
        }
    }

    /** Ids of the rows that match the filters. */
    public static List<Long> ids(DynamicObjectType type, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : query(type, "id", filters, null, true)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Inserts new rows and updates existing ones (their loaded properties only), entries included. */
    public static void save(DynamicObject[] rows) {
        try {
            Connection connection = DB.getConnection();
            try {
                for (DynamicObject row : rows) {
                    saveEntries(connection, row, upsert(connection, row.getDynamicObjectType(), row, null));
                }
            } finally {
                DB.release(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("save failed: " + e.getMessage(), e);
        }
    }

    /** Writes the entry collections a row holds (nested ones too), in place of that row's entries. */
    private static void saveEntries(Connection connection, DynamicObject row, long id) throws SQLException {
        for (EntityType entryType : row.getDynamicObjectType().getEntries().values()) {
            Object entries = row.getValues().get(entryType.getName());
            if (entries == null) {
                continue;
            }
            StringJoiner kept = new StringJoiner(",", "DELETE FROM " + entryType.getTableName()
                + " WHERE FID = ? AND FENTRYID NOT IN (", ")").add("?");
            List<Object> params = new ArrayList<>(Arrays.asList(id, 0L));
            for (DynamicObject entry : (DynamicObjectCollection) entries) {
                long entryId = upsert(connection, entryType, entry, id);
                kept.add("?");
                params.add(entryId);
                saveEntries(connection, entry, entryId);
            }
            execute(connection, kept.toString(), params);
        }
    }

    private static long upsert(Connection connection, DynamicObjectType type, DynamicObject row, Long parentId)
        throws SQLException {
        long id = row.getLong("id");
        if (id == 0L) {
            id = DB.genLongId(type.getTableName());
            row.set("id", id);
        }
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            String property = value.getKey();
            String propertyType = type.getProperties().get(property);
            if (propertyType == null) {
                continue;
            }
            names.add(type.getColumn(property));
            params.add(toDb(type.isReference(property) ? "long" : propertyType, value.getValue()));
            if ("amount".equals(propertyType)) {
                names.add(type.getColumn(property) + "_ENP");
                params.add(null);
            }
        }
        if (parentId != null) {
            names.add("FID");
            params.add(parentId);
        }
        boolean exists;
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT 1 FROM " + type.getTableName() + " WHERE " + type.getIdColumn() + " = ?")) {
            statement.setLong(1, id);
            try (ResultSet result = statement.executeQuery()) {
                exists = result.next();
            }
        }
        StringJoiner sql;
        if (exists) {
            sql = new StringJoiner(", ", "UPDATE " + type.getTableName() + " SET ", " WHERE " + type.getIdColumn() + " = ?");
            names.forEach(name -> sql.add(name + " = ?"));
            if (names.isEmpty()) {
                return id;
            }
        } else {
            names.add(type.getIdColumn());
            StringJoiner marks = new StringJoiner(",", " VALUES (", ")");
            names.forEach(name -> marks.add("?"));
            sql = new StringJoiner(", ", "INSERT INTO " + type.getTableName() + " (", ")" + marks);
            names.forEach(sql::add);
        }
        params.add(id);
        execute(connection, sql.toString(), params);
        return id;
    }

    /** Deletes rows and their entries by id. */
    public static void delete(DynamicObjectType type, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        StringJoiner marks = new StringJoiner(",", " WHERE FID IN (", ")");
        ids.forEach(id -> marks.add("?"));
        try {
            Connection connection = DB.getConnection();
            try {
                execute(connection, "DELETE FROM " + type.getTableName() + marks, new ArrayList<>(ids));
                for (EntityType entryType : type.getEntries().values()) {
                    execute(connection, "DELETE FROM " + entryType.getTableName() + marks, new ArrayList<>(ids));
                }
            } finally {
                DB.release(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("delete failed: " + e.getMessage(), e);
        }
    }

    private static void execute(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            statement.executeUpdate();
        }
    }

    private static List<Object[]> run(String sql, List<Object> params, List<Column> columns) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        Connection connection = DB.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Object[] values = new Object[columns.size()];
                    int index = 1;
                    for (int i = 0; i < columns.size(); i++) {
                        Column column = columns.get(i);
                        values[i] = fromDb(column.type, result.getObject(index++));
                        if (column.encoded != null) {
                            String encoded = result.getString(index++);
                            if (encoded != null && !encoded.isEmpty()) {
                                values[i] = new BigDecimal(EncrypterFactory.getEncrypter().decode(encoded));
                            }
                        }
                    }
                    rows.add(values);
                }
            }
        } finally {
            DB.release(connection);
        }
        return rows;
    }

    private static String select(List<Column> columns) {
        StringJoiner select = new StringJoiner(", ");
        for (Column column : columns) {
            select.add(column.sql);
            if (column.encoded != null) {
                select.add(column.encoded);
            }
        }
        return select.toString();
    }

    private static String where(Joins joins, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.add(filter.toSql(path -> joins.resolve(path.toLowerCase(Locale.ROOT)).sql, params));
                }
            }
        }
        return where.toString();
    }

    private static String order(Joins joins, String orderBy) {
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    order.add(joins.resolve(words[0].toLowerCase(Locale.ROOT)).sql + (words.length > 1 ? " " + words[1] : ""));
                }
            }
        }
        return order.toString();
    }

    /** A value as the column of a property type stores it. */
    public static Object toDb(String type, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObject.LocaleValue) {
            value = value.toString();
        }
        if (value == null) {
            return "bool".equals(type) ? "0" : null;
        }
        switch (type) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
            case "amount":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "date":
                return new Timestamp(toDate(value).getTime());
            case "bool":
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                    : ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())) ? "1" : "0";
            default:
                return value.toString();
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static Object fromDb(String type, Object value) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if ("bool".equals(type) && value != null) {
            return "1".equals(value) || "true".equalsIgnoreCase(value.toString());
        }
        return value;
    }

    /** A selected column: its SQL, the property type, and the encoded twin column of an amount. */
    private static final class Column {
        final String sql;
        final String type;
        final String encoded;

        Column(String sql, String type, String encoded) {
            this.sql = sql;
            this.type = type;
            this.encoded = encoded;
        }
    }

    /** The FROM clause of a query, with one join per reference or entry a path passes through. */
    private static final class Joins {
        final Map<String, String> aliases = new LinkedHashMap<>();
        final DynamicObjectType root;
        final String prefix;
        String from;

        Joins(DynamicObjectType root) {
            this(root, "");
        }

        Joins(DynamicObjectType root, String prefix) {
            this.root = root;
            this.prefix = prefix;
            this.from = root.getTableName() + " t0";
        }

        Column resolve(String path) {
            String[] parts = (path.startsWith(prefix) ? path.substring(prefix.length()) : path).split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String joined = "";
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                boolean last = i == parts.length - 1;
                if ("id".equals(part) && last) {
                    return new Column(alias + "." + type.getIdColumn(), "long", null);
                }
                joined += part + ".";
                if (type.isEntry(part) && !last) {
                    DynamicObjectType entry = type.getEntries().get(part);
                    alias = join(joined, entry, "FID", alias + ".FID");
                    type = entry;
                    continue;
                }
                if (!type.getProperties().containsKey(part)) {
                    throw new IllegalArgumentException("property " + path + " does not exist in " + root.getName());
                }
                String column = alias + "." + type.getColumn(part);
                if (type.isReference(part)) {
                    if (last || ("id".equals(parts[i + 1]) && i + 2 == parts.length)) {
                        return new Column(column, "long", null);
                    }
                    DynamicObjectType target = EntityMetadataCache.getDataEntityType(type.getProperties().get(part));
                    alias = join(joined, target, "FID", column);
                    type = target;
                    continue;
                }
                if (!last) {
                    throw new IllegalArgumentException("property " + path + " does not exist in " + root.getName());
                }
                String propertyType = type.getProperties().get(part);
                return new Column(column, propertyType, "amount".equals(propertyType) ? column + "_ENP" : null);
            }
            throw new IllegalArgumentException("property " + path + " does not exist in " + root.getName());
        }

        private String join(String prefix, DynamicObjectType type, String idColumn, String on) {
            String alias = aliases.get(prefix);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(prefix, alias);
                from += " LEFT JOIN " + type.getTableName() + " " + alias + " ON " + alias + "." + idColumn + " = " + on;
            }
            return alias;
        }
    }
}
