/*
 * The project budget controls: total (pmas_totalbudgetctrl) and yearly (pmas_ybudgetctrl) control
 * records with their detail rows per budget item, and their rates.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** Each total control of the project gets its budget rate: the summed budget (tsumbudamt) as a
     * percent of the approved amount (proappamt). */
    public static void updateTotalCtrlRate(DynamicObject project) {
        DynamicObject[] ctrls = BusinessDataServiceHelper.load("pmas_totalbudgetctrl", "tsumbudamt,proappamt",
                new QFilter[]{new QFilter("tproject", "=", project.getPkValue())});
        for (DynamicObject ctrl : ctrls) {
            ctrl.set("tbudgetrate", rate(ctrl.getBigDecimal("tsumbudamt"), ctrl.getBigDecimal("proappamt")));
        }
        SaveServiceHelper.save(ctrls);
    }

    /** Each yearly control of the project gets its budget rate: the year's budget (ybudgetamt) as a
     * percent of the year's approved amount (yearproamt). */
    public static void updateYearCtrlRate(DynamicObject project) {
        DynamicObject[] ctrls = BusinessDataServiceHelper.load("pmas_ybudgetctrl", "ybudgetamt,yearproamt",
                new QFilter[]{new QFilter("yproject", "=", project.getPkValue())});
        for (DynamicObject ctrl : ctrls) {
            ctrl.set("ybudgetrate", rate(ctrl.getBigDecimal("ybudgetamt"), ctrl.getBigDecimal("yearproamt")));
        }
        SaveServiceHelper.save(ctrls);
    }

    /** The amount as a percent of the base, two decimals half up; zero when the base is not positive. */
    private static BigDecimal rate(BigDecimal amount, BigDecimal base) {
        return base.signum() > 0 ? amount.multiply(BigDecimal.valueOf(100)).divide(base, 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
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
