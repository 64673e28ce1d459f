/* Stand-in of the platform class, written from its callers in this project: an integer field; an unset value reads as 0. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return ((Long) LongProp.toLong(value)).intValue();
    }
}
