/*
 * The project budget controls: total (pmas_totalbudgetctrl) and yearly (pmas_ybudgetctrl) control
 * records with their detail rows per budget item, and their rates.
 */
package kd.pmgt.pmbs.business.helper;

import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class ProBudgetControlHelper {
    /**
     * The control setting of the project's kind (pmbs_prokindctrlsetting), whose totalremindrate and
     * totalcontrolrate are the project's budget thresholds; null when the kind has none.
     */
    public static DynamicObject getBudgetControlRatio(DynamicObject project) {
        return BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id,totalremindrate,totalcontrolrate",
                new QFilter[]{new QFilter("projectkind", "=", project.get("group_id"))});
    }

    /** The project's OUT total control takes the total budget's amount and one detail per tree row. */
    public static void updateTotalBudgetCtrlData(DynamicObject totalBudget) {
        QFilter filter = new QFilter("tproject", "=", totalBudget.get("project_id")).and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
        if (ctrl != null) {
            ctrl.set("tbudgetamt", totalBudget.get("totalamount"));
            fillDetails(ctrl.getDynamicObjectCollection("tbudgetctrldetail"), totalBudget);
            SaveServiceHelper.save(new DynamicObject[]{ctrl});
        }
    }

    /**
     * The project's year control of the budget's source type and year takes the budget's amount and
     * one detail per tree row, with the type and year.
     */
    public static void updateYearBudgetCtrlData(DynamicObject budget) {
        String sourceType = budget.getString("sourcetype");
        Date year = budget.getDate("year");
        QFilter filter = new QFilter("yproject", "=", budget.get("project_id")).and("ybudgettype", "=", sourceType);
        if (year != null) {
            filter.and("YEAR(yyear)", "=", year.toInstant().atZone(ZoneId.systemDefault()).getYear());
        }
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
        if (ctrl != null) {
            ctrl.set("ybudgetamt", budget.get("totalamount"));
            DynamicObjectCollection details = ctrl.getDynamicObjectCollection("ybudgetctrldetail");
            fillDetails(details, budget);
            for (DynamicObject detail : details) {
                detail.set("budgettype", sourceType);
                detail.set("year", year);
            }
            SaveServiceHelper.save(new DynamicObject[]{ctrl});
        }
    }

    /** Replaces the details with one per tree row: its project budget item and amount. */
    private static void fillDetails(DynamicObjectCollection details, DynamicObject budget) {
        details.clear();
        for (DynamicObject row : budget.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject detail = details.addNew();
            detail.set("budget", row.get("projectbudgetitem"));
            detail.set("project", budget.get("project"));
            detail.set("budgetamt", row.get("budgetamount"));
        }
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
