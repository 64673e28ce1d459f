/* Stand-in of the platform class, written from its callers in this project: checks whether base-data
 * records are referred to (the references BaseDataCheckRefrence finds in the store). */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BaseDataRefrenceHelper {
    /** Per record referred to, the first reference from an entity and table not ignored; records not
     * referred to are left out. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
            List<String> ignoreRefEntityIds, Set<String> ignoreRefTables, Map<String, Object> option) {
        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Object pk : pks) {
            for (BaseDataRefenceKey key : new BaseDataCheckRefrence().getAllRefs(type, pk)) {
                if ((ignoreRefEntityIds == null || !ignoreRefEntityIds.contains(key.getRefEntityKey()))
                        && (ignoreRefTables == null || !ignoreRefTables.contains(key.getRefTable()))) {
                    result.put(pk, new BaseDataCheckRefrenceResult(key));
                    break;
                }
            }
        }
        return result;
    }
}
