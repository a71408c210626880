// Stand-in of the host platform API: an entity (or entry) type read from the entity model resource; it knows its table and columns.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class DynamicObjectType {
    /** Property types of the model; any other type name is the entity a reference points to. */
    public static final Set<String> VALUE_TYPES = new HashSet<>(
        Arrays.asList("text", "long", "int", "decimal", "amount", "date", "bool", "locale"));

    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    protected DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public String getName() {
        return name;
    }

    /** The main entity of an entry type, else null. */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** T_ + name; an entry not named after its entity (e.g. "entryentity") gets the entity's table name + _ + name. */
    public String getTableName() {
        if (parent != null && !name.startsWith(parent.getName())) {
            return parent.getTableName() + "_" + name.toUpperCase();
        }
        return "T_" + name.toUpperCase();
    }

    /** Column of the row id: FID for a main entity, FENTRYID for an entry (whose FID is the parent id). */
    public String getIdColumn() {
        return parent == null ? "FID" : "FENTRYID";
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public boolean hasProperty(String property) {
        return properties.containsKey(property) || entries.containsKey(property);
    }

    public boolean isEntry(String property) {
        return entries.containsKey(property);
    }

    public boolean isReference(String property) {
        String type = properties.get(property);
        return type != null && !VALUE_TYPES.contains(type);
    }

    /** The entity a reference points to; null when the model does not declare that entity. */
    public DynamicObjectType getReferenceType(String property) {
        return isReference(property) ? EntityMetadataCache.getAll().get(properties.get(property)) : null;
    }

    /** The column that holds a property: F + name, and F + name + ID for a reference. */
    public String getColumn(String property) {
        return "F" + property.toUpperCase() + (isReference(property) ? "ID" : "");
    }
}
