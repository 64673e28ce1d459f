/* Stand-in of the platform class, written from its callers in this project: the reference types of
 * base-data entities. Each is a new type over the entity's table with its key and the listed props. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RefEntityTypeCache {
    public static Map<String, RefEntityType> getRefTypes(List<RefPropType> refPropTypes, boolean master) {
        Map<String, RefEntityType> types = new HashMap<>();
        for (RefPropType refProp : refPropTypes) {
            MainEntityType entity = EntityMetadataCache.getDataEntityType(refProp.getId());
            RefEntityType type = new RefEntityType();
            type.setName(entity.getName());
            type.setAlias(entity.getAlias());
            type.addProperty(entity.getPrimaryKey());
            for (String prop : refProp.getProps().split(",")) {
                type.addProperty(entity.getProperty(prop.trim()));
            }
            types.put(refProp.getId(), type);
        }
        return types;
    }
}
