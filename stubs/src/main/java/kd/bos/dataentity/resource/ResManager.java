/* Stand-in of the platform class, written from its callers in this project: the text of a resource
 * in the current language, which here is the text given. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
