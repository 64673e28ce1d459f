/* Stand-in of the platform enum, written from its callers in this project: the button a user
 * pressed. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
