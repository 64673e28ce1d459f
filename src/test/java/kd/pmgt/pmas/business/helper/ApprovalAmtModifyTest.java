/*
 * Tests the helpers of the amount-change bill against data saved through TestData. The areas
 * covered are rebuilding control info from a project's valid budget record, versioning fund
 * sources per year, and carrying a new number, name and amounts to the approval and project. The
 * tests also cover occupying and returning budget through BgControlService balances, updating
 * out-budget controls and their rates, and reading the sync parameter. Each test instance saves
 * its own budget subject, org and period, which form the key of every real-budget row and every
 * balance read. Tests use distinct project numbers because stored data is shared between them.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.ApprovalAmtModifyOpHelper.*;
import static kd.pmgt.pmas.business.helper.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/** The amount-change bill (pmas_approval_amtmodify) and its helpers. */
class ApprovalAmtModifyTest {
    /**
     * With JUnit's per-test instances, each test gets a fresh item, org and period, so balances
     * set in one test do not meet rows of another.
     */
    private final Object item = save("bg_budgetsubject").getPkValue();
    private final Object org = save("bos_org", "number", "D", "name", "D").getPkValue();
    private final Object period = save("bg_period").getPkValue();

    /**
     * Entity number of the bill under test.
     */
    private static final String BILL = "pmas_approval_amtmodify";

    private static void store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Builds an unsaved object and sets the field/value pairs through TestData.set.
     */
    private static DynamicObject newObj(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    private static void assertAmount(int expected, Object actual) {
        // compareTo ignores scale, so 33 matches a stored 33.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    private static DynamicObject reload(DynamicObject obj) {
        // Loads a fresh copy by primary key and entity name, so assertions see what was stored
        // rather than the object in hand.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** A saved valid budget record of the project, a row per amount. */
    private DynamicObject validRecord(DynamicObject project, String billNo, int... amounts) {
        // isvalid true makes this the project's valid record, which the helpers read as the
        // project's current budget.
        DynamicObject record = newObj("pmco_budgetrecord", "project", project, "billno", billNo, "isvalid", true,
                "billsource", "pmas_pro_approval");
        // All rows share the same item/org/period key, so amounts 100 and 200 give two rows
        // undertaking 300 in total.
        for (int amount : amounts) {
            row(record, "realbudgetentry", "realbudgetitem", item, "realundertakeorg", org, "realundertakeperiod", period,
                    "realundertakeamt", amount, "realproname", billNo);
        }
        store(record);
        return record;
    }

    @Test
    void controlInfoIsRebuiltFromTheValidBudgetRecordWithWholePercentRatios() {
        DynamicObject project = save("bd_project", "number", "CTRLINFO-P");
        validRecord(project, "CTRLINFO-R", 100, 200);
        // The approval controls and adjusts with a total-amount split; its single row undertakes
        // 300, with 50 used.
        DynamicObject approval = newObj("pmas_pro_approval", "budgetcontrolmode", "CONTROLANDADJUST", "splittype", "TOTALAMTSPLIT");
        row(approval, "realbudgetentry", "realbudgetitem", item, "realundertakeamt", 300, "usedamt", 50, "realproname", "CTRLINFO");
        FormView view = new FormView(BILL, newObj(BILL, "project", project));
        // A stale row undertaking 7 must be replaced rather than appended, which the size of 2
        // below checks.
        row(view.getModel().getDataEntity(), "controlinfoentry", "undertakeamt", 7);

        ApprovalAmtModifyHelper.setControlInfoEntry(approval, view.getModel(), view);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("controlinfoentry");
        assertEquals(2, rows.size());
        // 100 of 300 is 33.33 and 200 of 300 is 66.67, expected as the whole percents 33 and 67.
        assertAmount(33, rows.get(0).get("undertakeratio"));
        assertAmount(67, rows.get(1).get("undertakeratio"));
        assertAmount(200, rows.get(1).get("afterundertakeamt"));
        // The expectations are that the first row's control item is locked, the used amount 50 is
        // carried from the approval's row, the control item name is optional, and the first client
        // call sets a YYYY mask on the period.
        assertFalse(view.getEnable("ctrloutitem", 0));
        assertAmount(50, view.getModel().getEntryRowEntity("realbudgetentry", 0).get("usedamt"));
        assertFalse(((FieldEdit) view.getControl("ctrloutitemname")).isMustInput());
        assertArrayEquals(new Object[]{"undertakeperiod", "mask", "YYYY"}, (Object[]) view.getClientCalls().get(0)[2]);

        // The same rebuild on an approval form reaches the project through "pro" rather than
        // "project".
        FormView approvalView = new FormView("pmas_pro_approval", newObj("pmas_pro_approval", "pro", project,
                "budgetcontrolmode", "CONTROLANDADJUST"));
        ProjectApprovalHelper.setLatestControlInfoEntry(approvalView.getModel());
        rows = approvalView.getModel().getEntryEntity("controlinfoentry");
        assertAmount(67, rows.get(1).get("undertakeratio"));
        // The project name comes from the record row's realproname, which validRecord sets to the
        // record's number.
        assertEquals("CTRLINFO-R", rows.get(0).getString("entryproname"));
    }

    @Test
    void notControlledLeavesTheFormAndNoRecordLeavesBothEntriesEmpty() {
        DynamicObject bill = newObj(BILL, "project", save("bd_project", "number", "CTRLINFO-N"));
        row(bill, "controlinfoentry", "undertakeamt", 7);
        row(bill, "realbudgetentry", "realundertakeamt", 7);
        FormView view = new FormView(BILL, bill);
        // NOTCONTROL runs first and must leave the one row in each entry. CONTROLANDOCCUPY then
        // finds no valid record for this project and must clear both; the reverse order would
        // leave nothing to check.
        for (String mode : new String[]{"NOTCONTROL", "CONTROLANDOCCUPY"}) {
            ApprovalAmtModifyHelper.setControlInfoEntry(newObj("pmas_pro_approval", "budgetcontrolmode", mode), view.getModel(), view);
            int rows = mode.equals("NOTCONTROL") ? 1 : 0;
            assertEquals(rows, bill.getDynamicObjectCollection("controlinfoentry").size());
            assertEquals(rows, bill.getDynamicObjectCollection("realbudgetentry").size());
        }
        // After both modes the control item is mandatory and no client call was made.
        assertTrue(((FieldEdit) view.getControl("ctrloutitem")).isMustInput());
        assertTrue(view.getClientCalls().isEmpty());
    }

    /** A bill of the project and year with one fund-source row. */
    private static DynamicObject fundBill(DynamicObject project, String year, DynamicObject type, int sum, int amount, int old) {
        DynamicObject bill = newObj(BILL, "project", project, "year", date(year));
        // The sum fills both sum columns and the amount fills both amount columns, so
        // original-currency and local values match.
        row(bill, "fundsourceentry", "fundsourcetype", type, "fundsumamount", sum, "orisumamount", sum, "fundamount", amount,
                "oriamount", amount, "fundoldamount", old, "funddescription", "note");
        return bill;
    }

    private static DynamicObject[] validFundSources(DynamicObject project) {
        // Only valid sources are loaded, sorted by version.
        return BusinessDataServiceHelper.load("pmas_projfundsource", "id", new QFilter[]{
                new QFilter("project", "=", project.getPkValue()).and("isvalid", "=", true)}, "version");
    }

    @Test
    void eachBillGivesTheNextFundSourceVersionOfItsYear() {
        DynamicObject project = save("bd_project", "number", "FUNDSRC-P");
        DynamicObject type = save("pmbs_fundsource");
        // First bill of 2024: sum 100, amount 60, old amount 50.
        saveAdjustFundSource(fundBill(project, "2024-06-01", type, 100, 60, 50));
        DynamicObject first = validFundSources(project)[0];
        assertEquals("NEW", first.getString("type"));
        assertAmount(1, first.get("version"));
        assertAmount(100, first.get("totalamount"));
        DynamicObject firstRow = first.getDynamicObjectCollection("fundentry").get(0);
        // The expected difference 10 is the amount 60 less the old amount 50.
        assertAmount(10, firstRow.get("diffamount"));
        assertEquals(type.getPkValue(), firstRow.getDynamicObject("sourcetype").getPkValue());
        // A budget project number is set on version 1 to check that the next version inherits it.
        store(set(first, "budgetpronumber", "BP1"));

        // Same year with a different org: sum 150, so the expected total difference is 150 - 100 =
        // 50.
        saveAdjustFundSource(set(fundBill(project, "2024-09-01", type, 150, 80, 60), "org", save("bos_org")));
        DynamicObject[] valid = validFundSources(project);
        assertEquals("FUNDSRC-P_AMT_MODIFY_2.0", valid[0].getString("billno"));
        // Adjusting leaves only the new version valid, and the first version is expected to turn
        // invalid.
        assertEquals(1, valid.length);
        assertEquals("ADJUST", valid[0].getString("type"));
        assertAmount(2, valid[0].get("version"));
        assertEquals("FUNDSRC-P_\u91d1\u989d\u53d8\u66f4_2", valid[0].getString("billname"));
        assertAmount(50, valid[0].get("totaldiffamount"));
        assertEquals("BP1", valid[0].getString("budgetpronumber"));
        assertFalse(reload(first).getBoolean("isvalid"));

        // another year starts its own first version; a bill without rows changes nothing
        saveAdjustFundSource(fundBill(project, "2025-02-01", type, 70, 70, 0));
        saveAdjustFundSource(newObj(BILL, "project", project));
        valid = validFundSources(project);
        assertEquals(2, valid.length);
        // Sorting by version puts the 2025 version 1 before the 2024 version 2, so valid[0] is the
        // 2025 source with 70.
        assertAmount(70, valid[0].get("totalamount"));
    }

    @Test
    void numberAndNameReachApprovalAndProjectAmountsOnlyInTheApplyYear() {
        DynamicObject project = save("bd_project", "number", "RENAME-P", "name", "Old");
        // The approval applies in 2024 with a project budget of 400.
        DynamicObject approval = save("pmas_pro_approval", "pro", project, "billno", "RENAME-P", "billname", "Old",
                "projectapplydate", date("2024-03-10"), "projcetbugamt", 400, "proyearbudgetamt", 100);
        // The bill's year matches the apply year, so afterproamt 500 is expected to reach the
        // approval's project budget.
        DynamicObject bill = newObj(BILL, "project", project, "modifybillno", "rename-p", "modifyname", "New",
                "year", date("2024-01-01"), "projectbugamt", 400, "afterproamt", 500, "proyearbudgetamt", 100, "afterproyearamt", 100);
        saveApprovalAndSysPro(bill, approval);
        DynamicObject stored = reload(approval);
        // The approval keeps "RENAME-P" while the project takes "rename-p".
        assertEquals("RENAME-P", stored.getString("billno"));
        assertEquals("New", stored.getString("billname"));
        assertAmount(500, stored.get("projcetbugamt"));
        assertEquals("rename-p", reload(project).getString("number"));
        assertEquals("New", reload(project).getString("name"));

        set(bill, "year", date("2025-01-01"), "modifybillno", "RENAME-Q", "modifyname", "new", "afterproamt", 900);
        saveApprovalAndSysPro(bill, stored);
        stored = reload(approval);
        assertEquals("RENAME-Q", stored.getString("billno"));
        assertAmount(500, stored.get("projcetbugamt"));
        assertEquals("new", reload(project).getString("name"));

        // an empty number or name leaves the approval's and the project's as they are
        saveApprovalAndSysPro(set(bill, "modifybillno", "", "modifyname", "Newer"), stored);
        assertEquals(List.of("RENAME-Q", "Newer"), List.of(reload(project).getString("number"), reload(project).getString("name")));
        // An empty name keeps Newer on both while the number RENAME-R applies to both.
        saveApprovalAndSysPro(set(bill, "modifybillno", "RENAME-R", "modifyname", ""), reload(approval));
        assertEquals(List.of("RENAME-R", "Newer"), List.of(reload(approval).getString("billno"), reload(approval).getString("billname")));
        assertEquals(List.of("RENAME-R", "Newer"), List.of(reload(project).getString("number"), reload(project).getString("name")));
    }

    /** An unsaved bill with a real-budget row of the amount and the amount before. */
    private DynamicObject bill(DynamicObject project, String mode, String billNo, int amount, int before) {
        DynamicObject bill = newObj(BILL, "project", project, "billno", billNo, "budgetcontrolmode", mode,
                "outamount", amount, "year", date("2024-01-01"), "projectapplydate", date("2024-07-15"));
        // The difference is amount less before; for example, 500 and 300 give 200.
        row(bill, "realbudgetentry", "realbudgetitem", item, "realundertakeorg", org, "realundertakeperiod", period,
                "realundertakeamt", amount, "realbeforeamt", before, "realdifferenceamt", amount - before);
        return bill;
    }

    private static DynamicObject saved(DynamicObject bill) {
        // The bill is stored, then its budget record is built, then the record is found by the
        // bill's id as text in relatebillid.
        store(bill);
        saveBudgetRecord(bill);
        return record(bill);
    }

    private static DynamicObject record(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{
                new QFilter("relatebillid", "=", bill.getPkValue().toString())});
    }

    /** A project whose valid record occupies 300 of a balance of 1000. */
    private DynamicObject occupiedProject(String number) {
        // A balance of 1000 less the project's 300 occupied with checking leaves 700 for the
        // tests.
        BgControlService.setBalance(item, org, period, new BigDecimal(1000));
        DynamicObject project = save("bd_project", "number", number);
        BudgetCtrlHelper.requestBudget(validRecord(project, number + "-A", 300), "pmco_budgetrecord", "submitoccupy", true, "");
        return project;
    }

    private void assertBalance(int expected) {
        assertAmount(expected, BgControlService.getBalance(item, org, period));
    }

    @Test
    void theBillsRecordTakesOverTheProjectsOccupationAndBecomesValidOnAudit() {
        DynamicObject project = occupiedProject("AMTREC-P");
        // projectcostcontrol true on the approval is expected to reach the bill's record.
        save("pmas_pro_approval", "pro", project, "projectcostcontrol", true);
        DynamicObject bill = bill(project, "CONTROLANDOCCUPY", "AMTREC-1", 500, 300);
        // Taken before saving, so this is the project's own valid record "-A".
        DynamicObject previous = getLatestBudgetRecord(bill);
        saveBudgetRecord(bill);
        // The second save must find and reuse the record by bill number, which the count of 1
        // checks.
        saveBudgetRecord(bill); // unsaved: found again by its number
        assertEquals(1, BusinessDataServiceHelper.load("pmco_budgetrecord", "id", new QFilter[]{new QFilter("billno", "=", "AMTREC-1")}).length);

        DynamicObject record = saved(bill);
        assertAmount(500, record.get("totalamount"));
        assertTrue(record.getBoolean("projectcostcontrol"));

        occupyAmount(bill, record);
        // The expected balance 500 is 1000 less the bill's 500 alone, so the project's 300 is no
        // longer counted.
        assertBalance(500);
        updateBudgetRecordField(bill, "audit");
        // After audit, the latest record carries the bill's year and the previous record is
        // expected to be invalid.
        assertEquals(date("2024-01-01"), getLatestBudgetRecord(bill).getDate("year"));
        assertFalse(reload(previous).getBoolean("isvalid"));
    }

    @Test
    void aRefusedRequestRestoresThePreviousOccupationAndUnsubmitGivesItBack() {
        DynamicObject project = occupiedProject("AMTREC-R");
        // 1200 exceeds the balance of 1000.
        DynamicObject big = bill(project, "CONTROLANDOCCUPY", "AMTREC-BIG", 1200, 300);
        DynamicObject bigRecord = saved(big);
        assertThrows(KDBizException.class, () -> validateBudgetBalance(big));
        KDBizException refused = assertThrows(KDBizException.class, () -> occupyAmount(big, bigRecord));
        // The refusal message must name the amount 1200, and the balance stays at 700 afterwards.
        assertTrue(refused.getMessage().contains("1200"));
        assertBalance(700);

        DynamicObject bill = bill(project, "CONTROLANDOCCUPY", "AMTREC-2", 500, 300);
        DynamicObject record = saved(bill);
        // A passing balance check must not change the balance.
        validateBudgetBalance(bill);
        assertBalance(700);
        occupyAmount(bill, record);
        assertBalance(500);
        // Unsubmitting and returning gives the 500 back, and the project's record "-A" stays the
        // latest.
        updateBudgetRecordField(bill, "unsubmit");
        returnOccupyAmount(bill, "unsubmit");
        assertBalance(700);
        assertEquals("A", record(bill).getString("billstatus"));
        assertEquals("AMTREC-R-A", getLatestBudgetRecord(bill).getString("billno"));
        // Occupying the change takes a further 500, from 700 down to 200, and returning it
        // restores 700.
        occupyChangeAmount(bill, record);
        assertBalance(200);
        returnOccupyChangeAmount(bill, "unsubmit");
        assertBalance(700);

        // no difference occupies nothing; not controlled copies no rows and audits nothing
        DynamicObject same = bill(project, "CONTROLANDOCCUPY", "AMTREC-S", 300, 300);
        occupyAmount(same, saved(same));
        assertBalance(700);
        // A NOTCONTROL bill's record copies no rows, and auditing leaves it invalid.
        DynamicObject free = bill(project, "NOTCONTROL", "AMTREC-F", 100, 0);
        assertTrue(saved(free).getDynamicObjectCollection("realbudgetentry").isEmpty());
        updateBudgetRecordField(free, "audit");
        assertFalse(record(free).getBoolean("isvalid"));
    }

    @Test
    void approvalAmountsReachTheOutBudgetControlsAndTheirRates() {
        DynamicObject project = save("bd_project", "number", "BUDGETCTRL-P");
        // The total control expects 1000 from the approval, and its rate 40 matches 400 of 1000.
        DynamicObject total = save("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT", "tsumbudamt", 50);
        // The 2024 year control has no detail rows; it is expected to take 400 and the rate 100
        // (400 of 400).
        DynamicObject year = save("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT", "yyear", date("2024-01-01"));
        // The 2025 control's detail row gives 200, which must survive the update.
        DynamicObject detailed = newObj("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT", "yyear", date("2025-01-01"),
                "ybudgetamt", 200);
        row(detailed, "ybudgetctrldetail", "budgetamt", 200);
        store(detailed);
        DynamicObject approval = save("pmas_pro_approval", "pro", project, "projcetbugamt", 1000, "proyearbudgetamt", 400,
                "projectapplydate", date("2024-05-01"));

        // The apply date in 2024 selects the 2024 year control.
        updateProjectBudgetCtrl(approval);
        total = reload(total);
        assertAmount(1000, total.get("proapporiamt"));
        assertAmount(40, total.get("tbudgetrate"));
        year = reload(year);
        assertAmount(400, year.get("ybudgetamt"));
        assertAmount(100, year.get("ybudgetrate"));

        // the next year's control keeps the budget its detail rows give
        updateProjectBudgetCtrl(set(approval, "proyearbudgetamt", 800, "projectapplydate", date("2025-02-01")));
        detailed = reload(detailed);
        assertAmount(800, detailed.get("yearprooriamt"));
        assertAmount(200, detailed.get("ybudgetamt"));
        assertAmount(25, detailed.get("ybudgetrate"));
        // The total rate follows the new year amount: 800 of 1000 gives 80.
        assertAmount(80, reload(total).get("tbudgetrate"));
    }

    @Test
    void syncParamIsTrueUnlessTheAppStoresFalse() {
        String key = "enableApprovalAmtModifySyncCtrl";
        // A false value stored under another app is ignored, so the result stays true.
        save("bos_customparam_app", "appid", "other", "key", key, "value", "false");
        assertTrue(getApprovalAmtModifySyncParam());
        // Uppercase FALSE under the app id the helper reads gives false, while "no" leaves it
        // true.
        DynamicObject param = save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", key, "value", "FALSE");
        assertFalse(getApprovalAmtModifySyncParam());
        store(set(param, "value", "no"));
        assertTrue(getApprovalAmtModifySyncParam());
        // Removes every parameter with the key so other tests see the default.
        DeleteServiceHelper.delete("bos_customparam_app", new QFilter[]{new QFilter("key", "=", key)});
    }
}
