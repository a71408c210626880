// Stand-in of the host platform API: one entity row, read and written by (dotted, case-insensitive) property path.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A row of the given entity type; a null type gives an untyped row keyed by the selected paths. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The loaded properties by lower-case name, as the data layer writes them. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        String path = property.toLowerCase(Locale.ROOT);
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            checkProperty(path);
            return type != null && type.isEntry(path) ? getDynamicObjectCollection(path) : null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        checkProperty(head);
        Object value = values.get(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        // a reference set by its id
        return "id".equals(rest) ? value : null;
    }

    public void set(String property, Object value) {
        String path = property.toLowerCase(Locale.ROOT);
        int dot = path.indexOf('.');
        if (dot < 0) {
            checkProperty(path);
            values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object current = get(head);
        DynamicObject child;
        if (current instanceof DynamicObject) {
            child = (DynamicObject) current;
        } else {
            child = new DynamicObject(type == null ? null : type.getReferenceType(head));
            if (current != null) {
                child.set("id", current);
            }
            values.put(head, child);
        }
        child.set(path.substring(dot + 1), value);
    }

    private void checkProperty(String name) {
        if (type != null && !"id".equals(name) && !type.hasProperty(name)) {
            throw new IllegalArgumentException("property " + name + " does not exist in " + type.getName());
        }
    }

    public String getString(String property) {
        Object value = get(property);
        if (value instanceof LocaleValue) {
            return ((LocaleValue) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value.toString().trim()) ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public BigDecimal getBigDecimal(String property) {
        Object value = get(property);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String property) {
        Object value = get(property);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject(type == null ? null : type.getReferenceType(property.toLowerCase(Locale.ROOT)));
        ref.set("id", value);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        String path = property.toLowerCase(Locale.ROOT);
        Object value = values.get(path);
        if (value == null && path.indexOf('.') < 0) {
            checkProperty(path);
            value = new DynamicObjectCollection();
            values.put(path, value);
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleValue getLocaleString(String property) {
        Object value = get(property);
        if (value == null || value instanceof LocaleValue) {
            return (LocaleValue) value;
        }
        return new LocaleValue(value.toString());
    }

    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }

    /** A localized text; this host keeps one language. */
    public static class LocaleValue {
        private final String value;

        public LocaleValue(String value) {
            this.value = value;
        }

        public String getLocaleValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
