/*
 * Copies the files of one record's attachment panel to another record's panel.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class FileAttachmentHelper {
    /**
     * Adds the source panel's files to the target panel; the target's own files stay. The caller
     * refreshes the panel on its view.
     */
    public static void copyFileFromAToB(String sourceFormId, Object sourcePk, String sourcePanel, String targetFormId,
                                        Object targetPk, String targetPanel, IFormView view) {
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(sourceFormId, sourcePk, sourcePanel);
        if (!files.isEmpty()) {
            AttachmentServiceHelper.upload(targetFormId, targetPk, targetPanel, files);
        }
    }
}
