// Stand-in of the host platform API: a main entity type of the entity model.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    protected MainEntityType(String name) {
        super(name, null);
    }

    /** This entity and its entries by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(getEntries());
        return all;
    }
}
