/*
 * Tests BudgetBillHelper queries over two projects and three budget stages with seqno 1 to 3,
 * rebuilt before each test by records. The main project has OUT budgets across stages and years,
 * one of them invalid and one in status B, plus one IN budget. The other project has a single OUT
 * budget. This lets each query be checked for filtering by project, type, validity, status and
 * version.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** BudgetBillHelper's queries on two projects whose budgets differ in stage, year, validity and status. */
class BudgetBillHelperQueryTest {
    private final BudgetBillHelper helper = new BudgetBillHelper();
    private DynamicObject project;
    private DynamicObject other;
    private DynamicObject stage1;
    private DynamicObject stage2;
    private DynamicObject stage3;

    @BeforeEach
    void records() {
        project = save("bd_project", "number", "P1", "name", "Project 1");
        other = save("bd_project", "number", "P2", "name", "Project 2");
        stage1 = save("pmbs_budgetstage", "number", "S1", "seqno", 1);
        stage2 = save("pmbs_budgetstage", "number", "S2", "seqno", 2);
        stage3 = save("pmbs_budgetstage", "number", "S3", "seqno", 3);
        budget("pmas_outbudget", project, stage1, "2025-01-01", "1", "C", "OUT", 100, 1);
        budget("pmas_outbudget", project, stage2, "2024-01-01", "1", "C", "OUT", 200, 1);
        budget("pmas_outbudget", project, stage2, "2025-01-01", "1", "C", "OUT", 300, 2);
        budget("pmas_outbudget", project, stage2, "2026-01-01", "0", "C", "OUT", 400, 3);
        budget("pmas_outbudget", project, stage2, "2026-01-01", "1", "B", "OUT", 500, 4);
        budget("pmas_inbudget", project, stage1, "2025-01-01", "1", "C", "IN", 60, 1);
        budget("pmas_outbudget", other, stage2, "2025-01-01", "1", "C", "OUT", 900, 1);
    }

    /**
     * totalyearamt is ten times amount, so year amounts such as 3000 and 5000 cannot be mistaken
     * for totals.
     */
    private void budget(String entity, DynamicObject pro, DynamicObject stage, String year, String valid, String status,
                        String type, int amount, int version) {
        save(entity, "project", pro, "budgetstage", stage, "year", date(year), "isvalid", valid, "billstatus", status,
                "sourcetype", type, "totalamount", amount, "totalyearamt", amount * 10, "version", version);
    }

    @Test
    void preBudgetStageIsTheNearestEarlierCheckedValidStage() {
        // Returns the nearest lower stage that has a budget of the type. stage3 OUT gives stage2
        // and stage2 gives stage1. stage3 IN skips stage2 because only stage1 has an IN budget,
        // and nothing precedes stage1.
        assertEquals(stage2.getPkValue(), helper.getPreBudgetStage(project, stage3, "OUT").getPkValue());
        assertEquals(stage1.getPkValue(), helper.getPreBudgetStage(project, stage2, "OUT").getPkValue());
        assertEquals(stage1.getPkValue(), helper.getPreBudgetStage(project, stage3, "IN").getPkValue());
        assertNull(helper.getPreBudgetStage(project, stage1, "OUT"));
        assertNull(helper.getPreBudgetStage(null, stage3, "OUT"));
        // The two-argument form returns null for a null stage and otherwise finds stage2 before
        // stage3, as the OUT case does.
        assertNull(helper.getPreBudgetStage(project, null));
        assertEquals(stage2.getPkValue(), helper.getPreBudgetStage(project, stage3).getPkValue());
    }

    @Test
    void approvalIsFoundByItsProject() {
        DynamicObject approval = save("pmas_pro_approval", "billno", "A1", "pro", project);
        assertEquals(approval.getPkValue(), helper.getProApprovalInfo((Long) project.getPkValue()).getPkValue());
        assertNull(helper.getProApprovalInfo((Long) other.getPkValue()));
    }

    @Test
    void validBudgetsOfTheTypeAreSummedAndFound() {
        // OUT sums the valid budgets whatever their status (100 + 200 + 300 + 500 = 1100) and
        // leaves out the invalid 400.
        assertEquals(0, new BigDecimal(1100).compareTo(helper.getAllAssertBudgetSumAmt((Long) project.getPkValue(), "OUT")));
        assertEquals(0, new BigDecimal(60).compareTo(helper.getAllAssertBudgetSumAmt((Long) project.getPkValue(), "IN")));
        assertTrue(helper.checkIsExistBudgetBill((Long) other.getPkValue(), "OUT"));
        assertFalse(helper.checkIsExistBudgetBill((Long) other.getPkValue(), "IN"));
    }

    @Test
    void budgetAppAmountIsTheHighestValidVersionOfTheYear() {
        // In the first year, version 2's 3000 beats version 1's 1000 and the IN budget's 600.
        assertEquals(0, new BigDecimal(3000).compareTo(helper.getBudgetAppAmt((Long) project.getPkValue(), date("2025-06-30"))));
        // In the next year the invalid version 3 is skipped and the status B version 4 gives 5000;
        // a year with no budget gives zero.
        assertEquals(0, new BigDecimal(5000).compareTo(helper.getBudgetAppAmt((Long) project.getPkValue(), date("2026-03-01"))));
        assertEquals(0, BigDecimal.ZERO.compareTo(helper.getBudgetAppAmt((Long) project.getPkValue(), date("2023-03-01"))));
    }
}
