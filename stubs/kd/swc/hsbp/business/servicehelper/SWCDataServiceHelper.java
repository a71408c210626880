// Replacement of the salary base library: reads and writes the rows of one entity through the host's data engine.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private final MainEntityType type;

    public SWCDataServiceHelper(String entityName) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) type.createInstance();
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return (DynamicObject) type.getAllEntities().get(entryName.toLowerCase()).createInstance();
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.query(type, selectProperties, filters, orderBy, false).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return first(ORM.query(type, selectProperties, byId(pk), null, false));
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return first(ORM.query(type, selectProperties, filters, null, false));
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return first(ORM.query(type, selectProperties, byId(pk), null, true));
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.query(type, selectProperties, filters, orderBy, true);
    }

    public void save(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public void save(DynamicObjectCollection objects) {
        ORM.save(objects.toArray(new DynamicObject[0]));
    }

    public void saveOne(DynamicObject object) {
        ORM.save(new DynamicObject[] {object});
    }

    public void update(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public void updateOne(DynamicObject object) {
        ORM.save(new DynamicObject[] {object});
    }

    public void delete(DynamicObject[] objects) {
        ORM.delete(type, Arrays.stream(objects).map(o -> o.getLong("id")).collect(Collectors.toList()));
    }

    public void deleteByFilter(QFilter[] filters) {
        ORM.delete(type, ORM.ids(type, filters));
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter("id", "=", Long.valueOf(pk.toString())).toArray();
    }

    private static DynamicObject first(DynamicObjectCollection rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
