/*
 * Calls the budget-control service of the performance cloud (BgControlService) for a budget record:
 * occupy (requestBudget), return (returnBudget) and adjust (invokeAdjustInterface).
 */
package kd.pmgt.pmbs.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;

public class BudgetCtrlHelper {
    public static void requestBudget(DynamicObject budgetRecord, String entityNumber, String registerOp, boolean check, String message) {
        throw new UnsupportedOperationException("Made to work in issue C.");
    }

    public static void returnBudget(DynamicObject budgetRecord, String entityNumber, String registerOp, String message) {
        throw new UnsupportedOperationException("Made to work in issue C.");
    }

    public static void invokeAdjustInterface(DynamicObject bill, BudgetCtrlEnum operation) {
        throw new UnsupportedOperationException("Made to work in issue C.");
    }
}
