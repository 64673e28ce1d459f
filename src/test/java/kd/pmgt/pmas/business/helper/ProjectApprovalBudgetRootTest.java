/*
 * Checks three ProjectApprovalHelper readers over a saved approval's entries: getBudgetOutRoot
 * maps each root budgetout row's name to its amount, getBudgetOutRootByName maps root names to
 * item ids, and getControlinfoEntryByName sums control-info amounts per name. The approval is
 * saved twice, so that the child row can point to the root row by its primary key.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Root rows of the approval's budgetout entry and the control-info sums, on a saved approval. */
class ProjectApprovalBudgetRootTest {

    @Test
    void rootsAndControlSumsComeFromTheSavedEntries() {
        DynamicObject build = save("pmbs_budgetitem", "number", "B", "name", "Build");
        DynamicObject design = save("pmbs_budgetitem", "number", "D", "name", "Design");
        DynamicObject approval = BusinessDataServiceHelper.newDynamicObject("pmas_pro_approval");
        DynamicObject root = row(approval, "budgetout", "outitem", build, "outitemname", "Build", "bdoutamount", 100);
        row(approval, "budgetout", "outitem", design, "outitemname", "Design", "bdoutamount", 50);
        // One row has a name but no item, and the next has a name made only of a space.
        row(approval, "budgetout", "outitemname", "Blank", "bdoutamount", 5);
        row(approval, "budgetout", "outitemname", " ", "bdoutamount", 7);
        row(approval, "controlinfoentry", "ctrloutitemname", "A", "undertakeamt", 100);
        row(approval, "controlinfoentry", "ctrloutitemname", "B", "undertakeamt", 50);
        row(approval, "controlinfoentry", "ctrloutitemname", "A", "undertakeamt", 30);
        // The first save gives the root row a primary key, which the child row then stores in pid.
        SaveServiceHelper.save(new DynamicObject[]{approval});
        row(approval, "budgetout", "pid", root.getPkValue(), "outitem", build, "outitemname", "Child", "bdoutamount", 30);
        SaveServiceHelper.save(new DynamicObject[]{approval});
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(approval.getPkValue(), "pmas_pro_approval");

        Map<String, BigDecimal> roots = ProjectApprovalHelper.getBudgetOutRoot(saved.getDynamicObjectCollection("budgetout"));
        // The child (30) and the space-named row (7) are left out, while Blank, a root without an
        // item, keeps its 5.
        assertEquals(Map.of("Build", new BigDecimal(100), "Design", new BigDecimal(50), "Blank", new BigDecimal(5)), roots);
        Map<String, Object> ids = ProjectApprovalHelper.getBudgetOutRootByName(saved.getDynamicObjectCollection("budgetout"));
        // Only roots that hold an item appear, so Blank drops out here.
        assertEquals(Map.of("Build", build.getPkValue(), "Design", design.getPkValue()), ids);
        Map<String, BigDecimal> sums = ProjectApprovalHelper.getControlinfoEntryByName(saved.getDynamicObjectCollection("controlinfoentry"));
        // The two A rows are summed: 100 + 30 = 130.
        assertEquals(Map.of("A", new BigDecimal(130), "B", new BigDecimal(50)), sums);
    }
}
