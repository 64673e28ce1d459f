/* Stand-in of the platform class, written from its callers in this project: turns objects into text
 * (JSON) and back. Every property of the type is written, entries as arrays of rows, a reference as
 * the key of its record (read from the store again after the way back), a date as its time. */
package kd.bos.servicehelper.util;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;

public class DynamicObjectSerializeUtil {
    public static String serialize(DynamicObject[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (DynamicObject obj : dataEntities) {
            array.add(toJson(obj, type));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fromJson(array.getJSONObject(i), type);
        }
        return result;
    }

    private static JSONObject toJson(DynamicObject obj, DynamicObjectType type) {
        JSONObject json = new JSONObject();
        for (DynamicProperty p : type.getProperties()) {
            Object v;
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(toJson(row, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()));
                }
                v = rows;
            } else {
                v = obj.get(p instanceof DynamicComplexProperty ? p.getName() + "_id" : p.getName());
            }
            json.put(p.getName(), v instanceof Date ? ((Date) v).getTime() : v);
        }
        return json;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = json.get(p.getName());
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, rows.getDynamicObjectType()));
                }
            } else if (v != null) {
                obj.set(p, p instanceof DateProp ? new Date(((Number) v).longValue()) : v);
            }
        }
        return obj;
    }
}
