/*
 * Tests how BudgetBillHelper fills the treeentryentity tree of a pmas_outbudget form, and the
 * check made before a row is moved. The tree can come from a parent project's budget items and
 * controls, an earlier budget, chosen budget items, a template or an uploaded Excel file. Every
 * test gets a fresh view, model and grid through the instance fields. Results are compared through
 * tree, which flattens the rows with their parent links and lock marks into one string.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The budget tree of a budget form from a parent's budget items, budget controls, budget items, a template and an Excel file. */
class BudgetBillHelperTreeTest {
    private final FormView view = new FormView("pmas_outbudget");
    private final IDataModel model = view.getModel();
    /**
     * Read once; the size checks after each import rely on it showing the rows the helper adds or
     * replaces.
     */
    private final DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
    private final TreeEntryGrid grid = view.getControl("treeentryentity");
    private DynamicObject parent;
    private DynamicObject child;
    private DynamicObject build;
    private DynamicObject civil;

    /**
     * The records' ids as a selection under action id import.
     */
    private static ClosedCallBackEvent pick(DynamicObject... records) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (DynamicObject record : records) {
            selection.add(new ListSelectedRow(record.getPkValue()));
        }
        return new ClosedCallBackEvent(null, "import", selection);
    }

    /** Per row: its name, "<" the name of its parent row ("-" for a root), "!" when its amount is locked, and the column's value. */
    private String tree(String amountKey) {
        // A row's parent is the row whose id equals its pid, and no match gives -. The ! mark
        // comes from budgetamount's enabled flag at the row's index, and trailing zeros are
        // stripped, so 150.50 shows as 150.5.
        return rows.stream().map(r -> r.getString("budgetitemname") + "<" + rows.stream().filter(p -> p.getLong("id") == r.getLong("pid"))
                .map(p -> p.getString("budgetitemname")).findFirst().orElse("-") + (Boolean.FALSE.equals(view.getEnable("budgetamount", rows.indexOf(r))) ? "!" : "")
                + r.getBigDecimal(amountKey).stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }

    private static DynamicObject item(String number, String name, DynamicObject parent) {
        return save("pmbs_budgetitem", "number", number, "name", name, "parent", parent);
    }

    /** A parent project with budget items Build and Civil (under Build), its OUT controls of 2025 (300, 100), an OUT total control of it or its child; the child's form. */
    private void parentBudgets(boolean childTotal, int buildTotal, int civilTotal) {
        parent = save("bd_project", "number", "PAR");
        child = save("bd_project", "number", "CH", "parent", parent);
        build = save("pmas_projectbudget", "project", parent, "name", "Build", "sourcetype", "OUT");
        civil = save("pmas_projectbudget", "project", parent, "name", "Civil", "sourcetype", "OUT", "parent", build);
        DynamicObject ctrl = save("pmas_ybudgetctrl", "yproject", parent, "ybudgettype", "OUT", "yyear", date("2025-01-01"));
        row(ctrl, "ybudgetctrldetail", "budget", build, "project", parent, "budgettype", "OUT", "year", date("2025-01-01"), "budgetamt", 300);
        row(ctrl, "ybudgetctrldetail", "budget", civil, "project", parent, "budgettype", "OUT", "year", date("2025-01-01"), "budgetamt", 100);
        // childTotal puts the total control on the child, which the earlier-budget test needs for
        // its item totals.
        DynamicObject of = childTotal ? child : parent;
        DynamicObject total = save("pmas_totalbudgetctrl", "tproject", of, "tbudgettype", "OUT");
        row(total, "tbudgetctrldetail", "budget", build, "project", of, "budgetamt", buildTotal);
        row(total, "tbudgetctrldetail", "budget", civil, "project", of, "budgetamt", civilTotal);
        SaveServiceHelper.save(new DynamicObject[]{ctrl, total});
        // The form's project is the child, so parent amounts are reached through its parent
        // project.
        TestData.set(model.getDataEntity(), "project", child, "year", date("2025-01-01"), "sourcetype", "OUT");
    }

    @Test
    void parentBudgetItemsAreImportedLinkedWithTheirAmounts() {
        parentBudgets(false, 500, 200);
        // An IN budget of the parent, which the offered list must leave out.
        save("pmas_projectbudget", "project", parent, "name", "Income", "sourcetype", "IN");
        BudgetBillHelper.importParentBudgetItem(parent, view, null);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("importparentbudgetitem", list.getCloseCallBack().getActionId());
        // No rows yet, so the budget numbers already on the form pass as an empty list.
        assertEquals(List.of(), list.getCustomParam("budgetnums"));
        DynamicObject[] offered = BusinessDataServiceHelper.load(list.getFormId(), "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(List.of(build.getPkValue(), civil.getPkValue()), Stream.of(offered).map(DynamicObject::getPkValue).collect(Collectors.toList()));

        assertEquals(false, BudgetBillHelper.isImportParentBudget(model));
        BudgetBillHelper.importParentBudget(pick(build, civil), view, model);
        // Build is a root, locked because it has a child row. Its amounts are the year control's
        // 300 and 100, and with no other child's split the splittable amounts equal them.
        assertEquals("Build<-!300 Civil<Build100", tree("parentbugamt"));
        assertEquals("Build<-!300 Civil<Build100", tree("splitsumamt"));
        assertEquals(civil.getPkValue(), rows.get(1).getDynamicObject("parentprobudget").getPkValue());
        assertEquals(false, view.getEnable("totalamount", -1));
        assertEquals(true, BudgetBillHelper.isImportParentBudget(model));

        // Another child's valid OUT budget of the year splits 50 off Build.
        DynamicObject other = save("pmas_outbudget", "project", save("bd_project", "parent", parent), "year", date("2025-01-01"),
                "isvalid", "1", "sourcetype", "OUT");
        row(other, "treeentryentity", "parentprobudget", build, "budgetamount", 50);
        SaveServiceHelper.save(new DynamicObject[]{other});
        // Recomputes the splittable amounts after the other child's budget: Build 300 − 50 = 250,
        // Civil unchanged.
        BudgetBillHelper.setParentBudgetAmount(child, model);
        assertEquals("Build<-!250 Civil<Build100", tree("splitsumamt"));
        model.setValue("sourcetype", "TOTAL");
        // With TOTAL the amount comes from the total control, 500 for Build, instead of from the
        // year control.
        assertEquals(500, BudgetBillHelper.getBudgetAmountByCtrl(build.getPkValue(), parent.getPkValue(), model).intValue());
    }

    @Test
    void anEarlierBudgetRebuildsTheTreeFromTheControlsOrIsCopiedAndTheFooterSumsRoots() {
        parentBudgets(true, 400, 150);
        DynamicObject earlier = TestData.set(BusinessDataServiceHelper.newDynamicObject("pmas_outbudget"), "project", child,
                "year", date("2025-01-01"), "totalamount", 160);
        row(earlier, "treeentryentity", "projectbudgetitem", build, "parentprobudget", build, "parentbugamt", 300, "budgetamount", 100);
        row(earlier, "treeentryentity", "projectbudgetitem", civil, "parentprobudget", civil, "parentbugamt", 100, "budgetamount", 60);
        SaveServiceHelper.save(new DynamicObject[]{earlier});
        // A currency with a sign and two decimals, which the footer text uses.
        model.setValue("currency", save("bd_currency", "sign", "¥", "amtprecision", 2));
        BudgetBillHelper.setBudgetEntryByPreStage(earlier, view, grid);
        // presamount takes the earlier budget's total of 160.
        assertEquals(160, ((java.math.BigDecimal) model.getValue("presamount")).intValue());
        // Item totals come from the child's total control (400 and 150), current amounts are
        // copied from the earlier rows, and parent amounts come from the year control.
        assertEquals("Build<-400 Civil<Build150", tree("itemtotalamount"));
        assertEquals("Build<-100 Civil<Build60", tree("budgetamount"));
        assertEquals("Build<-300 Civil<Build100", tree("parentbugamt"));
        assertEquals("Build<-300 Civil<Build100", tree("splitsumamt"));
        // Footer totals count roots only: 400, not 400 + 150, and 100, not 100 + 60.
        assertEquals(List.of("¥400.00", "¥100.00", "¥100.00"), Stream.of("itemtotalamount", "budgetamount", "siamount")
                .map(grid.getFloatButtomData()::get).collect(Collectors.toList()));

        // A project without budget controls, and an earlier budget of another year: its rows are copied with no amounts.
        DynamicObject plain = save("bd_project", "number", "PL");
        DynamicObject old = TestData.set(BusinessDataServiceHelper.newDynamicObject("pmas_outbudget"), "project", plain,
                "year", date("2024-01-01"), "totalamount", 70);
        row(old, "treeentryentity", "budgetitemname", "Build", "budgetamount", 70);
        SaveServiceHelper.save(new DynamicObject[]{old});
        FormView next = new FormView("pmas_outbudget");
        TestData.set(next.getModel().getDataEntity(), "project", plain, "year", date("2025-01-01"), "sourcetype", "OUT");
        BudgetBillHelper.setBudgetEntryByPreStage(old, next, next.getControl("treeentryentity"));
        DynamicObject copied = next.getModel().getEntryRowEntity("treeentryentity", 0);
        // Rows of another year keep their names but get amount 0 and are marked ispres, and
        // presamount is 0 rather than the old 70.
        assertEquals("Build 0 true 0", copied.getString("budgetitemname") + " " + copied.getBigDecimal("budgetamount").intValue()
                + " " + copied.getBoolean("ispres") + " " + ((java.math.BigDecimal) next.getModel().getValue("presamount")).intValue());

        // pmas_budget yields the empty string, hence the trailing comma.
        assertEquals("IN,TOTAL,", Stream.of("pmas_inbudget", "pmas_totalbudget", "pmas_budget")
                .map(f -> BudgetBillHelper.getBudgetSourceType(new FormView(f))).collect(Collectors.joining(",")));
        model.setValue("type", "ADJUST");
        // ADJUST and NEW give different tip texts.
        assertEquals("上个版本", BudgetBillHelper.getIsPrevOrIsPrevTip(model));
        model.setValue("type", "NEW");
        assertEquals("上个阶段", BudgetBillHelper.getIsPrevOrIsPrevTip(model));
    }

    @Test
    void chosenBudgetItemsBecomeRootsOrGoUnderEachSelectedRow() {
        DynamicObject build = item("ITEM-A", "Build", null);
        DynamicObject civil = item("ITEM-B", "Civil", build);
        // Picked out of tree order; rows follow each item's parent item, so Found sits under Civil
        // and Civil under Build, and with no row selected the roots stay roots.
        BudgetBillHelper.importBudgetItemCloseCallBack(pick(item("ITEM-C", "Found", civil), item("ITEM-D", "Design", null), build, civil), view, grid);
        // Rows with children are locked, leaves stay editable, and new rows start at 0.
        assertEquals("Design<-0 Build<-!0 Civil<Build!0 Found<Civil0", tree("budgetamount"));
        assertEquals("ITEM-B", rows.get(2).getDynamicObject("budgetitem").getString("number"));
        // The item number is copied into budgetitemnum as well as linked.
        assertEquals("ITEM-B", rows.get(2).getString("budgetitemnum"));
        assertEquals(false, view.getEnable("totalamount", -1));

        // With rows selected, the new item goes under each selected row. One Extra lands right
        // after Design, and another after Build's subtree. Design becomes locked once it has a
        // child.
        grid.selectRows(new int[]{1, 0});
        BudgetBillHelper.importBudgetItemCloseCallBack(pick(item("ITEM-E", "Extra", null)), view, grid);
        assertEquals("Design<-!0 Extra<Design0 Build<-!0 Civil<Build!0 Found<Civil0 Extra<Build0", tree("budgetamount"));
        // Expanded rows equal the selection as given.
        assertEquals(List.of(1, 0), grid.getExpandedRows());
    }

    @Test
    void templateRowsReplaceTheTreeAndResetTheTotal() {
        DynamicObject tpl = save("pmbs_budgettpl", "number", "TPL1");
        DynamicObject land = row(tpl, "treeentryentity", "itemname", "Land", "itemdesc", "site");
        // Saved first so that Land has an id for Survey's pid to point to.
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        row(tpl, "treeentryentity", "pid", land.getPkValue(), "itemname", "Survey");
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        model.createNewEntryRow("treeentryentity");
        model.setValue("totalamount", 999);
        // The template replaces the blank row and resets the total from 999 to 0.
        BudgetBillHelper.importFromTplCloseCallBack(pick(tpl), view);
        assertEquals("Land<-!0 Survey<Land0", tree("budgetamount"));
        // itemdesc becomes the row's descriptionentry.
        assertEquals("site", rows.get(0).getString("descriptionentry"));
        assertEquals(0, model.getDataEntity().getBigDecimal("totalamount").signum());
        assertEquals(false, view.getEnable("totalamount", -1));
    }

    /**
     * One sheet row per array; numbers become numeric cells and every other value is cast to
     * String. The workbook is uploaded through FileService, and the upload's result becomes the
     * close event's return data under action import.
     */
    private static ClosedCallBackEvent upload(Object[]... lines) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < lines.length; i++) {
                Row line = sheet.createRow(i);
                for (int j = 0; j < lines[i].length; j++) {
                    if (lines[i][j] instanceof Number) {
                        line.createCell(j).setCellValue(((Number) lines[i][j]).doubleValue());
                    } else {
                        line.createCell(j).setCellValue((String) lines[i][j]);
                    }
                }
            }
            book.write(out);
            return new ClosedCallBackEvent(null, "import", FileService.upload("budget.xlsx", out.toByteArray()));
        }
    }

    @Test
    void excelRowsBecomeTheTreeWithParentSumsUnlessTheHeaderDiffers() throws IOException {
        item("EXCEL-STD", "Standard", null);
        // Columns are item number, name, parent name, amount, budget item number and description,
        // as the row checks below show.
        String[] header = BudgetBillHelper.getHeader();
        // Found comes before its parent Civil, so rows are placed by parent name, not by file
        // order.
        BudgetBillHelper.importExcelCloseCallBack(upload(header, new Object[]{"0111", "Found", "Civil", 70},
                new Object[]{"01", "Build", "", "", "EXCEL-STD", "main"}, new Object[]{"011", "Civil", "Build"},
                new Object[]{"0112", "Walls", "Civil", 30}, new Object[]{"012", "Steel", "Build", 50.5}, new Object[]{"02", "Design", "", 30}), view);
        // Parent amounts are sums of their children: Civil 70 + 30 = 100 and Build 100 + 50.5 =
        // 150.5. The head total adds the roots, 150.5 + 30 = 180.5.
        assertEquals("Build<-!150.5 Civil<Build!100 Found<Civil70 Walls<Civil30 Steel<Build50.5 Design<-30", tree("budgetamount"));
        assertEquals("01", rows.get(0).getString("budgetitemnum"));
        assertEquals("EXCEL-STD", rows.get(0).getDynamicObject("budgetitem").getString("number"));
        assertEquals("main", rows.get(0).getString("descriptionentry"));
        assertEquals("180.5", model.getDataEntity().getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
        assertEquals(false, view.getEnable("totalamount", -1));

        // With the first two header columns swapped, the helper shows the format tip and leaves
        // the six rows as they were.
        BudgetBillHelper.importExcelCloseCallBack(upload(new Object[]{header[1], header[0], header[2], header[3], header[4], header[5]},
                new Object[]{"03", "Other", "", 5}), view);
        assertEquals(List.of("请检查导入的Excel文件，确保其格式与模板一致。"), view.getTips());
        assertEquals(6, rows.size());
    }

    @Test
    void aRowMovesUnderItsBrotherUnlessNotOneRowIsSelectedOrItIsTotalOrTheBrotherIsUsed() {
        DynamicObject used = save("pmas_projectbudget", "name", "BROTHER-A");
        // A performentry row is what makes this budget count as used.
        row(used, "performentry");
        SaveServiceHelper.save(new DynamicObject[]{used});
        // Three rows: one linked to the used budget, one to an unused budget, and one to none.
        for (DynamicObject budget : new DynamicObject[]{used, save("pmas_projectbudget", "name", "BROTHER-B"), null}) {
            model.setValue("projectbudgetitem", budget, model.createNewEntryRow("treeentryentity"));
        }
        String one = "请选择一行数据。";
        // No row selected and two rows selected both give the one-row message.
        assertEquals(one, BudgetBillHelper.checkParent(view, true));
        grid.selectRows(new int[]{0, 1});
        assertEquals(one, BudgetBillHelper.checkParent(view, false));
        String[] expected = {"", "该预算项已被使用，无法添加下级预算项。", ""};
        // With one row current, only the row linked to the used budget is refused, under either
        // flag.
        for (int i = 0; i < 3; i++) {
            grid.selectRows(new int[]{i});
            model.setEntryCurrentRowIndex("treeentryentity", i);
            assertEquals(expected[i], BudgetBillHelper.checkParent(view, true));
            assertEquals(expected[i], BudgetBillHelper.checkParent(view, false));
        }
        // A row marked istotal is refused only when the flag is true; with false the check passes.
        model.setValue("istotal", true, 2);
        assertEquals("第3行明细来自总体预算，不允许升级降级。", BudgetBillHelper.checkParent(view, true));
        assertEquals("", BudgetBillHelper.checkParent(view, false));
    }
}
