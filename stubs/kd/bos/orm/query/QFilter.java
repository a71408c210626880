// Stand-in of the host platform API: a query condition "property operator value" on a property path, combined with and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compareType;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property.trim();
        this.compareType = compareType.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String compareType, Object value) {
        return and(new QFilter(property, compareType, value));
    }

    public QFilter or(String property, String compareType, Object value) {
        nested.add(new Object[] {"OR", new QFilter(property, compareType, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as SQL; columnOf gives the column expression of a property path, params receive the values. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = condition(columnOf.apply(property), params);
        for (Object[] part : nested) {
            sql = "(" + sql + " " + part[0] + " " + ((QFilter) part[1]).toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String condition(String column, List<Object> params) {
        boolean negate = compareType.startsWith("not");
        if ("in".equals(compareType) || "not in".equals(compareType)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return negate ? "1=1" : "1=0";
            }
            StringJoiner marks = new StringJoiner(",", column + (negate ? " NOT IN (" : " IN ("), ")");
            for (Object one : values) {
                marks.add("?");
                params.add(jdbcValue(one));
            }
            return marks.toString();
        }
        if (value == null) {
            return column + ("=".equals(compareType) ? " IS NULL" : " IS NOT NULL");
        }
        params.add(jdbcValue(value));
        return column + " " + ("!=".equals(compareType) ? "<>" : compareType) + " ?";
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    private static Object jdbcValue(Object value) {
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + compareType + " " + value);
        for (Object[] part : nested) {
            text.insert(0, "(").append(" ").append(part[0]).append(" ").append(part[1]).append(")");
        }
        return text.toString();
    }
}
