/* Stand-in of the platform class, written from its callers in this project: a long-text field. */
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
