/*
 * Copies the files of one record's attachment panel to another record's panel.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.form.IFormView;

public class FileAttachmentHelper {
    public static void copyFileFromAToB(String sourceFormId, Object sourcePk, String sourcePanel, String targetFormId,
                                        Object targetPk, String targetPanel, IFormView view) {
        throw new UnsupportedOperationException("Made to work in issue F.");
    }
}
