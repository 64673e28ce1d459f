/* Stand-in of the platform class, written from its callers in this project: checks whether base-data records are referred to. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;

public class BaseDataRefrenceHelper {
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
            List<String> ignoreRefEntityIds, Set<String> ignoreRefTables, Map<String, Object> option) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue C.");
    }
}
