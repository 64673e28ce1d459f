/* Stand-in of the platform class, written from its callers in this project: a text field; it keeps text, and an unset value reads as null. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
