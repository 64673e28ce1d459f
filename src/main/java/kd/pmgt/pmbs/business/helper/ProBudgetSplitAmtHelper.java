/*
 * What a parent project's budget still allows its child projects to split off. The parent's OUT
 * budget controls give the amounts (pmas_totalbudgetctrl for the whole life, pmas_ybudgetctrl for a
 * year); what the child projects' valid budgets already take is subtracted: their TOTAL budgets for
 * the whole life, their OUT budgets of the year for a year. Per budget item, a child's tree rows
 * count by the parent budget item (parentprobudget) they split from. A project without a parent has
 * nothing to split from: empty maps and zero.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProBudgetSplitAmtHelper {

    /** Per parent budget item (pmas_projectbudget id): its total control amount less what children split off. */
    public static Map<Long, BigDecimal> getBudgetTotalCanSplitAmt(DynamicObject parentProject) {
        return parentProject == null ? new HashMap<>() : canSplit(totalControl(parentProject), "tbudgetctrldetail", childBudgets(parentProject, "TOTAL", null));
    }

    /** Per parent budget item: its control amount of the year less what children's budgets of the year split off. */
    public static Map<Long, BigDecimal> getBudgetYearCanSplitAmt(DynamicObject parentProject, Date year) {
        return parentProject == null ? new HashMap<>() : canSplit(yearControl(parentProject, year), "ybudgetctrldetail", childBudgets(parentProject, "OUT", year));
    }

    /** The parent's total budget less the children's total budgets. */
    public static BigDecimal getProjectCanSplitBudgetAmt(DynamicObject parentProject) {
        DynamicObject control = totalControl(parentProject);
        return control == null ? BigDecimal.ZERO : control.getBigDecimal("tbudgetamt").subtract(sum(childBudgets(parentProject, "TOTAL", null)));
    }

    /** The parent's budget of this year less the children's OUT budgets of this year. */
    public static BigDecimal getProjectCanSplitYearBudgetAmt(DynamicObject parentProject) {
        Date now = new Date();
        DynamicObject control = yearControl(parentProject, now);
        return control == null ? BigDecimal.ZERO : control.getBigDecimal("ybudgetamt").subtract(sum(childBudgets(parentProject, "OUT", now)));
    }

    private static DynamicObject totalControl(DynamicObject parentProject) {
        return parentProject == null ? null : BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{
                new QFilter("tproject", "=", parentProject.getPkValue()).and("tbudgettype", "=", "OUT")});
    }

    private static DynamicObject yearControl(DynamicObject parentProject, Date year) {
        return parentProject == null ? null : BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{
                new QFilter("yproject", "=", parentProject.getPkValue()).and("ybudgettype", "=", "OUT")
                        .and("YEAR(yyear)", "=", yearOf(year))});
    }

    /** The valid budgets of the source type (of the year, when given) of the parent's child projects. */
    private static DynamicObject[] childBudgets(DynamicObject parentProject, String sourceType, Date year) {
        QFilter filter = new QFilter("project.parent", "=", parentProject.getPkValue()).and("sourcetype", "=", sourceType)
                .and("isvalid", "=", Boolean.TRUE);
        if (year != null) {
            filter.and("YEAR(year)", "=", yearOf(year));
        }
        return BusinessDataServiceHelper.load("pmas_budget", "totalamount,treeentryentity", new QFilter[]{filter});
    }

    private static Map<Long, BigDecimal> canSplit(DynamicObject control, String detailEntry, DynamicObject[] childBudgets) {
        Map<Long, BigDecimal> result = new HashMap<>();
        if (control == null) {
            return result;
        }
        for (DynamicObject detail : control.getDynamicObjectCollection(detailEntry)) {
            DynamicObject budget = detail.getDynamicObject("budget");
            if (budget != null) {
                result.merge(budget.getLong("id"), detail.getBigDecimal("budgetamt"), BigDecimal::add);
            }
        }
        for (DynamicObject childBudget : childBudgets) {
            for (DynamicObject row : childBudget.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject parentBudget = row.getDynamicObject("parentprobudget");
                if (parentBudget != null && result.containsKey(parentBudget.getLong("id"))) {
                    result.merge(parentBudget.getLong("id"), row.getBigDecimal("budgetamount").negate(), BigDecimal::add);
                }
            }
        }
        return result;
    }

    private static BigDecimal sum(DynamicObject[] budgets) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject budget : budgets) {
            total = total.add(budget.getBigDecimal("totalamount"));
        }
        return total;
    }

    private static int yearOf(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }
}
