/*
 * Runs the out budget helper against saved bills, their pmco_budgetrecord records and the
 * budget-control balance of one budget subject, org and period. Fixtures build a project with the
 * balance reset to 1000, an approval whose record already occupies an amount, and out budget bills
 * with one real-budget row; record copies a bill into a budget record and can occupy it. The tests
 * then call the helpers that build records, audit, unsubmit and check balances, and read back
 * balances, record status and validity, and the project's status. The balance figures in each test
 * depend on the order in which records are occupied and returned.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.OutBudgetOpHelper.*;
import static kd.pmgt.pmas.business.helper.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/** Out budget bills, their budget records and the budget-control service. */
class OutBudgetOpHelperTest {
    /**
     * The shared subject, org and period are the key under which every real-budget row occupies
     * and every balance is read, so all bills and records in a test draw on one balance.
     */
    private final Object item = save("bg_budgetsubject").getPkValue();
    private final Object org = save("bos_org", "number", "H", "name", "H").getPkValue();
    private final Object period = save("bg_period").getPkValue();
    private final DynamicObject stage = save("pmbs_budgetstage", "number", "PREINSTALL_2");
    {
        save("bd_projectstatus", "number", "FEASIBILITYSTUDYSTAGE_S");
    }

    /**
     * Saves one object through the platform save service, so later loads see in-memory edits.
     */
    private static void store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Creates an unsaved out budget bill and sets its fields from name and value pairs through
     * TestData.set.
     */
    private static DynamicObject newBill(Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(OUTBUDGET_FORMID), fieldValues);
    }

    /**
     * Reads a fresh copy by key and entity name, so changes made by the helpers show.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Compares by value, so scale is ignored.
     */
    private static void assertAmount(int expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    private void assertBalance(int expected) {
        assertAmount(expected, BgControlService.getBalance(item, org, period));
    }

    /**
     * Resets the shared balance to 1000 on every call, so a second project in one test starts
     * again from 1000. Each project gets a fresh OTHER status, so a move to
     * FEASIBILITYSTUDYSTAGE_S can be seen.
     */
    private DynamicObject project(String number) {
        BgControlService.setBalance(item, org, period, new BigDecimal(1000));
        return save("bd_project", "number", number, "prostatus", save("bd_projectstatus", "number", "OTHER"));
    }

    /** A saved out budget (version 1, stage PREINSTALL_2) with one real-budget row. */
    private DynamicObject bill(DynamicObject project, String mode, String billNo, String year, String status, boolean valid,
                               int amount, int before, int diff) {
        // The real row with its before and difference values is added before store, so it is saved
        // with the bill.
        DynamicObject bill = newBill("project", project, "billno", billNo, "budgetcontrolmode", mode, "sourcetype", "OUT", "year", date(year), "billstatus", status, "isvalid", valid,
                "version", 1, "budgetstage", stage);
        set(realRow(bill, amount), "realbeforeamt", before, "realdifferenceamt", diff);
        store(bill);
        return bill;
    }

    private DynamicObject realRow(DynamicObject obj, int amount) {
        return row(obj, REALBUDGETENTRY, "realbudgetitem", item, "realundertakeorg", org, "realundertakeperiod", period,
                "realundertakeamt", amount);
    }

    /** The bill's budget record, filled and saved; occupying its amounts when asked. */
    private static DynamicObject record(DynamicObject bill, boolean occupy) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pmco_budgetrecord");
        // With false as the third argument, the record comes out in status B with billsource set
        // to the out budget form, as the first test asserts.
        setBudgetRecordFieldValue(bill, record, false);
        store(record);
        if (occupy) {
            // Occupation goes through the control service, so it lowers the balance that
            // assertBalance reads.
            BudgetCtrlHelper.requestBudget(record, "pmco_budgetrecord", "submitoccupy", true, "");
        }
        return record;
    }

    /** The project's approval with a valid budget record of the year occupying the amount. */
    private DynamicObject approval(DynamicObject project, String year, int amount) {
        // The record is saved directly as valid for the given year and then occupied, so the
        // approval starts as a valid record holding the amount.
        DynamicObject approval = save("pmas_pro_approval", "pro", project);
        DynamicObject record = save("pmco_budgetrecord", "relatebillid", approval.getPkValue().toString(), "year", date(year),
                "isvalid", true);
        realRow(record, amount);
        store(record);
        BudgetCtrlHelper.requestBudget(record, "pmco_budgetrecord", "submitoccupy", true, "");
        return approval;
    }

    /**
     * Finds a record by the text form of the bill key, the same link that approval writes into
     * relatebillid.
     */
    private static DynamicObject recordOf(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                new QFilter[]{new QFilter("relatebillid", "=", bill.getPkValue().toString())});
    }

    /**
     * The balance is 1000, minus the approval's 300, minus this record's 500, leaving 200. The
     * record row holds a difference of 200 = 500 undertaken − 300 before, although the bill itself
     * was saved with difference 0. The draft bill (status A) does not count as an earlier bill, so
     * the approval is the last one for submit. Auditing with the approval makes the bill's record
     * valid in status C and makes the approval's record invalid.
     */
    @Test
    void auditedRecordReplacesTheApprovalsRecordOfTheYear() {
        DynamicObject project = project("OUTREC-P");
        DynamicObject approval = approval(project, "2024-01-01", 300);
        DynamicObject bill = bill(project, "CONTROLANDOCCUPY", "OUTREC-1", "2024-06-01", "A", false, 500, 300, 0);
        assertEquals(approval.getPkValue(), getLastBillObj(project, "submit").getPkValue());

        DynamicObject record = record(bill, true);
        assertBalance(200);
        DynamicObject row = record.getDynamicObjectCollection(REALBUDGETENTRY).get(0);
        assertAmount(200, row.get("realdifferenceamt"));
        assertAmount(500, row.get("realundertakeamt"));
        assertEquals(period, row.get("realundertakeperiod_id"));
        assertEquals(OUTBUDGET_FORMID, record.getString("billsource"));
        assertEquals("B", record.getString("billstatus"));

        updateBudgetRecordField(bill, approval, "audit");
        record = recordOf(bill);
        assertTrue(record.getBoolean("isvalid") && "C".equals(record.getString("billstatus")));
        assertFalse(recordOf(approval).getBoolean("isvalid"));
    }

    @Test
    void recordAmountsByModeAndTheLastBillByStatus() {
        DynamicObject project = project("OUTREC-M");
        DynamicObject adjust = bill(project, "CONTROLANDADJUST", "OUTREC-ADJ", "2024-01-01", "B", false, 130, 100, 25);
        // This second row exists only in memory; the saved bill keeps one row.
        row(adjust, REALBUDGETENTRY, "realundertakeamt", 80, "realbeforeamt", 100, "realdifferenceamt", -5);
        DynamicObject record = set(BusinessDataServiceHelper.newDynamicObject("pmco_budgetrecord"), "createtime", date("2020-01-01"));
        // Called twice on the same record, the helper rebuilds the rows rather than appending to
        // them, leaving one row for each of the bill's two real rows and keeping the preset
        // createtime. In adjust mode the amounts become 25 and -20 rather than the bill's 130 and
        // 80.
        setBudgetRecordFieldValue(adjust, record, true);
        setBudgetRecordFieldValue(adjust, record, true);
        DynamicObjectCollection rows = record.getDynamicObjectCollection(REALBUDGETENTRY);
        assertEquals(2, rows.size());
        assertAmount(25, rows.get(0).get("realundertakeamt"));
        assertAmount(-20, rows.get(1).get("realundertakeamt"));
        assertEquals(date("2020-01-01"), record.getDate("createtime"));
        DynamicObject free = bill(project, "NOTCONTROL", "OUTREC-FREE", "2024-01-01", "B", false, 130, 100, 30);
        // A NOTCONTROL record carries 0, and an audit leaves it in B.
        assertAmount(0, record(free, false).getDynamicObjectCollection(REALBUDGETENTRY).get(0).get("realundertakeamt"));
        updateBudgetRecordField(free, null, "audit");
        assertEquals("B", recordOf(free).getString("billstatus"));
        record(adjust, false);
        updateBudgetRecordField(adjust, null, "audit");
        assertTrue(recordOf(adjust).getBoolean("isvalid"));

        // a submitted bill blocks a submit; one audited bill: the latest audited amount change
        KDBizException blocked = assertThrows(KDBizException.class, () -> getLastBillObj(project, "submit"));
        // The message quotes the blocking bill number after an opening curly quote; only the
        // OUTREC- prefix is matched, because either B bill may be named.
        assertTrue(blocked.getMessage().contains("\u201cOUTREC-"), blocked.getMessage());
        // Among audited bills, the amount change audited on 2024-03-01 wins over the one audited
        // on 2024-02-01 and over the 2023 out budget. Once a valid audited out budget of year 2024
        // exists, that bill is returned instead. The unsubmit lookup is not blocked by the B
        // bills.
        save("pmas_outbudget", "project", project, "sourcetype", "OUT", "billstatus", "C", "isvalid", true, "year", date("2023-01-01"));
        save("pmas_approval_amtmodify", "project", project, "billstatus", "C", "auditdate", date("2024-02-01"));
        DynamicObject modify = save("pmas_approval_amtmodify", "project", project, "billstatus", "C", "auditdate", date("2024-03-01"));
        assertEquals(modify.getPkValue(), getLastBillObj(project, "unsubmit").getPkValue());
        DynamicObject latest = save("pmas_outbudget", "project", project, "sourcetype", "OUT", "billstatus", "C", "isvalid", true,
                "year", date("2024-01-01"));
        assertEquals(latest.getPkValue(), getLastBillObj(project, "unsubmit").getPkValue());

        // occupy audit: no earlier bill changes nothing; an earlier record of another year stays valid
        DynamicObject occupy = bill(project, "CONTROLANDOCCUPY", "OUTREC-OCC", "2025-01-01", "B", false, 100, 0, 0);
        record(occupy, false);
        // Without an earlier bill, the audit leaves the occupy record invalid. Passing the 2024
        // adjust bill makes it valid, while the adjust bill's record, from another year, stays
        // valid.
        updateBudgetRecordField(occupy, null, "audit");
        assertFalse(recordOf(occupy).getBoolean("isvalid"));
        updateBudgetRecordField(occupy, adjust, "audit");
        assertTrue(recordOf(occupy).getBoolean("isvalid"));
        assertTrue(recordOf(adjust).getBoolean("isvalid"));
    }

    /**
     * The balance goes from 1000 to 700 after the approval's 300, back to 1000 when that is
     * returned, and to 500 after the new record's 500. Unsubmit returns the 500 and occupies 300
     * again for the audited UNSUBMIT-0 bill, ending at 700. The record goes back to A and becomes
     * invalid, and the project status moves to FEASIBILITYSTUDYSTAGE_S.
     */
    @Test
    void unsubmitReoccupiesForTheEarlierBillAndMovesTheStageBack() {
        DynamicObject project = project("UNSUBMIT-P");
        DynamicObject approval = approval(project, "2024-01-01", 300);
        bill(project, "CONTROLANDOCCUPY", "UNSUBMIT-0", "2024-01-01", "C", true, 300, 0, 0);
        DynamicObject bill = bill(project, "CONTROLANDOCCUPY", "UNSUBMIT-1", "2024-06-01", "B", false, 500, 300, 0);
        BudgetCtrlHelper.returnBudget(recordOf(approval), "pmco_budgetrecord", "unsubmitoccupy", "");
        record(bill, true);
        assertBalance(500);

        doUnsubmit(new DynamicObject[]{bill});
        assertBalance(700);
        assertEquals("A", recordOf(bill).getString("billstatus"));
        assertFalse(recordOf(bill).getBoolean("isvalid"));
        assertEquals("FEASIBILITYSTUDYSTAGE_S", reload(project).getDynamicObject("prostatus").getString("number"));
    }

    @Test
    void eachModeAndSplitTypeUnsubmitsItsOwnWay() {
        // Records of 100, 200 and 300 take the balance from 1000 to 400. After both unsubmit calls
        // it is 500, a net return of 100; the adjust bill's record goes to A while the total-split
        // bill's record stays B. The only feasibility-study report is a draft and the submitted
        // report has another major type, so the project's stage moves back.
        DynamicObject project = project("UNSUBMIT-M");
        DynamicObject adjust = bill(project, "CONTROLANDADJUST", "UNSUBMIT-ADJ", "2024-01-01", "B", false, 100, 0, 0);
        DynamicObject total = bill(project, "CONTROLANDADJUST", "UNSUBMIT-TOT", "2024-01-01", "B", false, 200, 0, 0);
        store(set(total, "splittype", "TOTALAMTSPLIT"));
        DynamicObject none = bill(project, "CONTROLANDOCCUPY", "UNSUBMIT-NONE", "2024-01-01", "B", false, 300, 0, 0);
        record(adjust, true);
        record(total, true);
        record(none, true);
        assertBalance(400);
        DynamicObject task = save("pmpm_task", "project", project, "majortype", save("pmpm_majortype", "number", "FEASIBILITYSTUDY_S"));
        save("pmpm_taskreport", "task", task, "billstatus", "A");
        save("pmpm_taskreport", "task", save("pmpm_task", "project", project, "majortype", save("pmpm_majortype", "number", "X")),
                "billstatus", "C");
        // The adjust bill is unsubmitted at version 2, while the other bills stay at version 1.
        store(set(adjust, "version", 2));
        doUnsubmit(new DynamicObject[]{adjust, total});
        doUnsubmit(new DynamicObject[]{none});
        assertBalance(500);
        assertEquals("A", recordOf(adjust).getString("billstatus"));
        assertEquals("B", recordOf(total).getString("billstatus"));
        assertEquals("FEASIBILITYSTUDYSTAGE_S", reload(project).getDynamicObject("prostatus").getString("number"));

        // a submitted feasibility report keeps the stage; a valid bill of another year: only the own occupation returns
        DynamicObject other = project("UNSUBMIT-O");
        save("pmpm_taskreport", "task", save("pmpm_task", "project", other, "majortype", task.get("majortype")), "billstatus", "B");
        bill(other, "CONTROLANDOCCUPY", "UNSUBMIT-PRE", "2023-01-01", "C", true, 50, 0, 0);
        DynamicObject occupy = bill(other, "CONTROLANDOCCUPY", "UNSUBMIT-OCC", "2024-01-01", "B", false, 100, 0, 0);
        record(occupy, true);
        doUnsubmit(new DynamicObject[]{occupy});
        assertBalance(1000);
        assertEquals("A", recordOf(occupy).getString("billstatus"));
        assertEquals("OTHER", reload(other).getDynamicObject("prostatus").getString("number"));
    }

    /**
     * Budget items a and b each hold 100 with no period, and only root rows are added per item. At
     * first a has 60 (the row with pid 7 is a child) and b has 90, both within 100, and the first
     * row's sichangeamount of 500 does not count against a. A fourth root row of 60 brings a to
     * 120, which is refused with that sum in the message.
     */
    @Test
    void theAdjustmentIsCheckedPerBudgetItemOnACloneOfTheBill() {
        DynamicObject project = save("bd_project", "number", "BALANCE-P");
        DynamicObject a = save("pmbs_budgetitem", "number", "BALANCE-A");
        DynamicObject b = save("pmbs_budgetitem", "number", "BALANCE-B");
        BgControlService.setBalance(a.getPkValue(), org, null, new BigDecimal(100));
        BgControlService.setBalance(b.getPkValue(), org, null, new BigDecimal(100));
        DynamicObject bill = newBill("project", project, "org", org, "type", "NEW");
        row(bill, "treeentryentity", "budgetitem", a, "budgetamount", 60, "sichangeamount", 500);
        row(bill, "treeentryentity", "budgetitem", b, "budgetamount", 90);
        row(bill, "treeentryentity", "budgetitem", a, "budgetamount", 60, "pid", 7);
        store(bill);
        validateBudgetBalance(reload(bill), null);
        row(bill, "treeentryentity", "budgetitem", a, "budgetamount", 60);
        store(bill);
        DynamicObject loaded = reload(bill);
        KDBizException refused = assertThrows(KDBizException.class, () -> validateBudgetBalance(loaded, null));
        assertTrue(refused.getMessage().contains("120"), refused.getMessage());
        // The check groups rows on a clone, so the loaded bill still has its four rows and the
        // balance is untouched.
        assertEquals(4, loaded.getDynamicObjectCollection("treeentryentity").size());
        assertAmount(100, BgControlService.getBalance(a.getPkValue(), org, null));

        // a valid out budget: the stage change; an ADJUST bill's version changes merge to B 50, applied on audit
        save("pmas_outbudget", "project", project, "sourcetype", "OUT", "isvalid", true);
        // Once the project has a valid out budget, the adjustment amount is read from
        // sichangeamount.
        assertEquals("sichangeamount", getAdjustMoneyProp(loaded));
        DynamicObject adjust = newBill("project", project, "org", org, "type", "ADJUST");
        row(adjust, "treeentryentity", "budgetitem", a, "vichangeamount", 100);
        row(adjust, "treeentryentity", "budgetitem", b, "vichangeamount", 50);
        row(adjust, "treeentryentity", "budgetitem", a, "vichangeamount", -100);
        store(adjust);
        // a's +100 and −100 cancel, leaving a at 100, while b's 50 takes its balance from 100 to
        // 50.
        generateAdjustForm(reload(adjust), BudgetCtrlEnum.AUDIT);
        assertAmount(100, BgControlService.getBalance(a.getPkValue(), org, null));
        assertAmount(50, BgControlService.getBalance(b.getPkValue(), org, null));
    }
}
