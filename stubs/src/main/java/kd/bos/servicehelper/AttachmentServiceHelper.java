/* Stand-in of the platform class, written from its callers in this project: the attachments of a
 * record's attachment panel, kept as bd_attachment records that name the form, the record and the
 * panel they belong to. A file is given as a map of its id, name and url. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {
    private static final String FILE = "bd_attachment";

    /** The files of the record's panel, in the order they were added. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        QFilter filter = record(formId, pkId).and("panel", "=", attachKey);
        for (DynamicObject file : BusinessDataServiceHelper.load(FILE, "name,url", filter.toArray(), "id")) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", file.getPkValue());
            map.put("name", file.getString("name"));
            map.put("url", file.getString("url"));
            result.add(map);
        }
        return result;
    }

    /** Adds the files (their name and url) to the record's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> files = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject(FILE);
            file.set("formid", formId);
            file.set("pkid", String.valueOf(pkId));
            file.set("panel", attachKey);
            file.set("name", attachment.get("name"));
            file.set("url", attachment.get("url"));
            files.add(file);
        }
        SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
    }

    /** Removes the files of every panel of the record. */
    public static void remove(String formId, Object pkId) {
        DeleteServiceHelper.delete(FILE, record(formId, pkId).toArray());
    }

    private static QFilter record(String formId, Object pkId) {
        return new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId));
    }
}
