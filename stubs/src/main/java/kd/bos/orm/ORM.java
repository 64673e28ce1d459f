/* Stand-in of the platform class, written from its callers in this project: hands out new primary
 * keys, unique across the in-memory store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long genLongId(DynamicObjectType type) {
        return DataStore.newId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
