/* Stand-in of the platform class, written from its callers in this project: the edit control of
 * a decimal field. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
