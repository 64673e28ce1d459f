/* Stand-in of the platform interface, written from its callers in this project: texts kept for
 * the life of a page. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
