/*
 * Calls the budget-control service of the performance cloud (BgControlService) for a budget record:
 * occupy (requestBudget), return (returnBudget) and adjust (invokeAdjustInterface).
 */
package kd.pmgt.pmbs.servicehelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmas.business.helper.OutBudgetOpHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;

public class BudgetCtrlHelper {
    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    /** Occupies the record's real-budget amounts under the register operation; the message, which
     * names the call, leads the error when the service refuses. */
    public static void requestBudget(DynamicObject budgetRecord, String entityNumber, String registerOp, boolean check, String message) {
        logger.info(message);
        try {
            BgControlService.requestBudget(entityNumber, budgetRecord.getPkValue(), registerOp, amounts(budgetRecord, false), check);
        } catch (KDBizException e) {
            throw new KDBizException(message + e.getMessage());
        }
    }

    /** Releases what the record occupied under the register operation; a missing record holds nothing. */
    public static void returnBudget(DynamicObject budgetRecord, String entityNumber, String registerOp, String message) {
        logger.info(message);
        if (budgetRecord != null) {
            BgControlService.returnBudget(entityNumber, budgetRecord.getPkValue(), registerOp);
        }
    }

    /** Adjusts the budget by the bill's real-budget rows, or, for a budget bill (which has a budget
     * tree), by its tree rows as the caller prepared them: on submit only checked against the
     * balances, on audit applied. */
    public static void invokeAdjustInterface(DynamicObject bill, BudgetCtrlEnum operation) {
        boolean tree = bill.getDataEntityType().getProperty("treeentryentity") != null;
        BgControlService.adjustBudget(tree ? treeAmounts(bill) : amounts(bill, true), operation == BudgetCtrlEnum.AUDIT);
    }

    /** A budget bill's change per budget item under the bill's org (no period), on the column that
     * OutBudgetOpHelper.getAdjustMoneyProp chose when it prepared the rows. */
    private static Map<List<Object>, BigDecimal> treeAmounts(DynamicObject bill) {
        String column = OutBudgetOpHelper.getAdjustMoneyProp(bill);
        Map<List<Object>, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
            amounts.merge(Arrays.asList(row.get("budgetitem_id"), bill.get("org_id"), null), row.getBigDecimal(column), BigDecimal::add);
        }
        return amounts;
    }

    /** The realbudgetentry amounts per (budget item, org, period). For an adjustment, a row that
     * has a difference column gives its difference (or, when zero, undertaken less before). */
    private static Map<List<Object>, BigDecimal> amounts(DynamicObject bill, boolean change) {
        Map<List<Object>, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("realbudgetentry")) {
            BigDecimal amount = row.getBigDecimal("realundertakeamt");
            if (change && row.getDataEntityType().getProperty("realdifferenceamt") != null) {
                BigDecimal difference = row.getBigDecimal("realdifferenceamt");
                amount = difference.signum() != 0 ? difference : amount.subtract(row.getBigDecimal("realbeforeamt"));
            }
            amounts.merge(Arrays.asList(row.get("realbudgetitem_id"), row.get("realundertakeorg_id"),
                    row.get("realundertakeperiod_id")), amount, BigDecimal::add);
        }
        return amounts;
    }
}
