/*
 * The project budget controls: total (pmas_totalbudgetctrl) and yearly (pmas_ybudgetctrl) control
 * records with their detail rows per budget item, and their rates.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProBudgetControlHelper {
    public static DynamicObject getBudgetControlRatio(DynamicObject project) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }

    public static void updateTotalBudgetCtrlData(DynamicObject totalBudget) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }

    public static void updateYearBudgetCtrlData(DynamicObject budget) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }

    /** The project is under the new budget control once it has a total or yearly control record. */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        return QueryServiceHelper.exists("pmas_totalbudgetctrl", new QFilter[]{new QFilter("tproject", "=", projectId)})
                || QueryServiceHelper.exists("pmas_ybudgetctrl", new QFilter[]{new QFilter("yproject", "=", projectId)});
    }

    public static void updateTotalCtrlRate(DynamicObject project) {
        throw new UnsupportedOperationException("Made to work in issue D.");
    }

    public static void updateYearCtrlRate(DynamicObject project) {
        throw new UnsupportedOperationException("Made to work in issue D.");
    }

    public static void dealCtrlDetailToTree(DynamicObjectCollection treeEntries, Long projectId, String sourceType) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void synCtrlDetailToBill(DynamicObjectCollection treeEntries, DynamicObjectCollection lastEntries, boolean isAdjust) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static boolean checkBudgetItemIsUsage(DynamicObject budgetItem) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }
}
