/* Stand-in of the platform enum, written from its callers in this project: the buttons of a
 * confirm. */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
