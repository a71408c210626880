// Stand-in of the host platform API: an entity or entry type of the entity model.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    protected EntityType(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
