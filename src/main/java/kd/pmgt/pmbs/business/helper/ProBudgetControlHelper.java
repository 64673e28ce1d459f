/*
 * The project budget controls: total (pmas_totalbudgetctrl) and yearly (pmas_ybudgetctrl) control
 * records with their detail rows per budget item, and their rates.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;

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

    /**
     * Rebuilds the budget tree rows from the project's total budget control of the source type:
     * a row per control detail with its project budget item (and that item's budget item, name and
     * number) and the detail's amount as the item's total (itemtotalamount); a row goes under the
     * row of its parent project budget item, parents first.
     */
    public static void dealCtrlDetailToTree(DynamicObjectCollection treeEntries, Long projectId, String sourceType) {
        treeEntries.clear();
        DynamicObject control = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{
                new QFilter("tproject", "=", projectId).and("tbudgettype", "=", sourceType)});
        if (control != null) {
            List<TreeNode> nodes = new ArrayList<>();
            for (DynamicObject detail : control.getDynamicObjectCollection("tbudgetctrldetail")) {
                DynamicObject budget = detail.getDynamicObject("budget");
                nodes.add(new TreeNode(budget.getLong("id"), budget.getLong("parent"), detail));
            }
            BudgetEntryOperateHelper.addRows(treeEntries, 0, 0L, new Tree(nodes).getAllRootNode(), (row, data) -> {
                DynamicObject detail = (DynamicObject) data;
                DynamicObject budget = detail.getDynamicObject("budget");
                row.set("projectbudgetitem", budget);
                row.set("budgetitem", budget.get("budgetitem"));
                row.set("budgetitemname", budget.get("name"));
                row.set("budgetitemnum", budget.get("number"));
                row.set("itemtotalamount", detail.get("budgetamt"));
            });
        }
    }

    /**
     * Takes the previous version's rows into the rows of the same project budget item: the
     * description and the amount, which is also the row's previous amount (viamount when
     * adjusting, else siamount, the previous stage's).
     */
    public static void synCtrlDetailToBill(DynamicObjectCollection treeEntries, DynamicObjectCollection lastEntries, boolean isAdjust) {
        Map<Long, DynamicObject> lastRows = new HashMap<>();
        for (DynamicObject lastRow : lastEntries) {
            lastRows.put(lastRow.getLong("projectbudgetitem"), lastRow);
        }
        for (DynamicObject row : treeEntries) {
            DynamicObject lastRow = lastRows.get(row.getLong("projectbudgetitem"));
            if (lastRow != null) {
                row.set("budgetamount", lastRow.get("budgetamount"));
                row.set(isAdjust ? "viamount" : "siamount", lastRow.get("budgetamount"));
                row.set("descriptionentry", lastRow.get("descriptionentry"));
            }
        }
    }

    /** Whether the project budget item (pmas_projectbudget) is used: it has execution rows (performentry). */
    public static boolean checkBudgetItemIsUsage(DynamicObject budgetItem) {
        if (budgetItem == null) {
            return false;
        }
        DynamicObject perform = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmas_projectbudgetperform");
        return perform != null && !perform.getDynamicObjectCollection("performentry").isEmpty();
    }
}
