/* Stand-in of the platform class, written from its callers in this project: the attachments of a record's attachment panel. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }

    public static void remove(String formId, Object pkId) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }
}
