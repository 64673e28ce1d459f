/*
 * Follows the approval's budget record (pmco_budgetrecord) through submit, audit, refusal and
 * unaudit against BgControlService, whose balance for one subject, org and period each test sets
 * and reads. occupyAmount takes budget for the record's rows, returnOccupyAmtAndClearRecord gives
 * it back depending on the control mode and the operation, and updateBudgetRecordField moves the
 * record's status and links. The record is saved with the approval's number and source
 * pmas_pro_approval; after an occupation it is reachable by relatebillid, which record() relies
 * on.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The approval's pmco_budgetrecord through submit, audit, refusal and unaudit, against the budget-control service. */
class ProjectApprovalBudgetOccupyTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * subject, org and period, and a balance set in one test does not reach another.
     */
    private final Object item = save("bg_budgetsubject").getPkValue();
    private final Object org = save("bos_org", "number", "OCCUPY", "name", "OCCUPY").getPkValue();
    private final Object period = save("bg_period").getPkValue();

    /** A saved approval of the mode, and its saved budget record (found by number and source) with a row per amount. */
    private DynamicObject approval(String mode, String billNo, int... amounts) {
        // The record is saved before the approval and holds no relatebillid, so record() cannot
        // find it until an occupation has linked it.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pmco_budgetrecord");
        TestData.set(record, "billno", billNo, "billsource", "pmas_pro_approval", "billstatus", "A");
        for (int amount : amounts) {
            row(record, "realbudgetentry", "realbudgetitem", item, "realundertakeorg", org, "realundertakeperiod", period,
                    "realundertakeamt", amount);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return save("pmas_pro_approval", "billno", billNo, "budgetcontrolmode", mode, "projectapplydate", date("2024-07-15"));
    }

    private static DynamicObject record(DynamicObject approval) {
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                new QFilter[]{new QFilter("relatebillid", "=", approval.getPkValue().toString())});
    }

    /**
     * compareTo ignores scale, so a service balance of 400.00 matches an expected 400.
     */
    private void assertBalance(int expected) {
        assertEquals(0, new BigDecimal(expected).compareTo(BgControlService.getBalance(item, org, period)));
    }

    /**
     * A balance of 1000 less the rows 400 and 200 leaves 400 after submit, and the record moves
     * from A to B.
     */
    @Test
    void occupyModeHoldsTheBudgetFromSubmitThroughAuditUntilUnaudit() {
        BgControlService.setBalance(item, org, period, new BigDecimal(1000));
        DynamicObject approval = approval("CONTROLANDOCCUPY", "OCCUPY-OCC", 400, 200);

        ProjectApprovalHelper.occupyAmount(approval, "submit");
        ProjectApprovalHelper.updateBudgetRecordField(null, approval, "submit");
        assertBalance(400);
        assertEquals("B", record(approval).getString("billstatus"));

        DynamicObject project = save("bd_project", "number", "OCCUPY-P", "name", "OCCUPY");
        ApproveContext context = new ApproveContext();
        context.setSysPro(project);
        // Audit in this mode keeps the occupation: the balance stays 400 while the record becomes
        // C and valid, is tied to the project, and gets year 2024-01-01, taken from the apply date
        // 2024-07-15.
        ProjectApprovalHelper.updateBudgetRecordField(context, approval, "audit");
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(approval, "audit", "unsubmitoccupy");
        assertBalance(400);
        DynamicObject audited = record(approval);
        assertEquals("C", audited.getString("billstatus"));
        assertTrue(audited.getBoolean("isvalid"));
        assertEquals(project.getPkValue(), audited.getDynamicObject("project").getPkValue());
        assertEquals(date("2024-01-01"), audited.getDate("year"));

        // Unaudit returns the 600 held, restoring 1000, and resets the record to A, invalid, with
        // no project and no audit date.
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(approval, "unaudit", "unsubmitoccupy");
        ProjectApprovalHelper.updateBudgetRecordField(null, approval, "unaudit");
        assertBalance(1000);
        DynamicObject unaudited = record(approval);
        assertEquals("A", unaudited.getString("billstatus"));
        assertFalse(unaudited.getBoolean("isvalid"));
        assertNull(unaudited.getDynamicObject("project"));
        assertNull(unaudited.getDate("auditdate"));
    }

    @Test
    void eachControlModeOccupiesAndReturnsOnItsOwnOperations() {
        BgControlService.setBalance(item, org, period, new BigDecimal(1000));
        // not controlled: nothing is occupied and the record is left as it is
        DynamicObject free = approval("NOTCONTROL", "OCCUPY-FREE", 300);
        DynamicObject freeRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                new QFilter[]{new QFilter("billno", "=", "OCCUPY-FREE")});
        // Under NOTCONTROL no occupation links the record, so the test sets relatebillid itself to
        // let record() find it.
        freeRecord.set("relatebillid", free.getPkValue().toString());
        SaveServiceHelper.save(new DynamicObject[]{freeRecord});
        ProjectApprovalHelper.occupyAmount(free, "submit");
        ProjectApprovalHelper.updateBudgetRecordField(null, free, "submit");
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(free, "unsubmit", "unsubmitoccupy");
        // Submit, the record update and unsubmit leave the balance at 1000 and the record at A.
        assertBalance(1000);
        assertEquals("A", record(free).getString("billstatus"));

        // control and adjust: unaudit keeps the occupation, audit returns it (the adjustment takes over)
        DynamicObject adjust = approval("CONTROLANDADJUST", "OCCUPY-ADJ", 300);
        ProjectApprovalHelper.occupyAmount(adjust, "submit");
        // 1000 - 300 = 700 is held from submit.
        assertBalance(700);
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(adjust, "unaudit", "unsubmitoccupy");
        assertBalance(700);
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(adjust, "audit", "unsubmitoccupy");
        assertBalance(1000);

        // control and occupy, refused in the workflow: the record is closed without a project and the budget returned
        DynamicObject refused = approval("CONTROLANDOCCUPY", "OCCUPY-REF", 300);
        // After a refusal the record is closed as C, valid, with no project and the refusal text
        // as its description.
        ProjectApprovalHelper.occupyAmount(refused, "submit");
        ProjectApprovalHelper.updateBudgetRecordField(null, refused, "auditrefuse");
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(refused, "auditrefuse", "unsubmitoccupy");
        assertBalance(1000);
        DynamicObject refusedRecord = record(refused);
        assertEquals("C", refusedRecord.getString("billstatus"));
        assertTrue(refusedRecord.getBoolean("isvalid"));
        assertNull(refusedRecord.getDynamicObject("project"));
        assertEquals("审核不通过。", refusedRecord.getString("description"));
    }

    @Test
    void aRequestPastTheBalanceOrWithoutRecordIsRefusedAndAReturnReleasesWhatWasOccupied() {
        BgControlService.setBalance(item, org, period, new BigDecimal(500));
        DynamicObject tooMuch = approval("CONTROLANDOCCUPY", "OCCUPY-BIG", 300, 300);
        // The rows 300 + 300 = 600 exceed the balance of 500, so the message names the operation
        // and 600, nothing is taken and the record stays unlinked.
        KDBizException refused = assertThrows(KDBizException.class, () -> ProjectApprovalHelper.occupyAmount(tooMuch, "submit"));
        assertTrue(refused.getMessage().contains("submitoccupy") && refused.getMessage().contains("600"), refused.getMessage());
        assertBalance(500);
        assertNull(record(tooMuch));

        // An approval with no saved record at all is refused with the missing-record message.
        DynamicObject none = save("pmas_pro_approval", "billno", "OCCUPY-NONE", "budgetcontrolmode", "CONTROLANDOCCUPY");
        KDBizException missing = assertThrows(KDBizException.class, () -> ProjectApprovalHelper.occupyAmount(none, "submit"));
        assertTrue(missing.getMessage().contains("找不到预算记录数据"), missing.getMessage());

        // a new submit replaces the record's occupation; the return releases what was occupied, not the rows of now
        DynamicObject approval = approval("CONTROLANDOCCUPY", "OCCUPY-RE", 300);
        // 500 - 300 = 200 after the first submit.
        ProjectApprovalHelper.occupyAmount(approval, "submit");
        assertBalance(200);
        DynamicObject record = record(approval);
        record.getDynamicObjectCollection("realbudgetentry").get(0).set("realundertakeamt", 450);
        SaveServiceHelper.save(new DynamicObject[]{record});
        // After the row changes to 450, a second submit replaces the 300 held: 500 - 450 = 50, not
        // 200 - 450.
        ProjectApprovalHelper.occupyAmount(approval, "submit");
        assertBalance(50);
        record.getDynamicObjectCollection("realbudgetentry").get(0).set("realundertakeamt", 100);
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The row now reads 100, yet the return gives back the 450 that was occupied, restoring
        // 500.
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(approval, "unsubmit", "unsubmitoccupy");
        assertBalance(500);
    }
}
