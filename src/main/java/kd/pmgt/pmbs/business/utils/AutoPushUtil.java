/*
 * Clears the link rows that a push recorded for a source bill.
 */
package kd.pmgt.pmbs.business.utils;

import java.util.List;

public class AutoPushUtil {
    public static void deleteAssociation(Long sourceId, List<AssociatedTableModel> tableModels) {
        throw new UnsupportedOperationException("Made to work in issue C.");
    }
}
