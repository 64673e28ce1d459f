/*
 * Builds and maintains the budget tree entry of a budget form: rows from budget items, templates,
 * earlier budgets or an Excel file, parent amounts summed from leaves, totals and column states.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

public class BudgetEntryOperateHelper {
    public static Tree buildBudgetItemTree(Object[] budgetItemIds) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void fillRootNode(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                    String descKey, TreeNode rootNode) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static int findRowIndexById(Object rowId, DynamicObjectCollection rows) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void insertBudgetItemTree(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                            String descKey, Tree tree, int row) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void fillTreeEntryByTemplate(DynamicObject template, String entryKey, IFormView view, String nameKey,
                                               String numberKey, String descKey, String itemKey) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection rows, boolean keepAmount, boolean keepId,
                                                  IFormView view, String entryKey, String nameKey, String numberKey,
                                                  String descKey, String itemKey) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static List<String> getHeadByExcel(String url) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static boolean checkTitle(List<String> title, String[] header) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static Tree buildTreeFromExcel(String url, IFormView view, String type) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void fillEntryData(IFormView view, String entryKey, String nameKey, Tree tree, String type) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void sumParentAmtUpdateByLeaf(IFormView view, String entryKey, String amountKey) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static BigDecimal calculateTotalAmt(IFormView view, String entryKey, String amountKey) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void setTotalAmount(BigDecimal amount, IFormView view, String totalKey) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void setAmountColumnEnable(String entryKey, String amountKey, IFormView view) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public static void setTotalAmountEnable(IFormView view, String entryKey, String totalKey) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }
}
