/* Stand-in of the platform class, written from its callers in this project: lists the references to
 * a base-data record: every entity with a schema whose stored records have a base-data field, on the
 * head or on an entry row, pointing at the record. The table is the entity's, or an entry's own
 * where its schema gives one. */
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class BaseDataCheckRefrence {
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String number : EntityMetadataCache.getAllEntityNumbers()) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(number);
            if (refType.getEntryOf() != null) {
                // its records are the entry rows of another entity, found there
                continue;
            }
            Set<String> tables = new LinkedHashSet<>();
            for (Map<String, Object> record : DataStore.records(refType)) {
                find(refType, record, DataStore.table(refType), type.getName(), String.valueOf(pk), tables);
            }
            tables.forEach(table -> refs.add(new BaseDataRefenceKey(number, table)));
        }
        return refs;
    }

    @SuppressWarnings("unchecked")
    private static void find(DynamicObjectType type, Map<String, Object> record, String table, String target, String pk, Set<String> tables) {
        for (DynamicProperty p : type.getProperties()) {
            Object v = record.get(p.getName());
            if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId()) && pk.equals(String.valueOf(v))) {
                tables.add(table);
            } else if (p instanceof DynamicCollectionProperty && v != null) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    find(rowType, row, rowType.getAlias() != null ? DataStore.table(rowType) : table, target, pk, tables);
                }
            }
        }
    }
}
