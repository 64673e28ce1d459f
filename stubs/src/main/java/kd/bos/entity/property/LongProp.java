/* Stand-in of the platform class, written from its callers in this project: a long field, such as a primary key; an unset value reads as 0. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return toLong(value);
    }

    public static Object toLongValue(Object value) {
        return toLong(value);
    }

    static Object toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
}
