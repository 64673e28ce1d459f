/* Stand-in of the platform class, written from its callers in this project: removes records from
 * the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        int count = 0;
        for (Map<String, Object> record : QueryRunner.records(type, filters, null, -1)) {
            count += DataStore.delete(type, record.get("id")) ? 1 : 0;
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += DataStore.delete(type, pk) ? 1 : 0;
        }
        return count;
    }
}
