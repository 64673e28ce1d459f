/*
 * Supports project budget bills in two ways. Instance methods query stored budgets, investment
 * plans and project approvals to find an earlier stage or reference amounts. Static methods fill
 * and refresh the tree entry "treeentryentity" of an open budget form. The static methods keep no
 * state of their own and read and write the form model passed in, so "project", "year" and
 * "sourcetype" must be set before calling any method that branches on them. Import flows end in a
 * close-callback method here, which adds rows, rebuilds parent links and then re-enables the
 * amount columns.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * Instance methods only run queries and return values. The static methods change the model and
 * view passed in, and most of them work on the entry named "treeentryentity".
 */
public class BudgetBillHelper {
    private static final Log logger = LogFactory.getLog(BudgetBillHelper.class);
    /**
     * Custom parameter key under which the budget item list form receives the numbers of the items
     * already in the tree.
     */
    private final static String BUDEGETNUMS = "budgetnums";
    /**
     * Action id of the close callback registered when the parent budget list is opened; the form
     * plugin gets the selection back under this id.
     */
    private final static String IMPORTPARENTBUDGETITEM = "importparentbudgetitem";


    /**
     * Value of the model field "type" that switches the previous-source label from stage to
     * version.
     */
    private static final String ADJUST = "ADJUST";



    /**
     * Finds the stage of the nearest earlier budget. Among checked, valid "pmas_budget" bills of
     * the project with the given source type, it keeps those whose stage sequence number is below
     * that of budgetStage. It loads the one with the highest number in full and returns its
     * "budgetstage". Example: with checked bills at stage seqno 1 and 2 and budgetStage at seqno
     * 3, the stage of the seqno 2 bill comes back. Returns null when budgetStage or project is
     * null or when no bill qualifies.
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage, String budgetSourceType) {
        DynamicObject preBudgetStage = null;
        if (budgetStage == null) return null;
        if (project != null){
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype", "=", budgetSourceType);
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            QFilter seqNoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            // The descending sort with a limit of one row means only the nearest earlier stage is
            // read; the try block closes the DataSet.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pmas_budget",
                    "id", new QFilter[]{proFilter, typeFilter, statusFilter, seqNoFilter, validFilter},
                    "budgetstage.seqno desc", 1)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                if (iterator.hasNext()){
                    Row next = iterator.next();
                    // The query returns only the id, so the bill is loaded in full to reach its
                    // stage object.
                    DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(next.getLong("id"), "pmas_budget");
                    preBudgetStage = (DynamicObject) preBudget.get("budgetstage");
                }
            }
        }
        return preBudgetStage;
    }
    /**
     * Same search as the three-argument overload, but always for the OUT source type. Equal stage
     * numbers are broken by the later "year", so the newest yearly bill of the nearest earlier
     * stage wins.
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage) {
        DynamicObject preBudgetStage = null;
        if (budgetStage == null) return null;
        if (project != null){
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            QFilter seqNoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pmas_budget",
                    "id,year", new QFilter[]{proFilter, typeFilter, statusFilter, seqNoFilter, validFilter},
                    "budgetstage.seqno desc,year desc", 1)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                if (iterator.hasNext()){
                    Row next = iterator.next();
                    DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(next.getLong("id"), "pmas_budget");
                    preBudgetStage = (DynamicObject) preBudget.get("budgetstage");
                }
            }
        }
        return preBudgetStage;
    }

    /**
     * 获取项目立项信息
     */
    public DynamicObject getProApprovalInfo(Long projectId) {
        // Matches approvals by the "pro" field only, with no status filter, so an approval that is
        // not checked can be returned too.
        QFilter qFilter = new QFilter("pro", "=", projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
    }

    /**
     * 汇总项目有效预算单的总金额
     */
    public BigDecimal getAllAssertBudgetSumAmt(Long projectId,String budgetType){
        // Starts at zero, so a project with no valid bill of the given type yields 0.
        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("isvalid", "=", Boolean.TRUE);
        qFilter.and("sourcetype", "=", budgetType);
        // Adds up "totalamount" of every valid bill of the project and source type, whatever its
        // bill status.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pmas_budget",
                String.join(",", "totalamount"), new QFilter[]{qFilter},null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()){
                sumBudgetAmt = sumBudgetAmt.add(iterator.next().getBigDecimal("totalamount"));
            }
        }
        return sumBudgetAmt;
    }

    /**
     * 校验是否存在预算单据
     */
    public boolean checkIsExistBudgetBill(Long projectId,String budgetType){
        // Uses the same project, validity and source type filters as the sum above, also without a
        // status filter.
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("isvalid", "=", Boolean.TRUE);
        qFilter.and("sourcetype", "=", budgetType);
        return QueryServiceHelper.exists("pmas_budget", new QFilter[]{qFilter});
    }

    /**
     * 获取项目年度立项预算金额、全生命周期预算金额
     */
    public Map<String, BigDecimal> getProInvestBudgetAmt(Date budgetYear, Long projectId,String budgetType) {
        // The list starts with the project and may gain the id of its project proposal, because
        // investment plan adjustment entries are matched against either id.
        List<Long> projectIds = new ArrayList<>(10);
        projectIds.add(projectId);
        QFilter qFilter = new QFilter("pro", "=", projectId);
        qFilter.and("proproposal", "!=", 0L);
        DynamicObject proApprovalInfo = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "proproposal", new QFilter[]{qFilter});
        // Only an approval that has a proposal adds a second id; otherwise the adjustment lookup
        // matches the project alone.
        if (Objects.nonNull(proApprovalInfo) && Objects.nonNull(proApprovalInfo.getDynamicObject("proproposal"))) {
            Long proposalId = Long.parseLong(proApprovalInfo.getDynamicObject("proproposal").getPkValue().toString());
            projectIds.add(proposalId);
        }
        // Amounts come from the first of three sources that returns a bill: the latest audited
        // investment plan adjustment for the year, then the latest audited annual investment plan,
        // then the checked project approval. Both amounts start at zero, so a source without a
        // matching entry leaves 0.
        Map<String, BigDecimal> proInvestBudgetAmtMap = new HashMap<>(16);
        BigDecimal proInvestBudgetAmt = BigDecimal.ZERO; //初始化
        BigDecimal yearInvestBudgetAmt = BigDecimal.ZERO; //初始化
        // 1、从投资计划调整，获取调整后批复金额
        int organizationYear = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        // The year is the calendar year of budgetYear in the system default time zone, and it is
        // matched against YEAR(year) in both plan queries.
        qFilter = new QFilter("YEAR(year)", "=", organizationYear);
        qFilter.and("effectivestatus", "=", "1"); //调整后生效
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("investentry.projectno", "in", projectIds);
        qFilter.and("investentry.approvalcon", "=", "pass"); //审批结论为通过
        // Only the newest adjustment by audit date is read, and only adjustments that took effect
        // after approval.
        DynamicObject[] investBills = QueryDataServiceUtils.loadDyn("pmim_investplanadjustment",
                String.join(",", "investentry", "projectno", "probudappamtafadjust", "yearappamtafadjust"),
                new QFilter[]{qFilter}, " auditdate desc", 1);
        if (investBills.length > 0) {
            DynamicObject investBill = investBills[0];
            DynamicObjectCollection invEntry = investBill.getDynamicObjectCollection("investentry");
            if (invEntry.size() > 0) {
                // Takes the first entry whose project matches either id in projectIds and whose
                // approval conclusion passed the query filter.
                Optional<DynamicObject> first = invEntry.stream().filter(o -> Objects.nonNull(o.getDynamicObject("projectno"))).filter(o -> projectIds.contains(Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString()))).findFirst();
                if (first.isPresent()) {
                    DynamicObject investList = first.get();
                    proInvestBudgetAmt = investList.getBigDecimal("probudappamtafadjust");
                    yearInvestBudgetAmt = investList.getBigDecimal("yearappamtafadjust");
                }
            }
        }
        // The fallback depends on whether a bill was found, not on whether an entry matched. If an
        // adjustment exists but none of its entries matches, both amounts stay zero and the later
        // sources are skipped.
        if (investBills.length == 0) {
            //2、从年度投资计划获取批复金额
            qFilter = new QFilter("YEAR(year)", "=", organizationYear);
            qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            qFilter.and("inventry.projectno", "=", projectId);
            qFilter.and("inventry.inventry_approvalcon", "=", "pass"); //通过才取审批金额
            // Unlike the adjustment, the annual plan is matched on the project id alone, not on
            // the proposal.
            investBills = QueryDataServiceUtils.loadDyn("pmim_aunualinvestplan", String.join(",", "inventry", "projectno", "projcetbugappamt", "inventry_approveamt"),
                new QFilter[]{qFilter}, " auditdate desc", 1);
            if (investBills.length > 0) {
                DynamicObject investBill = investBills[0];
                DynamicObjectCollection invEntry = investBill.getDynamicObjectCollection("inventry");
                if (invEntry.size() > 0) {
                    Optional<DynamicObject> first = invEntry.stream().filter(o -> Objects.nonNull(o.getDynamicObject("projectno"))).filter(o -> Long.parseLong(o.getDynamicObject("projectno").getPkValue().toString()) == projectId.longValue()).findFirst();
                    if (first.isPresent()) {
                        DynamicObject investList = first.get();
                        proInvestBudgetAmt = investList.getBigDecimal("projcetbugappamt");
                        yearInvestBudgetAmt = investList.getBigDecimal("inventry_approveamt");
                    }
                }
            }
        }

        //投资计划中未取到时，从项目立项取值
        if (investBills.length == 0){
            // Reached only when neither plan query returned a bill. The total comes from the
            // checked approval, and the year amount comes from ProjectInitiationHelper for
            // budgetYear and the approval's project.
            qFilter = new QFilter("pro", "=", projectId);
            qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            proApprovalInfo = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", String.join(",","proyearbudgetamt","projcetbugamt","pro","projectapplydate","createtime"), new QFilter[]{qFilter});
            if (Objects.nonNull(proApprovalInfo)){
                proInvestBudgetAmt = proApprovalInfo.getBigDecimal("projcetbugamt");
                yearInvestBudgetAmt = new ProjectInitiationHelper().obtainLastApprovalAmt(budgetYear, proApprovalInfo.getDynamicObject("pro"));
                // 年度立项金额为0时，取预算申请的年度金额
                if (yearInvestBudgetAmt != null && yearInvestBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // A null year amount stays null. Only a value equal to zero by compareTo falls
                    // back to the budget application, so 0.00 counts as zero regardless of scale.
                    yearInvestBudgetAmt = getBudgetAppAmt(projectId, budgetYear);
                }
            }
        }
        // Applied on every path, so the total found by any source is finally passed through
        // getLastApprovalAmt for the year and project.
        proInvestBudgetAmt = new ProjectInitiationHelper().getLastApprovalAmt(budgetYear, projectId, proInvestBudgetAmt);
        // Callers read the two amounts under these keys.
        proInvestBudgetAmtMap.put("proBudgetAppAmt", proInvestBudgetAmt);
        proInvestBudgetAmtMap.put("yearBudgetAppAmt", yearInvestBudgetAmt);
        return proInvestBudgetAmtMap;
    }

    /**
     * 取预算申请表的年度金额
     */
    public BigDecimal getBudgetAppAmt(Long projectId, Date year){
        // Reads only valid "pmas_outbudget" bills of the same calendar year. With "version desc"
        // the highest version comes first, so versions 1 and 3 give the amount of version 3.
        // Returns zero when no bill exists.
        QFilter proFilter = new QFilter("project", "=", projectId);
        QFilter isValidFilter = new QFilter("isvalid", "=", true);
        int organizationYear = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        QFilter dateFilter = new QFilter("YEAR(year)", "=", organizationYear);
        DynamicObject[] budget = BusinessDataServiceHelper.load("pmas_outbudget", "totalyearamt",
                new QFilter[]{proFilter, dateFilter, isValidFilter}, "version desc");
        if (budget.length>0){
            return budget[0].getBigDecimal("totalyearamt");
        }
        return BigDecimal.ZERO;
    }


    /**
     * Copies parent-project links from previous entries onto the current tree. A current row whose
     * "projectbudgetitem" equals the "parentprobudget" of a previous row takes that row's parent
     * budget and parent amount. It also takes the split amount available in the parent project for
     * that budget. Does nothing when there are no previous rows or when none of them carries a
     * parent budget.
     */
    public static void fillParentBudgetByEntries(DynamicObjectCollection preEntries, DynamicObjectCollection thisEnries , IDataModel model){
        if (preEntries == null || preEntries.isEmpty()) return;
        // Requires "project" on the model; its "parent" is the project whose split amounts are
        // looked up.
        DynamicObject project = (DynamicObject) model.getValue("project");
        Date year = (Date) model.getValue("year");
        DynamicObject parentProject = project.getDynamicObject("parent");
        String sourceType = (String) model.getValue("sourcetype");
        Map<Long , BigDecimal> canSplitAmtMap;
        // TOTAL bills use the parent project's overall split amounts, and any other source type
        // uses those of the bill's year. "sourcetype" must be set, since equalsIgnoreCase is
        // called on it.
        if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())){
            canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(parentProject);
        }else {
            canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(parentProject,year);
        }
        // Keyed by the parent budget's primary key. Two previous rows with the same parent budget
        // make Collectors.toMap throw IllegalStateException.
        Map<Object, DynamicObject> budgetMap = preEntries.stream().filter(k->k.getDynamicObject("parentprobudget") != null).collect(Collectors.toMap(k -> k.getDynamicObject("parentprobudget").getPkValue(), v -> v));
        if (budgetMap.isEmpty()) return;
        DynamicObject oldBudgetEntry;
        for (DynamicObject tree : thisEnries) {
            if (tree.getDynamicObject("projectbudgetitem")!= null && budgetMap.containsKey(tree.getDynamicObject("projectbudgetitem").getPkValue())) {
                    oldBudgetEntry = budgetMap.get(tree.getDynamicObject("projectbudgetitem").getPkValue());
                    if (oldBudgetEntry != null) {
                        tree.set("parentprobudget", oldBudgetEntry.get("parentprobudget"));
                        tree.set("parentbugamt", oldBudgetEntry.get("parentbugamt"));
                        // A parent budget id that is missing from the split map gives zero.
                        tree.set("splitsumamt", canSplitAmtMap.getOrDefault(oldBudgetEntry.getDynamicObject("parentprobudget").getLong("id"),BigDecimal.ZERO));
                    }
                }
            }
    }


    /**
     * 根据预算项和项目ID获取预算控制明细金额，区分总体预算与年度预算
     */
    public static BigDecimal getBudgetAmountByCtrl(Object budgetId, Object projectId, IDataModel model){
        // Returns the control-detail budget amount of a budget item in a project, or zero when no
        // detail row is found.
        String sourceType = (String) model.getValue("sourcetype");
        // TOTAL reads the overall control detail by budget and project only; no year is involved.
        if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())){
            QFilter qFilter = new QFilter("budget", "=", budgetId);
            qFilter.and("project", "=", projectId);
            DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{qFilter});
            if (tBudgetCtrlDetail != null) {
                return tBudgetCtrlDetail.getBigDecimal("budgetamt");
            }
        }else {
            Date year = (Date) model.getValue("year");
            LocalDate localDate = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // Any source type other than IN is looked up as OUT in the yearly control detail,
            // which is also filtered by the calendar year of the model's "year".
            sourceType = StringUtils.equals("IN",sourceType) ? "IN" : "OUT";
            QFilter filter = new QFilter("project", "=", projectId)
                    .and("budgettype", "=", sourceType)
                    .and("budget", "=", budgetId)
                    .and("YEAR(year)", "=", localDate.getYear());
            DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
            if(yBudgetCtrlDetail != null){
                return yBudgetCtrlDetail.getBigDecimal("budgetamt");
            }
        }
        return BigDecimal.ZERO;
    }



    /**
     * 导入父项目预算
     */
    public static void importParentBudget(ClosedCallBackEvent e, IFormView view, IDataModel model) {
        // Return data is the list selection, and null leaves the tree untouched. When no row yet
        // carries a parent budget, the whole tree is cleared first. So the first import replaces
        // the existing rows, and later imports append to the parent-budget rows already there.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (listSelectedRowCollection == null){
            return;
        }
        //判断是否存在导入标识
        if(!isImportParentBudget(model)){
            //清除所有的树形分录的数据
            model.deleteEntryData("treeentryentity");
        }
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // Loads the selected rows with the "pmas_projectbudget" entity type, in the order the
        // helper returns them.
        DynamicObject[] projectBudgets = QueryDataServiceUtils.loadDyn(primaryKeyValues, EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
        DynamicObjectCollection treeEntries = model.getEntryEntity("treeentryentity");
        // Both the project and its parent must be set; the parent supplies the control amounts and
        // split amounts.
        DynamicObject parentProject = ((DynamicObject) model.getValue("project")).getDynamicObject("parent");
        Date year = (Date) model.getValue("year");
        String sourceType = (String) model.getValue("sourcetype");
        ORM orm = ORM.create();
        // parentMap maps each new entry id to its budget's parent budget id, and budgetMap maps
        // each budget id to its new entry id. Together they turn budget parent links into entry
        // parent links once all rows exist.
        Map<Object, Object> parentMap = new HashMap<>(10);
        Map<Object, Object> budgetMap = new HashMap<>(10);
        Map<Long, BigDecimal> canSplitAmtMap;
        if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())){
            canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(parentProject);
        }else {
            canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(parentProject,year);
        }
        for (DynamicObject projectBudget : projectBudgets) {
            DynamicObject treeEntry = new DynamicObject(treeEntries.getDynamicObjectType());
            // Ids are generated up front so that child rows can point to their parent rows before
            // anything is saved.
            long entryId = orm.genLongId(treeEntries.getDynamicObjectType());
            treeEntry.set("id", entryId);
            if (projectBudget.get("parent") != null) {
                parentMap.put(entryId, projectBudget.getLong("parent"));
            }
            budgetMap.put(projectBudget.getPkValue(), entryId);
            treeEntry.set("budgetitem", projectBudget.get("budgetitem"));
            treeEntry.set("budgetitemname", projectBudget.get("name"));
            treeEntry.set("budgetitemnum", projectBudget.get("number"));
            treeEntry.set("projectbudgetitem", projectBudget);
            // The parent amount is the parent project's control amount for this budget item,
            // queried once per row.
            treeEntry.set("parentbugamt", getBudgetAmountByCtrl(projectBudget.getPkValue(),parentProject.getPkValue(),model));
            treeEntry.set("splitsumamt", canSplitAmtMap.getOrDefault(projectBudget.getLong("id"),BigDecimal.ZERO));
            // Setting "parentprobudget" is what isImportParentBudget later looks for, so the next
            // import appends instead of clearing.
            treeEntry.set("parentprobudget",projectBudget);
            treeEntries.add(treeEntry);
        }
        // 构建父子关系
        for (DynamicObject entry : treeEntries) {
            if (entry.getLong("pid") == 0) {
                entry.set("pid", budgetMap.get(parentMap.get(entry.getPkValue())));
            }
        }
        // The entries were changed directly, so the cache and view are refreshed before the
        // column-enabling helpers read them.
        model.updateEntryCache(treeEntries);
        view.updateView();
        //设置可录入
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", view);

        //总预算如果存在明细，则需要禁止录总预算
        BudgetEntryOperateHelper.setTotalAmountEnable(view, "treeentryentity", "totalamount");

    }

    /**
     * 选择父项目的预算项
     */
    public static void importParentBudgetItem(DynamicObject parentProject, IFormView view, IFormPlugin formPlugin) {
        // Opens a multi-select list of project budget items; the selection comes back through the
        // close callback registered below.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmas_projectbudget", true, 3,true);
        DynamicObjectCollection treeEntries = view.getModel().getEntryEntity("treeentryentity");
        // Collects the numbers already in the tree and hands them to the list form as a custom
        // parameter.
        List<String> numberSet = treeEntries.stream().map(o -> o.getString("budgetitemnum")).collect(Collectors.toList());
        showParameter.setCustomParam(BUDEGETNUMS,numberSet);
        // Only budgets of the parent project whose source type is not IN are offered.
        QFilter proQFilter = new QFilter("project", "=", parentProject.getPkValue());
        proQFilter.and(new QFilter("sourcetype", "!=", "IN"));
        showParameter.getListFilterParameter().getQFilters()
                .add(proQFilter);
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, IMPORTPARENTBUDGETITEM);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }



    /**
     * 将上个版本的拆分金额分录填充至tree中
     */
    public static void fillCurBudgetEntry(Long projectId, DynamicObjectCollection lastEntries, boolean isAdjust, IFormView view) {
        // Rebuilds the tree from the project's budget control details, then overlays the values of
        // the previous version when there is one.
        DynamicObjectCollection curDetails = view.getModel().getEntryEntity("treeentryentity");
        // Any form other than the inward budget form is treated as OUT.
        String sourceType = StringUtils.equals("pmas_inbudget", view.getFormShowParameter().getFormId()) ? "IN" : "OUT";
        ProBudgetControlHelper.dealCtrlDetailToTree(curDetails, projectId, sourceType);
        //同步上个版本的分录数据
        if (lastEntries != null && !lastEntries.isEmpty()) {
            ProBudgetControlHelper.synCtrlDetailToBill(curDetails, lastEntries, isAdjust);
        }
        // Sorting by "seq" puts the merged rows back in row order before parent links are copied
        // and the cache is updated.
        if (!curDetails.isEmpty())
            curDetails.sort(Comparator.comparing(o -> o.getInt("seq")));
        // Returns at once when lastEntries is null or empty, so a first version gets no parent
        // links.
        fillParentBudgetByEntries(lastEntries,curDetails,view.getModel());
        view.getModel().updateEntryCache(curDetails);
        TreeEntryGrid treeEntryGrid = view.getControl("treeentryentity");
        // Expands the whole tree so that the rebuilt child rows are visible.
        treeEntryGrid.setCollapse(false);
        view.updateView("treeentryentity");
    }

    /**
     * Finishes the budget item import. The chosen items become a tree that is either added as new
     * root rows or inserted under each grid row that is currently selected.
     */
    public static void importBudgetItemCloseCallBack(ClosedCallBackEvent e, IFormView view, TreeEntryGrid treeEntryGrid){
        //记录选中行的主键
        int[] selectRows = treeEntryGrid.getSelectRows();
        ArrayList<Object> selectRowIds = new ArrayList<>(16);
        for (int index : selectRows) {
            selectRowIds.add(view.getModel().getEntryRowEntity("treeentryentity", index).getPkValue());
        }
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // Null return data ends the method without changing the tree.
        if (listSelectedRowCollection == null)
            return;
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);
        if (selectRows.length == 0){
            //当前界面一条都没选，导入子根节点
            List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
            if (allRootNode != null){
                for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
                    BudgetEntryOperateHelper.fillRootNode(view, "treeentryentity", "budgetitem", "budgetitemname", "budgetitemnum","descriptionentry",rootNode);
                }
            }
        }else {
            for (Object rowId : selectRowIds) {
                // The index is looked up again for each target so that earlier insertions are
                // taken into account. A row that is no longer found gives -1 and is skipped.
                int row = BudgetEntryOperateHelper.findRowIndexById(rowId, view.getModel().getEntryEntity("treeentryentity"));
                if (row != -1) {
                    BudgetEntryOperateHelper.insertBudgetItemTree(view, "treeentryentity", "budgetitem", "budgetitemname", "budgetitemnum","descriptionentry", budgetItemTree, row);
                    treeEntryGrid.expand(row);
                }
            }
        }
        //设置可录入
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", view);
        BudgetEntryOperateHelper.setTotalAmountEnable(view, "treeentryentity", "totalamount");
    }

    public static void importFromTplCloseCallBack(ClosedCallBackEvent e, IFormView view) {
        ListSelectedRowCollection tplRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // An empty or null selection changes nothing; otherwise only the first selected template
        // is used.
        if (tplRowCollection == null || tplRowCollection.size() == 0) {
        } else {
            Object tplId = tplRowCollection.get(0).getPrimaryKeyValue();
            DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmbs_budgettpl");
            BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, "treeentryentity", view, "budgetitemname", "budgetitemnum", "descriptionentry", "budgetitem");
            //设置可录入
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", view);
            //导入模板后，如果存在明细需要总预算一直存在无法同步金额，需要清空总预算，让界面显示为0，避免误解
            BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, view, "totalamount");
            BudgetEntryOperateHelper.setTotalAmountEnable(view, "treeentryentity", "totalamount");
        }
    }

    public static void importExcelCloseCallBack(ClosedCallBackEvent e, IFormView view) {
        // Return data is the uploaded file's url; null or a blank string ends the method.
        String url = (String) e.getReturnData();
        if (url == null || "".equals(url.trim())) {
        } else {
            List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
            // The Excel header row is checked against getHeader(). If it fails, only a tip is
            // shown and the tree is unchanged.
            boolean flag = BudgetEntryOperateHelper.checkTitle(title, getHeader());
            if (flag) {
                Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, view,"budget");
                // A null tree from the Excel parser means nothing is filled and no amounts are
                // recomputed.
                if (tree != null) {
                    BudgetEntryOperateHelper.fillEntryData(view, "treeentryentity", "budgetitemname", tree,"budget");
                    //设置可录入
                    BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", view);
                    //由于采用接口填充数据，不会触发二开的公式，界面上的父级单位金额还是原金额。后端对父级金额汇总更新一下
                    BudgetEntryOperateHelper.sumParentAmtUpdateByLeaf(view, "treeentryentity", "budgetamount");
                    //更新明细后，重新计算总预算并填入
                    BigDecimal totalAmount = BudgetEntryOperateHelper.calculateTotalAmt(view, "treeentryentity", "budgetamount");
                    BudgetEntryOperateHelper.setTotalAmount(totalAmount, view, "totalamount");
                    //Excel导入后也设置按公式计算（明细金额）过总预算的情况，不让录入总预算
                    BudgetEntryOperateHelper.setTotalAmountEnable(view, "treeentryentity", "totalamount");
                }
            } else {
                // 给出提示，请检查导入的excel文件，确保其格式与模板一致。
                view.showTipNotification(ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。", "BudgetBillHelper_0", "pmgt-pmas-business", new Object[0]));
            }
        }
    }

    /**
     * 设置父项预算金额
     */
    public static void setParentBudgetAmount(DynamicObject project, IDataModel model ){
        // Only a project with a parent has split amounts; otherwise nothing changes.
        DynamicObject parentProject = project.getDynamicObject("parent");
        if (parentProject != null) {
            Date year = (Date) model.getValue("year");
            String sourceType = (String) model.getValue("sourcetype");
            Map<Long, BigDecimal> canSplitAmtMap;
            if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())) {
                canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(parentProject);
            } else {
                canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(parentProject, year);
            }
            DynamicObjectCollection treeEntries = model.getEntryEntity("treeentryentity");
            // rowIndex advances for every row, including skipped ones, so it always equals the
            // row's position in the entry when passed to setValue.
            int rowIndex = 0;
            for (DynamicObject treeEntry : treeEntries) {
                DynamicObject projectBudget = treeEntry.getDynamicObject("projectbudgetitem");
                // 只有子项的预算项才需要处理
                if (projectBudget != null && treeEntry.get("parentprobudget") != null){
                    // Rows without a parent budget are left alone. Unlike
                    // fillParentBudgetByEntries, this goes through model.setValue with the row
                    // index instead of setting the entry object directly.
                    model.setValue("splitsumamt", canSplitAmtMap.getOrDefault(projectBudget.getLong("id"),BigDecimal.ZERO),rowIndex);
                }
                rowIndex++;
            }

        }

    }

    /**
     * Returns the nearest row above currentNode that has the same "pid", or null. "seq" is
     * one-based, so the scan starts at index seq-2, the row just above; for seq 5 it checks
     * indexes 3, 2, 1 and 0. Relies on the collection order matching "seq".
     */
    public static DynamicObject getBrother(DynamicObject currentNode, DynamicObjectCollection collection) {
        DynamicObject brother = null;
        for (int i = currentNode.getInt("seq") - 2; i >= 0; i--) {
            if (StringUtils.equals(currentNode.getString("pid"), collection.get(i).getString("pid"))) {
                brother = collection.get(i);
                break;
            }
        }
        return brother;
    }

    /**
     * Checks whether the single selected row may be placed under its nearest earlier sibling.
     * Returns an empty string when allowed, otherwise the error text.
     */
    public static String checkParent(IFormView formView, boolean isNew) {
        String errorTip = "";
        TreeEntryGrid treeEntryGrid = formView.getControl("treeentryentity");
        int[] index = treeEntryGrid.getSelectRows();
        // Zero or several selected rows give the select-one-row message.
        if (index.length != 1) {
            errorTip = ResManager.loadKDString("请选择一行数据。", "BudgetBillHelper_1", "pmgt-pmas-business", new Object[0]);
            return errorTip;
        }
        // The model's current row index is used, and the error message shows it plus one as a
        // one-based row number.
        int selectIndex = formView.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectRow = formView.getModel().getEntryRowEntity("treeentryentity", selectIndex);
        if (isNew) {
            // When isNew is true, a row flagged "istotal" may not change level.
            boolean isTotal = selectRow.getBoolean("istotal");
            if (isTotal) {
                errorTip = String.format(ResManager.loadKDString("第%1$s行明细来自总体预算，不允许升级降级。", "BudgetBillHelper_2", "pmgt-pmas-business", new Object[0]), selectIndex + 1);
                return errorTip;
            }
        }
        //取前面最近的同级节点作为新的父节点
        DynamicObject brother = getBrother(selectRow, formView.getModel().getEntryEntity("treeentryentity"));
        String parentId = (brother != null) ? brother.getString("id") : "0";
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("treeentryentity");
        // Finds the row that would become the parent. If none matches, no usage check runs and the
        // empty string is returned.
        Optional<DynamicObject> findFirst = entryEntity.stream().filter(entity -> entity.getPkValue().toString().equals(parentId)).findFirst();
        if (findFirst.isPresent()) {
            DynamicObject parent = findFirst.get();
            DynamicObject budgetItem = parent.getDynamicObject("projectbudgetitem");
            if (isNew) {
                // When isNew is true, ProBudgetControlHelper decides whether the parent's budget
                // item is already used.
                boolean isUsage = ProBudgetControlHelper.checkBudgetItemIsUsage(budgetItem);
                if (isUsage) {
                    errorTip = ResManager.loadKDString("该预算项已被使用，无法添加下级预算项。", "BudgetBillHelper_3", "pmgt-pmas-business", new Object[0]);
                }
            } else {
                //判断预算项是否已有执行记录
                if (budgetItem != null) {
                    // Otherwise the budget item is reloaded as "pmas_projectbudgetperform", and
                    // any row in its "performentry" counts as usage. A parent row without a budget
                    // item passes.
                    budgetItem = BusinessDataServiceHelper.loadSingle(Long.valueOf(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                    DynamicObjectCollection performEntry = budgetItem.getDynamicObjectCollection("performentry");
                    if (performEntry != null && performEntry.size() > 0) {
                        errorTip = ResManager.loadKDString("该预算项已被使用，无法添加下级预算项。", "BudgetBillHelper_3", "pmgt-pmas-business", new Object[0]);
                    }
                }
            }
        }
        return errorTip;
    }


    public static String getIsPrevOrIsPrevTip(IDataModel model) {
        // The label defaults to previous stage. The model's "type" must be set, because toString
        // is called on it.
        String tip = ResManager.loadKDString("上个阶段", "BudgetBillHelper_4", "pmgt-pmas-business", new Object[0]);
        Object value = model.getValue("type");
        if(ADJUST.equals(value.toString())){
            tip = ResManager.loadKDString("上个版本", "BudgetBillHelper_5", "pmgt-pmas-business", new Object[0]);
        }
        return tip;
    }


    /**
     * 提取前个阶段项目预算信息
     */
    public static void setBudgetEntryByPreStage(DynamicObject existedProBudget, IFormView view,EntryGrid budgetOutEntry) {
        // Reloads the earlier bill in full so that its tree entries are available.
        DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudget.getPkValue(), "pmas_budget");
        DynamicObjectCollection preEntries = preBudget.getDynamicObjectCollection("treeentryentity");
        // 金额取值
        if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType(view))) {
            view.getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
            view.getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
        } else {
            Date preBudgetDate = preBudget.getDate("year");
            Date budgetDate = (Date) view.getModel().getValue("year");
            if (budgetDate != null) {
                int selectYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                // For a different year the amounts start at zero. The earlier rows' "budgetamount"
                // and "siamount" are zeroed in memory before they are copied below, so only the
                // structure carries over.
                if (selectYear != preYear) {
                    view.getModel().setValue("presamount", BigDecimal.ZERO);
                    view.getModel().setValue("totalamount", BigDecimal.ZERO);
                    if (preEntries.size() > 0) {
                        preEntries.forEach(preEntry ->{
                            preEntry.set("budgetamount", BigDecimal.ZERO);
                            preEntry.set("siamount",BigDecimal.ZERO);
                        });
                    }
                } else {
                    view.getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
                    view.getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
                }
            } else {
                view.getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
                view.getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));

            }
        }

        view.getModel().setValue("schangeamount", BigDecimal.ZERO);
        view.setVisible(Boolean.TRUE, new String[]{"presamount", "schangeamount", "siamount"});
        view.setVisible(Boolean.TRUE, new String[]{"sichangeamount"});
        // The current tree is emptied before refilling, so no earlier row survives.
        view.getModel().deleteEntryData("treeentryentity");

        //新预算控制模式下，按预算控制明细填充分录
        DynamicObject project = preBudget.getDynamicObject("project");
        // In the new control mode, rows are rebuilt from control details and the sum row is
        // refreshed; otherwise rows are copied from the earlier bill.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        if (isNew) {
            BudgetBillHelper.fillCurBudgetEntry(Long.parseLong(project.getPkValue().toString()),preEntries,false,view);
            BudgetBillHelper.setBudgetEntrySumRow(view.getModel(),budgetOutEntry);
        }else {
            BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(preEntries, false, false, view, "treeentryentity", "budgetitemname", "budgetitemnum","descriptionentry", "budgetitem");
            // With no earlier rows there is nothing to mark, and the method returns before the
            // cache and view refresh.
            if (preEntries.isEmpty())
                return;
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
            if(entryEntity.size() > 0){
                for (DynamicObject entry : entryEntity) {
                    entry.set("ispres", true); // 标记为上阶段带入
                }
                // Flags and parent links are set on the entry objects directly, hence the explicit
                // cache and view refresh below.
                fillParentBudgetByEntries(preEntries,entryEntity,view.getModel());
            }
            view.getModel().updateEntryCache(entryEntity);
            view.updateView("treeentryentity");
        }
    }

    /**
     * 是否导入了父项目预算
     */
    public static boolean isImportParentBudget(IDataModel model){
        // True as soon as one row carries a parent budget; an empty tree gives false.
        DynamicObjectCollection treeEntries = model.getEntryEntity("treeentryentity");
        return treeEntries.stream().anyMatch(obj -> obj.getDynamicObject("parentprobudget") != null);
    }


    /**
     * The six localized column titles passed to checkTitle when an Excel file is imported.
     */
    public static String[] getHeader() {
        return new String[]{ResManager.loadKDString("预算项编码", "BudgetBillHelper_11", "pmgt-pmas-business", new Object[0]),
                ResManager.loadKDString("预算项名称", "BudgetBillHelper_6", "pmgt-pmas-business", new Object[0]),
                ResManager.loadKDString("上级名称", "BudgetBillHelper_7", "pmgt-pmas-business", new Object[0]),
                ResManager.loadKDString("本阶段金额", "BudgetBillHelper_8", "pmgt-pmas-business", new Object[0]),
                ResManager.loadKDString("标准预算项", "BudgetBillHelper_9", "pmgt-pmas-business", new Object[0]),
                ResManager.loadKDString("备注", "BudgetBillHelper_10", "pmgt-pmas-business", new Object[0])
        };
    }

    /**
     * 设置总计
     */
    public static void setBudgetEntrySumRow(IDataModel model, EntryGrid budgetOutEntry) {
        // Only root rows (pid 0) are added, so a child counts only through its root row's own
        // value. Example: roots with budgetamount 100 and 50 and a child of 30 under the first
        // give 150. An empty tree leaves the bottom row as it was.
        DynamicObjectCollection details = model.getEntryEntity("treeentryentity");
        if(details.isEmpty()){
            return;
        }
        BigDecimal itemTotalAmount = details.stream().filter(o -> o.getLong("pid")==0).map(o -> o.getBigDecimal("itemtotalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalAmount = details.stream().filter(o -> o.getLong("pid")==0).map(o -> o.getBigDecimal("budgetamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal vChangeAmount = details.stream().filter(o -> o.getLong("pid")==0).map(o -> o.getBigDecimal("vichangeamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal preVAmount = details.stream().filter(o -> o.getLong("pid")==0).map(o -> o.getBigDecimal("viamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal presAmount = details.stream().filter(o -> o.getLong("pid")==0).map(o -> o.getBigDecimal("siamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        Map<String, String> floatBottomData = new HashMap<>();
        // Each sum is formatted with the bill's currency before being set as the grid's floating
        // bottom row.
        DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
        floatBottomData.put("itemtotalamount", CurrencyFormatUtil.getAfterFormatString(currency, itemTotalAmount));
        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));
        budgetOutEntry.setFloatButtomData(floatBottomData);
    }

    /**
     * Maps the three budget form ids to source types; any other form id gives the empty string.
     */
    public static String getBudgetSourceType(IFormView view) {
        String type = "";
        String formId = view.getFormShowParameter().getFormId();
        switch (formId) {
            case "pmas_inbudget":
                type = BudgetSourceTypeEnum.IN.getValue();
                break;
            case "pmas_outbudget":
                type = BudgetSourceTypeEnum.OUT.getValue();
                break;
            case "pmas_totalbudget":
                type = BudgetSourceTypeEnum.TOTAL.getValue();
                break;
            default:
                break;
        }

        return type;
    }


}
