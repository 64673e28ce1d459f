/*
 * Generates the project budget items (pmas_projectbudget) of a budget bill's tree.
 */
package kd.pmgt.pmas.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class ProjectBudgetGenerateHelper {
    /**
     * Points every tree row of the budget (treeentryentity) at the project's budget item of the
     * row's budgetitemnum through projectbudgetitem. An item missing for the project and source type
     * is created and saved, under the item of the row's parent row. A total budget uses the items of
     * the out budget.
     */
    public static void generateProjectBudget(DynamicObject budget, String sourceType) {
        String itemType = BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType) ? BudgetSourceTypeEnum.OUT.getValue() : sourceType;
        Object projectId = budget.getDynamicObject("project").getPkValue();
        Map<String, DynamicObject> items = new HashMap<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("pmas_projectbudget", "id,number",
                new QFilter[]{new QFilter("project", "=", projectId).and("sourcetype", "=", itemType)})) {
            items.put(item.getString("number"), item);
        }
        Map<Object, DynamicObject> rowItems = new HashMap<>();
        Map<DynamicObject, Object> newItemPids = new HashMap<>();
        for (DynamicObject row : budget.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject item = items.get(row.getString("budgetitemnum"));
            if (item == null) {
                item = BusinessDataServiceHelper.newDynamicObject("pmas_projectbudget");
                item.set("id", ORM.create().genLongId("pmas_projectbudget"));
                item.set("project", projectId);
                item.set("number", row.get("budgetitemnum"));
                item.set("name", row.get("budgetitemname"));
                item.set("budgetitem", row.get("budgetitem"));
                item.set("sourcetype", itemType);
                items.put(row.getString("budgetitemnum"), item);
                newItemPids.put(item, row.get("pid"));
            }
            row.set("projectbudgetitem", item);
            rowItems.put(row.getPkValue(), item);
        }
        newItemPids.forEach((item, pid) -> item.set("parent", rowItems.get(pid)));
        SaveServiceHelper.save(newItemPids.keySet().toArray(new DynamicObject[0]));
    }
}
