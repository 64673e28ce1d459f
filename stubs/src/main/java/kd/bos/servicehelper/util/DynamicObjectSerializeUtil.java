/* Stand-in of the platform class, written from its callers in this project: turns objects into text and back. */
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
    public static String serialize(DynamicObject[] dataEntities, DynamicObjectType type) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }
}
