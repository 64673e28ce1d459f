/* Stand-in of the platform interface, written from its callers in this project: a text in the
 * current language. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
