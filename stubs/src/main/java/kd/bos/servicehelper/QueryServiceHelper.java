/* Stand-in of the platform class, written from its callers in this project: flat queries over the
 * in-memory store. A result row holds the listed fields under their names; a reference gives its
 * key, and "entry.field" gives one row per entry row. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : QueryRunner.fieldList(selectFields)) {
            String[] parts = field.split("\\s+as\\s+");
            try {
                DynamicProperty p = QueryRunner.property(type, parts[0].trim()).getClass().getDeclaredConstructor().newInstance();
                p.setName(parts[parts.length - 1].trim());
                rowType.addProperty(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : QueryRunner.rows(type, selectFields, filters, orderBys, top)) {
            DynamicObject row = new DynamicObject(rowType);
            values.forEach((k, v) -> {
                if (v != null) {
                    row.set(k, v);
                }
            });
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryRunner.records(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = new ArrayList<>();
        for (Map<String, Object> record : QueryRunner.records(EntityMetadataCache.getDataEntityType(entityName), filters, orderBys, top)) {
            keys.add(record.get("id"));
        }
        return keys;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, top);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                Iterator<DynamicObject> it = rows.iterator();
                return new Iterator<Row>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Row next() {
                        DynamicObject row = it.next();
                        return new Row() {
                            @Override
                            public Object get(String field) {
                                return row.get(field);
                            }

                            @Override
                            public Long getLong(String field) {
                                return row.getLong(field);
                            }

                            @Override
                            public String getString(String field) {
                                return row.getString(field);
                            }

                            @Override
                            public java.math.BigDecimal getBigDecimal(String field) {
                                return row.getBigDecimal(field);
                            }
                        };
                    }
                };
            }

            // close does nothing in this stub, because query has already loaded every row into
            // memory; the platform's DataSet holds its query resources until it is closed, so
            // callers should still close it.
            @Override
            public void close() {
            }
        };
    }
}
