// Stand-in of the host platform API: a query entity of the model ("$query" names its main entity); its paths start with
// the main entity's name ("hsas_caltable.id").
package kd.bos.entity;

import java.util.Iterator;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryEntityType extends MainEntityType {
    private final String mainEntity;

    QueryEntityType(String name, String mainEntity) {
        super(name);
        this.mainEntity = mainEntity.toLowerCase();
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        StringJoiner paths = new StringJoiner(",");
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                paths.add(field.trim());
            }
        }
        Iterator<DynamicObject> rows = ORM.query(EntityMetadataCache.getDataEntityType(mainEntity), paths.toString(),
            filters, orderBy, true, mainEntity + ".").iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = rows.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return row.get(field.trim());
                    }

                    @Override
                    public long getLong(String field) {
                        return row.getLong(field.trim());
                    }

                    @Override
                    public java.util.Date getDate(String field) {
                        return row.getDate(field.trim());
                    }
                };
            }

            /** The rows are read in full by the query, so there is nothing left to release. */
            @Override
            public void close() {
            }
        };
    }
}
