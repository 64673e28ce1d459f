/*
 * Exercises ApproveUnitHelper's static form logic against a pmas_pro_approval FormView and against
 * records saved through TestData and SaveServiceHelper. Each test saves its own records and calls
 * one helper entry point. It then reads back model values and what the view recorded: shown forms,
 * confirms, tips, opened URLs and enabled or visible flags. Views and PageCache instances belong
 * to one test, and some tests pass the same cache or view to two calls to see what carries over.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.ApproveUnitHelper.*;
import static kd.pmgt.pmas.business.helper.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.*;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.datamodel.*;
import kd.bos.form.*;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** ApproveUnitHelper on pmas_pro_approval views over saved records. */
class ApproveUnitHelperTest {
    /**
     * PANEL is the panel key used both to upload files to the application and to read the
     * approval's files, so the sync checks compare the same panel.
     */
    private static final String PANEL = "attachmentpanel", AP = "pmas_pro_approval";
    /**
     * A plugin with no overridden methods, handed only to the helpers whose signature takes one.
     */
    private final IFormPlugin plugin = new IFormPlugin() {
    };

    /**
     * Builds an unsaved object and applies the field/value pairs in order; it gets its stored id
     * only after store.
     */
    private static DynamicObject newObj(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    private static void store(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * Returns the id of a reference field; an empty field makes getPkValue throw
     * NullPointerException, so fields expected to be empty are checked with assertNull on
     * getValue.
     */
    private static Object pk(IDataModel model, String field) {
        return ((DynamicObject) model.getValue(field)).getPkValue();
    }

    /**
     * compareTo ignores scale, so 800 matches 800.00 where BigDecimal.equals would not; a value
     * that is not a BigDecimal fails with ClassCastException.
     */
    private static void assertAmount(int expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual));
    }

    @Test
    void superviseRowsFromTheKindSettingCachedInThePage() {
        // The first setting row carries a stage, a key-item flag and a key property id, and the
        // second carries only a work item, so both full and sparse rows are copied.
        var kind = save("pmbs_projectkind", "number", "KIND-K");
        var setting = newObj("pmbs_prokindctrlsetting", "projectkind", kind);
        row(setting, "spventryentity", "spvprojectstage", save("bd_projectstatus", "name", "Design"), "workitem", "Survey",
                "keyitem", true, "keypropconfigid", "7");
        row(setting, "spventryentity", "workitem", "Report");
        store(setting);
        var model = new FormView(AP).getModel();
        model.setValue("kind", kind);
        var cache = new PageCache();

        // Adds one workentity row per setting row and fills the page cache; keypropconfigid
        // arrives as keypropertyid, and a key item is not hidden.
        setSuperviseEntry(null, model, cache);
        var work = model.getEntryEntity("workentity");
        assertEquals(2, work.size());
        var first = work.get(0);
        assertEquals("Design", first.getDynamicObject("projectstage").getString("name"));
        assertTrue(first.getBoolean("keyitem") && !first.getBoolean("hiddendata"));
        assertEquals("7", first.getString("keypropertyid"));

        // A cache hit: the kind cleared, the setting changed.
        setting.getDynamicObjectCollection("spventryentity").remove(1);
        store(setting);
        model.setValue("kind", null);
        // Still two rows with Report second, although the saved setting now has one row and the
        // kind is null, so the value comes from the cache filled above rather than from a new
        // load.
        var rows = getProjectKindControlSettingCache(cache, model).getDynamicObjectCollection("spventryentity");
        assertEquals("Report", rows.get(1).getString("workitem"));
        assertEquals("Design", rows.get(0).getDynamicObject("spvprojectstage").getString("name"));
        // A kind without a setting.
        var other = new FormView(AP).getModel();
        other.setValue("kind", save("pmbs_projectkind", "number", "KIND-N"));
        var empty = new PageCache();
        // A kind with no setting adds no rows and leaves the cache key unset.
        setSuperviseEntry(null, other, empty);
        assertEquals(0, other.getEntryEntity("workentity").size());
        assertNull(empty.get("projectKindControlSettingCache"));
    }

    @Test
    void specPanelAndDynamicFieldValues() {
        var view = new FormView(AP);
        // The JSON string is passed unchanged as cache_dynamic_field_info, with field_enable set
        // to true.
        createSpecPanel("{}", view);
        assertTrue(view.getVisible("dynamicfieldoutcontainer"));
        var shown = view.getShownForms().get(0);
        assertEquals("pmas_dynamicfield", shown.getFormId());
        assertEquals(Map.of("cache_dynamic_field_info", "{}", "field_enable", "true"), shown.getCustomParams());
        assertEquals("dynamicfieldoutcontainer", shown.getOpenStyle().getTargetKey());

        // Code 01 with a Date gives yyyy-MM-dd text, 07 with a record gives its id as text, and an
        // unknown code gives the empty string.
        assertEquals("2024-05-06", convertDynamicFieldToString(date("2024-05-06"), "01"));
        var assist = save("bd_projectstatus", "name", "A");
        assertEquals(assist.getPkValue().toString(), convertDynamicFieldToString(assist, "07"));
        assertEquals("", convertDynamicFieldToString("x", "99"));
        // A zero amount under 02 and an empty string under 03 count as not filled, while an empty
        // string under 01 counts as filled.
        assertFalse(isDynamicFieldFillValue("02", "0.00"));
        assertFalse(isDynamicFieldFillValue("03", ""));
        assertTrue(isDynamicFieldFillValue("01", ""));
    }

    @Test
    void parentProjectOpensItsApprovalViewOnly() {
        var parent = save("bd_project", "number", "PARENT-P");
        var approval = save(AP, "pro", parent);
        // Finds the approval whose pro is this project; a project without one still gets a
        // parameter, with a null pk.
        var p = viewParentPro(parent.getPkValue());
        assertEquals(approval.getPkValue(), p.getPkId());
        assertEquals(AP, p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertNull(viewParentPro(save("bd_project", "number", "PARENT-Q").getPkValue()).getPkId());
    }

    @Test
    void attachmentTypeTemplateIntoTheRowAndOpened() {
        var file = save("bd_attachment", "name", "plan.docx", "url", "/pmas/plan.docx");
        var type = newObj("pmbs_attachtype");
        // One attachment row pointing at the saved file, so the template carries exactly one file.
        row(type, "attachmentfield", "fbasedataid", file);
        store(type);
        var view = new FormView(AP);
        var model = view.getModel();
        var entry = model.getEntryRowEntity("attachtypeentry", model.createNewEntryRow("attachtypeentry"));

        // Takes the type id as a string; links the type to the row, copies its file references
        // into attachmentfield and puts the file name in attachtem.
        handleAttachment(type.getPkValue().toString(), entry);
        assertEquals(type.getPkValue(), entry.get("attachtype_id"));
        assertEquals(file.getPkValue(), entry.getDynamicObjectCollection("attachmentfield").get(0).get("fbasedataid_id"));
        assertEquals("plan.docx", entry.getString("attachtem"));
        showAttachment(view, model);
        assertEquals(List.of("http://localhost:8080/attachment/pmas/plan.docx"), view.getOpenedUrls());

        // A type with no files clears the row's name and file list.
        handleAttachment(save("pmbs_attachtype", "number", "ATTACH-E").getPkValue().toString(), entry);
        assertNull(entry.getString("attachtem"));
        assertTrue(entry.getDynamicObjectCollection("attachmentfield").isEmpty());
        // A blank file row has nothing to open, so the helper shows one tip and the count of
        // opened URLs stays at one.
        entry.getDynamicObjectCollection("attachmentfield").addNew();
        showAttachment(view, model);
        assertEquals(1, view.getTips().size());
        assertEquals(1, view.getOpenedUrls().size());
    }

    /** Created 2024-03-10, with n fund-source rows. */
    private static DynamicObject apply(String no, DynamicObject org, DynamicObject proposal, int n) {
        // Each application gets its own leader and parent project numbered after no, with a total
        // of 800 and an annual amount of 200.
        var apply = newObj("pmas_approval_apply", "billno", no, "projectorg", org,
                "proleader", save("bos_user", "number", no), "parentpro", save("bd_project", "number", no),
                "proproposal", proposal, "createtime", date("2024-03-10"), "totalamount", 800, "annualamount", 200);
        // Row i gets amount 100*i and a remark of r followed by i, so n = 2 gives 100/r1 and
        // 200/r2, and n = 0 gives no rows.
        for (int i = 1; i <= n; i++) {
            row(apply, "sourceentry", "entrytotalamount", 100 * i, "entryremark", "r" + i);
        }
        store(apply);
        return apply;
    }

    private static void upload(String formId, Object pk, String... names) {
        // One file map per name, whose url is a slash plus the name, attached under PANEL.
        AttachmentServiceHelper.upload(formId, pk, PANEL,
                List.of(names).stream().map(n -> Map.<String, Object>of("name", n, "url", "/" + n)).collect(Collectors.toList()));
    }

    private static List<Object> files(Object pk) {
        return AttachmentServiceHelper.getAttachments(AP, pk, PANEL).stream().map(m -> m.get("name"))
                .collect(Collectors.toList());
    }

    @Test
    void changedApplicationSyncsHeadAmountsFundSourcesAndFiles() {
        var org = save("bos_org", "name", "APPLY Org A");
        // A structure row with view 15; the second case uses 16 and ends with no creating org and
        // a tip.
        save("bos_org_structure", "id", org.getPkValue(), "view", 15);
        // Approved after the application was created, so its 900 and 300 become the approval's
        // budget amounts.
        var proposal = save("pmim_projectproposal", "approvaltime", date("2024-03-12"),
                "proinvestbudappamt", 900, "yearbugapprovalamt", 300);
        var apply = apply("APPLY-A", org, proposal, 2);
        upload("pmas_approval_apply", apply.getPkValue(), "a.pdf", "b.pdf");
        var view = new FormView(AP);
        var model = view.getModel();
        model.setValue("approvalapply", apply);
        // A blank fund row before the change; ending with exactly two rows shows the old rows are
        // replaced.
        model.createNewEntryRow("fundsourceentry");
        var cache = new PageCache();
        cache.put("oldApprovalApplyCache", apply.getPkValue().toString());

        // Yes copies the head fields from the application and locks the proposal field.
        changeApplyConfirmCallBack(MessageBoxResult.Yes, view, cache, plugin);
        assertEquals("APPLY-A", model.getValue("billno"));
        assertEquals(org.getPkValue(), pk(model, "syscreateorg"));
        assertEquals(apply.get("proleader_id"), pk(model, "proleader"));
        assertEquals(proposal.getPkValue(), pk(model, "proproposal"));
        assertFalse(view.getEnable("proproposal", -1));
        assertAmount(800, model.getValue("applysumamount"));
        assertAmount(900, model.getValue("projcetbugamt"));
        assertAmount(300, model.getValue("proyearbudgetamt"));
        var funds = model.getEntryEntity("fundsourceentry");
        assertEquals(2, funds.size());
        assertEquals("r2", funds.get(1).getString("funddescription"));
        // Element 2 of a recorded confirm is its listener; the change then asks whether to copy
        // the application's files.
        assertEquals("syncApplyAttachment", ((ConfirmCallBackListener) view.getConfirms().get(0)[2]).getCallBackId());
        syncApplyAttachmentConfirmCallBack(MessageBoxResult.Yes, model, view);
        var id = model.getDataEntity().getPkValue();
        // Once the files are copied the approval has a non-zero id, and the files are read back
        // under it.
        assertNotEquals(0L, id);
        assertEquals(List.of("a.pdf", "b.pdf"), files(id));

        // No view-15 org, a proposal approved before, no rows, no files.
        var orgB = save("bos_org", "name", "APPLY Org B");
        save("bos_org_structure", "id", orgB.getPkValue(), "view", 16);
        model.setValue("approvalapply", apply("APPLY-B", orgB, save("pmim_projectproposal", "approvaltime", date("2024-03-08")), 0));
        changeApplyConfirmCallBack(MessageBoxResult.Yes, view, cache, plugin);
        assertTrue(view.getTips().get(0).contains("“APPLY Org B”"));
        assertNull(model.getValue("syscreateorg"));
        // With the proposal approved before the application, the budget amount falls back to the
        // application's total of 800.
        assertAmount(800, model.getValue("projcetbugamt"));
        assertEquals(0, model.getEntryEntity("fundsourceentry").size());
        // APPLY-B has no files, so no second attachment confirm is recorded.
        assertEquals(1, view.getConfirms().size());
        // No restores the cached one; its files replace the approval's.
        changeApplyConfirmCallBack(MessageBoxResult.No, view, cache, plugin);
        assertEquals(apply.getPkValue(), pk(model, "approvalapply"));
        syncApplyAttachmentConfirmCallBack(MessageBoxResult.Yes, model, view);
        // The same id and two names rather than four: a second sync neither saves a new approval
        // nor duplicates the files.
        assertEquals(id, model.getDataEntity().getPkValue());
        assertEquals(List.of("a.pdf", "b.pdf"), files(id));
    }

    @Test
    void parentBudgetItemsIntoBudgetOutWithSplittableAmounts() {
        var parent = save("bd_project", "number", "SPLIT-P");
        var child = save("bd_project", "number", "SPLIT-C", "parent", parent);
        // The parent has two OUT budgets and one IN; the total control splits 1000 into 600 and
        // 400, the year control gives b1 200, and the child's TOTAL and year OUT budgets take 250
        // and 50 of b1.
        var b1 = save("pmas_projectbudget", "project", parent, "sourcetype", "OUT", "number", "SPLIT-1",
                "budgetitem", save("pmbs_budgetitem", "number", "SPLIT-I"));
        var b2 = save("pmas_projectbudget", "project", parent, "sourcetype", "OUT", "number", "SPLIT-2", "name", "Design");
        save("pmas_projectbudget", "project", parent, "sourcetype", "IN", "number", "SPLIT-3");
        var total = newObj("pmas_totalbudgetctrl", "tproject", parent, "tbudgettype", "OUT", "tbudgetamt", 1000);
        row(total, "tbudgetctrldetail", "budget", b1, "budgetamt", 600);
        row(total, "tbudgetctrldetail", "budget", b2, "budgetamt", 400);
        var year = newObj("pmas_ybudgetctrl", "yproject", parent, "ybudgettype", "OUT", "yyear", new Date(), "ybudgetamt", 300);
        row(year, "ybudgetctrldetail", "budget", b1, "budgetamt", 200);
        var childTotal = newObj("pmas_budget", "project", child, "sourcetype", "TOTAL", "isvalid", true, "totalamount", 250);
        row(childTotal, "treeentryentity", "parentprobudget", b1, "budgetamount", 250);
        var childOut = newObj("pmas_budget", "project", child, "sourcetype", "OUT", "isvalid", true, "year", new Date(),
                "totalamount", 50);
        row(childOut, "treeentryentity", "parentprobudget", b1, "budgetamount", 50);
        store(total, year, childTotal, childOut);
        var view = new FormView(AP);
        var model = view.getModel();
        model.setValue("parentpro", parent);

        // The list's filter matches two records, the parent's OUT budgets, and leaves out the IN
        // one.
        selectParentBudgetItem(view, plugin);
        var list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("pmas_projectbudget", list.getFormId());
        assertEquals("select_parent_budget_out", list.getCloseCallBack().getActionId());
        assertEquals(2, BusinessDataServiceHelper.load("pmas_projectbudget", "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0])).length);

        // Picking b1 in both calls ends with two rows, b1 once and b2, and one tip in all.
        selectParentBudgetCloseCallback(close(b1), view);
        selectParentBudgetCloseCallback(close(b1, b2), view);
        assertEquals(1, view.getTips().size());
        var out = model.getEntryEntity("budgetout");
        assertEquals(2, out.size());
        assertEquals("SPLIT-I", out.get(0).getDynamicObject("outitem").getString("number"));
        assertEquals("Design", out.get(1).getString("outitemname"));
        assertFalse(view.getEnable("outitemnumber", 1));
        // Per row: total control amount; that minus the child's TOTAL split (600 − 250 = 350);
        // year control amount; that minus the child's year OUT split (200 − 50 = 150). b2 has no
        // year control row and no split, so it reads 400, 400, 0, 0.
        int[][] amounts = {{600, 350, 200, 150}, {400, 400, 0, 0}};
        for (int i = 0; i < 2; i++) {
            assertAmount(amounts[i][0], out.get(i).get("outpbudsumamount"));
            assertAmount(amounts[i][1], out.get(i).get("outsplitsumamt"));
            assertAmount(amounts[i][2], out.get(i).get("pbudgetamount"));
            assertAmount(amounts[i][3], out.get(i).get("outsplityearamt"));
        }
        // Head amounts: 1000 − 250 = 750 from the total control, and 300 − 50 = 250 from the year
        // control.
        fullSplitAmountByParent(parent, model);
        assertAmount(750, model.getValue("splitamount"));
        assertAmount(250, model.getValue("splityearamount"));
    }

    private static ClosedCallBackEvent close(DynamicObject... budgets) {
        // One selected row per budget id, under the action id the list was opened with.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject budget : budgets) {
            rows.add(new ListSelectedRow(budget.getPkValue()));
        }
        return new ClosedCallBackEvent(null, "select_parent_budget_out", rows);
    }

    @Test
    void originalAmountSupervisionAndFundSources() {
        var project = save("bd_project", "number", "ORIAMT-P");
        // Two audited bills and one in status B; year amounts are a fifth of each, so 100, 80 and
        // 0 by integer division.
        Object[][] bills = {{"C", "2024-03-01", 500}, {"C", "2024-01-01", 400}, {"B", "2023-01-01", 1}};
        for (Object[] b : bills) {
            save("pmas_approval_amtmodify", "project", project, "billstatus", b[0], "auditdate", date((String) b[1]),
                    "projectbugamt", b[2], "proyearbudgetamt", (int) b[2] / 5);
        }
        var view = new FormView(AP);
        var model = view.getModel();
        setOriginalAmount(project, view);
        // 400 and 80 come from the audited bill with the earlier audit date, not from the later
        // 500 or from the B bill.
        assertAmount(400, model.getValue("projcetbugamt"));
        assertAmount(80, model.getValue("proyearbudgetamt"));
        assertFalse(view.getVisible("refresh_btn"));

        var perform = newObj("pmas_projectsupervision");
        // One row holds the id string of a saved property; the other holds 0, which matches no
        // record.
        row(perform, "supervisionentry", "keypropertyid", save("pmbs_superviseprop", "propdesc", "Signed").getPkValue().toString());
        row(perform, "supervisionentry", "keypropertyid", "0");
        model.createNewEntryRow("workentity");
        setSupervision(perform, view);
        var work = model.getEntryEntity("workentity");
        // The blank row plus two appended rows; the row with id 0 gets no property description.
        assertEquals(3, work.size());
        assertEquals("Signed", work.get(1).getString("keypropconfig"));
        assertNull(work.get(2).getString("keypropconfig"));

        var source = newObj("pmas_projfundsource");
        row(source, "fundentry", "amount", 100, "oriamount", 110, "currententryamt", 30, "oricurrententryamt", 33);
        row(source, "fundentry", "amount", 50, "oriamount", 55, "currententryamt", 20, "oricurrententryamt", 22);
        updateFundSourceEntry(source, view);
        var funds = model.getEntryEntity("fundsourceentry");
        assertEquals(2, funds.size());
        // The row amount comes from oricurrententryamt (33), not oriamount (110). The head total
        // sums amount (100 + 50), and the original year amount sums oricurrententryamt (33 + 22).
        assertAmount(33, funds.get(0).get("oriamount"));
        assertAmount(150, model.getValue("projcetbugamt"));
        assertAmount(55, model.getValue("oriproyearbudgetamt"));
        // With fund-source rows the amounts stay.
        setOriginalAmount(project, view);
        assertAmount(150, model.getValue("projcetbugamt"));
    }
}
