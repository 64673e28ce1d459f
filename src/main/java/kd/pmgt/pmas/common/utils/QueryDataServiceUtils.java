/*
 * Loads whole records of an entity, by filters (with an order and a row limit) or by keys.
 */
package kd.pmgt.pmas.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryDataServiceUtils {

    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /** At most top records, the first ones in the given order. */
    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy, top);
    }

    /** The records of the given keys that exist, in key order. */
    public static DynamicObject[] loadDyn(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /** Records for reading only; the caller does not save them. */
    public static DynamicObject[] loadReadOnly(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }
}
