// Stand-in of the host platform API: a main entity type of the entity model.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    protected MainEntityType(String name) {
        super(name, null);
    }

    /** This entity and its entries (nested ones too) by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> all) {
        for (EntityType entry : type.getEntries().values()) {
            all.put(entry.getName(), entry);
            addEntries(entry, all);
        }
    }
}
