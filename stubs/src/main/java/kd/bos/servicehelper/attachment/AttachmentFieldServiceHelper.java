/* Stand-in of the platform class, written from its callers in this project: the files of attachment fields. */
package kd.bos.servicehelper.attachment;

import java.util.Map;

import kd.bos.servicehelper.AttachmentDto;

public class AttachmentFieldServiceHelper {
    public static AttachmentDto getAttachmentInfoByAttPk(long attPk) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }

    public static Map<String, Object> getBatchAttPreUrlByIds(long[] attPks) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }
}
