/* Stand-in of the platform class, written from its callers in this project: a date field. */
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
