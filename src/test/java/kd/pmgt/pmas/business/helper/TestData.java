package kd.pmgt.pmas.business.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records saved through the platform API, as the tests' callers would have made them. */
final class TestData {
    private TestData() {
    }

    /** A new record of the entity with the given field/value pairs, saved. */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fieldValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Sets the field/value pairs on the object and returns it. */
    static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** A new row of the object's entry with the given field/value pairs. */
    static DynamicObject row(DynamicObject obj, String entry, Object... fieldValues) {
        return set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
