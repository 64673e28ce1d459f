/* Stand-in of the platform class, written from its callers in this project: the files of attachment
 * fields, which are bd_attachment records. */
package kd.bos.servicehelper.attachment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public class AttachmentFieldServiceHelper {
    /** The file's name and url, or null when there is no such file. */
    public static AttachmentDto getAttachmentInfoByAttPk(long attPk) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(attPk, "bd_attachment");
        return file == null ? null : new AttachmentDto(file.getString("name"), file.getString("url"));
    }

    /** For each file that exists, under its id as text: a map with its name and full url. */
    public static Map<String, Object> getBatchAttPreUrlByIds(long[] attPks) {
        Map<String, Object> result = new HashMap<>();
        for (long attPk : attPks) {
            AttachmentDto file = getAttachmentInfoByAttPk(attPk);
            if (file != null) {
                Map<String, Object> preview = new HashMap<>();
                preview.put("name", file.getFilename());
                preview.put("url", UrlService.getAttachmentFullUrl(file.getUrl()));
                result.put(String.valueOf(attPk), preview);
            }
        }
        return result;
    }
}
