/* Stand-in of the platform class, written from its callers in this project: the reference types of base-data entities. */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class RefEntityTypeCache {
    public static Map<String, RefEntityType> getRefTypes(List<RefPropType> refPropTypes, boolean master) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue J.");
    }
}
