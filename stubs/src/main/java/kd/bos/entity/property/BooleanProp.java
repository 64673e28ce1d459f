/* Stand-in of the platform class, written from its callers in this project: a check box; it takes true/false, 1/0 and "1"/"0", and an unset value reads as false. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return toBoolean(value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
