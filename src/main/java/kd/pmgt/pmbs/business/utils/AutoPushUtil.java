/*
 * Clears the link rows that a push recorded for a source bill.
 */
package kd.pmgt.pmbs.business.utils;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AutoPushUtil {
    public static void deleteAssociation(Long sourceId, List<AssociatedTableModel> tableModels) {
        for (AssociatedTableModel tableModel : tableModels) {
            DB.execute(DBRoute.of(tableModel.getRouteKey()), "delete from " + tableModel.getTableName() + " where fsbillid = ?",
                    new Object[]{sourceId});
        }
    }
}
