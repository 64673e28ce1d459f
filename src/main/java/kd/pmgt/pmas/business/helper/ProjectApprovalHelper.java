/*
 * Turns an audited project-approval bill into a bd_project record plus the bills that follow from
 * it, and undoes that work on unaudit or delete. On audit, saveSysProAuto creates or updates the
 * project and stores both the approval and the project in an ApproveContext. updateDownFlowBill
 * then reads both from that context to build the supervision, goal, team, budget-control, budget,
 * fund-source, purchase-plan and status records, so saveSysProAuto must run first. On unaudit or
 * delete, checkProQuoteByBiz and checkOccurUnSysBiz throw KDBizException while other business
 * still uses the project, and doDeleteRelateBiz and deleteBDPro remove or restore the generated
 * data. The pmco_budgetrecord methods track budget occupation through submit, audit, refusal and
 * unaudit, keyed by the approval's primary key.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.IWorkflowService;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.utils.AssociatedTableModel;
import kd.pmgt.pmbs.business.utils.AutoPushOperation;
import kd.pmgt.pmbs.business.utils.AutoPushUtil;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionDatasourceEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.common.utils.SynFunSourceHelper;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless holder of static helpers; every method reads or writes records through the platform
 * service helpers, and the only shared state is the ApproveContext a caller passes between the
 * audit-time methods.
 */
public class ProjectApprovalHelper {

    private static final Log logger = LogFactory.getLog(ProjectApprovalHelper.class);

    /**
     * Source form key used both for the auto-push operations and for the fund-source and
     * budget-record lookups that name this bill type.
     */
    private static final String push_source_approval = "pmas_pro_approval";

    /**
     * Target form key of the pushed project; existing projects are also reloaded under this key.
     */
    private static final String push_target_project = "bd_project";

    /**
     * Application id handed to every AutoPushOperation built here.
     */
    private static final String appId = "pmas";

    /**
     * Operation code compared in returnOccupyAmtAndClearRecord, where the occupy-control mode
     * skips the budget return for it.
     */
    private static final String action_audit = "audit";

    /**
     * Form key of the project status records; setProStatus reads the in-approval status record
     * from it by number.
     */
    private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";

    /**
     * Field name on the approval, the out budget and the budget record that selects the
     * budget-control mode compared against BudgetCtlModeEnum values.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";

    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";

    private static final String BUDGETPERIOD = "budgetperiod";

    private static final String BUDGETPRONAME = "budgetproname";

    private static final String BUDGETPRONUMBER = "budgetpronumber";

    private static final String BUDGETPRO = "budgetpro";

    /**
     * Entry name of the actual budget composition, read from the approval by setRealBudgetEntry.
     */
    public static final String REALBUDGETENTRY = "realbudgetentry";

    /**
     * Confirmation operation that the occupy-control mode treats like audit, so no budget is
     * returned for it.
     */
    private static final String OPERATION_APPROVAL_CONFIRM = "approvalconfirm";

    /**
     * Pattern for the fallback number of pmas_proj_audit when no code rule applies: the approval's
     * bill number followed by a fourteen-digit timestamp down to seconds.
     */
    private static final String  AUDIT_BILLNO_SDF = "yyyyMMddHHmmss";

    /**
     * Pattern for the fallback number of pmas_pro_app_audit: month, day, hour, minute and second
     * as ten digits.
     */
    private static final String  APP_AUDIT_BILLNO_SDF = "MMddHHmmss";

    /**
     * Month-and-day stamp appended to the generated pmas_pro_app_audit bill name.
     */
    private static final String  APP_AUDIT_BILLNAME_SDF = "MMdd";

    /**
     * 将当前审批单添加到预算数据库的项目名称中
     * @param proAppObj 当前审批单据
     * */
    public static void syncToBudgetDataBase(DynamicObject proAppObj) {
        // The proposal link wins when both links are set: every pmim_budgetbase record pointing at
        // that proposal gets a row. The directly picked budget base in "bugproname" is used only
        // when there is no proposal. With neither link set, nothing happens.
        DynamicObject proproposalBillF7 = proAppObj.getDynamicObject("proproposal");
        DynamicObject budgetDataBaseF7 = proAppObj.getDynamicObject("bugproname");
        if (proproposalBillF7 != null){
            // Loads only the "projectname" property of each match, which is all addProjectName
            // touches before saving.
            DynamicObject[] budgetDataBaseArr = BusinessDataServiceHelper.load
                    ("pmim_budgetbase", "projectname", new QFilter[]{new QFilter("proproposal.id","=",proproposalBillF7.getPkValue())});
            for(DynamicObject budgetDataBase:budgetDataBaseArr){
                addProjectName(budgetDataBase,proAppObj);
            }
        }else if(proproposalBillF7 ==null && budgetDataBaseF7 != null){
            // Reloads the picked budget base by key, so the record being edited and saved is a
            // full pmim_budgetbase record.
            budgetDataBaseF7 = BusinessDataServiceHelper.loadSingle(budgetDataBaseF7.getPkValue(),"pmim_budgetbase");
            addProjectName(budgetDataBaseF7,proAppObj);

        }
    }

    /**
     * Appends one multi-select row whose base-data id is the approval's primary key and saves that
     * budget base at once. Nothing checks whether the approval is already listed, so each call
     * appends another row.
     */
    private static void addProjectName(DynamicObject budgetDataBase,DynamicObject proAppObj){
        DynamicObjectCollection projectNames = budgetDataBase.getDynamicObjectCollection("projectname");
        DynamicObject projectName = new DynamicObject(projectNames.getDynamicObjectType());
        projectName.set("fbasedataid_id", proAppObj.getPkValue());
        projectNames.add(projectName);
        SaveServiceHelper.save(new DynamicObject[]{budgetDataBase});
    }
    /**
     * 为指定的立项单据添加关联的项目ID和项目名称
     * @param proApp 当前审批单据
     * */
    public static void syncToProjectproposal(DynamicObject proApp) {
        // Appends the approval to both the "project" and "projectname" multi-select collections in
        // the same call, so the two stay row-aligned. deleteFromProjectproposal relies on that
        // alignment. The proposal's bizstatus becomes APPROVAL and it is saved right away; without
        // a proposal link the method does nothing.
        DynamicObject proproposalf7 = proApp.getDynamicObject("proproposal");
        if(proproposalf7 != null){
            DynamicObject proproposal = BusinessDataServiceHelper.loadSingle(proproposalf7.getPkValue(), "pmim_projectproposal");
            DynamicObjectCollection projectCollection = proproposal.getDynamicObjectCollection("project");
            DynamicObject project = new DynamicObject(projectCollection.getDynamicObjectType());
            project.set("fbasedataid_id", proApp.getPkValue());
            projectCollection.add(project);
            // 同步更新关联的项目名称
            DynamicObjectCollection projectNameCollection = proproposal.getDynamicObjectCollection("projectname");
            DynamicObject projectname = new DynamicObject(projectNameCollection.getDynamicObjectType());
            projectname.set("fbasedataid_id", proApp.getPkValue());
            projectNameCollection.add(projectname);
            // 更新立项单据的业务状态
            proproposal.set("bizstatus", BizStatusEnum.APPROVAL.getValue());
            SaveServiceHelper.save(new DynamicObject[]{proproposal});
        }
    }
    /**
     * 从指定的立项单据中删除关联的项目名称和项目ID
     * @param proApp 当前审批单据
     * */
    public static void deleteFromProjectproposal(DynamicObject proApp) {
        // Removes the approval from the linked proposal's two aligned collections and saves the
        // proposal; does nothing without a proposal link.
        DynamicObject proproposalf7 = proApp.getDynamicObject("proproposal");
        if(proproposalf7 != null){
            DynamicObject proproposal = BusinessDataServiceHelper.loadSingle(proproposalf7.getPkValue(), "pmim_projectproposal");
            DynamicObjectCollection projectCollection = proproposal.getDynamicObjectCollection("project");
            DynamicObjectCollection projectNameCollection = proproposal.getDynamicObjectCollection("projectname");
            // 项目与项目名称按行同步遍历
            Iterator<DynamicObject> projectIt = projectCollection.iterator();
            Iterator<DynamicObject> projectNameIt = projectNameCollection.iterator();
            while (projectIt.hasNext()) {
                DynamicObject project = projectIt.next();
                projectNameIt.next();
                // Every row whose base data is this approval is removed, not just the first, so
                // duplicates left by repeated syncs are cleared as well.
                if(project.<DynamicObject>getDynamicObject("fbasedataid").getPkValue().equals(proApp.getPkValue())){
                    projectIt.remove();
                    projectNameIt.remove();
                }
            }
            // The status goes back to NORMAL only when no project link remains; with other
            // approvals still linked, APPROVAL stays.
            if(projectCollection.isEmpty()){
                // 已无关联项目时恢复立项单据的业务状态
                proproposal.set("bizstatus", BizStatusEnum.NORMAL.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{proproposal});
        }
    }
    /**
     * 从预算数据库的项目名称中移除当前审批单
     * @param proAppObj 当前审批单据
     * */
    public static void deleteFromBudgetDataBase(DynamicObject proAppObj,List<DynamicObject> budgetDataBaseList) {
        // Picks budget bases by the same rule as syncToBudgetDataBase but saves nothing. The
        // edited records go into the caller's list, which deleteProjectProposalAndBudgetDataBase
        // then saves in one call.
        DynamicObject proproposalBillF7 = proAppObj.getDynamicObject("proproposal");
        DynamicObject budgetDataBaseF7 = proAppObj.getDynamicObject("bugproname");
        if (proproposalBillF7 != null){
            DynamicObject[] budgetDataBaseArr = BusinessDataServiceHelper.load
                    ("pmim_budgetbase", "projectname", new QFilter[]{new QFilter("proproposal.id","=",proproposalBillF7.getPkValue())});
            for(DynamicObject budgetDataBase:budgetDataBaseArr){
                deleteProjectName(budgetDataBase,proAppObj,budgetDataBaseList);
            }
        }else if(proproposalBillF7 == null && budgetDataBaseF7 != null){
            budgetDataBaseF7 = BusinessDataServiceHelper.loadSingle(budgetDataBaseF7.getPkValue(),"pmim_budgetbase");
            deleteProjectName(budgetDataBaseF7,proAppObj,budgetDataBaseList);
        }
    }
    /**
     * 从预算数据库中移除当前审批单对应的项目名称，并收集待保存的预算数据库
     * @param proAppObj 当前审批单据
     * */
    private static void deleteProjectName(DynamicObject budgetDataBase,DynamicObject proAppObj,List<DynamicObject> budgetDataBaseList) {
        // Drops every projectname row pointing at the approval. The budget base is added to the
        // list even when no row matched, so it is saved unchanged in that case.
        DynamicObjectCollection projectNames = budgetDataBase.getDynamicObjectCollection("projectname");
        Iterator<DynamicObject> projectNamesIt = projectNames.iterator();
        while (projectNamesIt.hasNext()){
            DynamicObject projectName = projectNamesIt.next();
            if(projectName.<DynamicObject>getDynamicObject("fbasedataid").getPkValue().equals(proAppObj.getPkValue())){
                projectNamesIt.remove();
            }
        }
        budgetDataBaseList.add(budgetDataBase);
    }

    /**
     * 项目经理之前是否绑定过建立项目,先查询是否存在项目班子表
     *
     * @param proleaderDymObj 建立项目的人
     * @param proDymObj 建立项目
     */
    public static boolean existsProjLeader(DynamicObject proleaderDymObj, DynamicObject proDymObj) {
        // True when pmas_nowteam already has a row with this member, on this project, under the
        // project-leader role from getProjLeaderRoleObj.
        QFilter proLeaderQF = new QFilter("member","=",proleaderDymObj.getLong("id"));
        QFilter projQF = new QFilter("project","=",proDymObj.getLong("id"));
        QFilter pmRoleQF = new QFilter("role","=",getProjLeaderRoleObj().getPkValue());
        return QueryServiceHelper.exists("pmas_nowteam",new QFilter[]{
            proLeaderQF,projQF,pmRoleQF
        });
    }

    /**
     * 外部人员项目经理之前是否绑定过建立项目,先查询是否存在项目班子表
     *
     * @param member 建立项目的外部伙伴人
     * @param role 建立项目的外部伙伴的角色
     * @param proDymObj 建立项目
     */
    public static boolean existsOutMember(DynamicObject member,DynamicObject role, DynamicObject proDymObj) {
        // The external team table is matched on outpartner and roleobj rather than on member and
        // role, so the arguments must be those records.
        QFilter memberQF = new QFilter("outpartner","=",member.getPkValue());
        QFilter projQF = new QFilter("project","=",proDymObj.getLong("id"));
        QFilter roleQF = new QFilter("roleobj","=",role.getPkValue());
        return QueryServiceHelper.exists("pmas_outnowteam",new QFilter[]{
            memberQF,projQF,roleQF
        });
    }

    /**
     * 判断两个对象均不为空且主键相同
     */
    protected static boolean objEquals(DynamicObject source,DynamicObject target) {
        // Null-tolerant key comparison: false as soon as either side is null, otherwise equals on
        // the two primary keys.
        return source != null && target != null && source.getPkValue().equals(target.getPkValue());
    }

    /**
     * 根据项目经理查询,对应项目班子表中项目经理现状
     *
     * @param proleaderDymObj 项目经理
     * @param projectDymObj 项目
     */
    public static DynamicObject getNowTeamObj(DynamicObject proleaderDymObj, DynamicObject projectDymObj) {
        // Returns null before querying when the leader role record cannot be loaded. Otherwise it
        // reads from cache the pmas_nowteam row for this member, project and leader role.
        QFilter proLeaderQF = new QFilter("member","=",proleaderDymObj.getLong("id"));
        QFilter projQF = new QFilter("project","=",projectDymObj.getLong("id"));
        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        if(projLeaderRoleObj == null){
            return null;
        }
        QFilter pmRoleQF = new QFilter("role","=",getProjLeaderRoleObj().getPkValue());
        return BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam",new QFilter[]{
                proLeaderQF,projQF,pmRoleQF
        });
    }

    /**
     * 查询项目班子表中项目经理现状
     *
     * @param projectDymObjID 项目
     *
     * */
    public static DynamicObject getNowTeamObj(Object projectDymObjID) {
        // Accepts any key whose toString parses as a long, such as a Long or a numeric String; a
        // null key builds a filter comparing project to null.
        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        if(projLeaderRoleObj == null){
            return null;
        }
        QFilter pmRoleQF = new QFilter("role","=",projLeaderRoleObj.getPkValue());
        QFilter projQF = new QFilter("project","=",projectDymObjID != null ? Long.valueOf(projectDymObjID.toString()):null);
        return BusinessDataServiceHelper.loadSingleFromCache("pmas_nowteam",new QFilter[]{
                pmRoleQF,projQF
        });
    }

    /**
     * 查询项目班子现状中的负责人
     *
     * @param projectDymObjID 项目
     *
     * */
    public static DynamicObject[] getNowTeamManager(Object projectDymObjID) {
        // Returns every charge row of the project with only id and member loaded, so other fields
        // on the results are not populated.
        QFilter isChargeQF = new QFilter("ischarge","=",Boolean.TRUE);
        QFilter projQF = new QFilter("project","=",projectDymObjID);
        return BusinessDataServiceHelper.load("pmas_nowteam", "id,member", new QFilter[]{
                isChargeQF,projQF
        });
    }

    /**
     * Null for a null project; otherwise all current internal team rows of the project with the
     * listed fields.
     */
    public static DynamicObject[] getNowTeamMenbers(DynamicObject projectObj){
        if(projectObj == null){
            return null;
        }
        return BusinessDataServiceHelper.load("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description"
                , new QFilter[]{
                        new QFilter("project","=",projectObj.getPkValue())
                });
    }
    /**
     * Null for a null project; otherwise all external team rows, including the outpartner, roleobj
     * and outbizparter links used by existsOutMember.
     */
    public static DynamicObject[] getOutNowTeamMenbers(DynamicObject projectObj){
        if(projectObj == null){
            return null;
        }
        return BusinessDataServiceHelper.load("pmas_outnowteam", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter"
                , new QFilter[]{
                        new QFilter("project","=",projectObj.getPkValue())
                });
    }

    /**
     * 获取项目执行项目经理角色信息
     *
     */
    public static DynamicObject getProjLeaderRoleObj() {
        // Reads from cache the perm_role record with this fixed key. Every leader lookup, leader
        // insertion and the role-match test depend on this record, and callers that dereference it
        // expect it to exist.
        return BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2", "perm_role");
    }

    /**
     * 创建项目班子信息
     */
    public static Boolean createnNowTeam(DynamicObject projectObj, DynamicObject projleaderObj,
                                         String telNo, TeamAdjustDescEnum descEnum, boolean isCharge) {
        // Builds one pmas_nowteam row under the leader role. Only a charge row gets ischarge 1 and
        // seqno -1; other rows keep the default sequence. The row is saved through the "save"
        // operation, and failures come back as false instead of an exception.
        DynamicObject nowTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_nowteam");
        nowTeamObj.set("project", projectObj);
        nowTeamObj.set("member", projleaderObj);
        nowTeamObj.set("role", getProjLeaderRoleObj());
        nowTeamObj.set("telno", telNo);
        if (isCharge) {
            nowTeamObj.set("ischarge", 1);
            nowTeamObj.set("seqno", -1);
        } else {
            nowTeamObj.set("ischarge", 0);
        }
        nowTeamObj.set("description", descEnum.getDesc());
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmas_nowteam",
                new DynamicObject[]{nowTeamObj}, OperateOption.create());
        return saveResult.isSuccess();
    }

    /**
     * 从审批单子表中获取成本预算分类根节点的数据（Map）
     */
    public static Map<String, BigDecimal> getBudgetOutRoot(DynamicObjectCollection budgetOutEntrys) {
        // Collects the root rows of the cost-budget tree, those whose pid text is "0", keyed by
        // item name. Rows with a blank name are skipped. Two roots with the same name keep only
        // the later amount; for example ("Build",100) then ("Build",40) leaves Build=40.
        Map<String, BigDecimal> rootMap = new HashMap<>(16);
        for (DynamicObject entry : budgetOutEntrys) {
            String parentId = entry.getString("pid");
            String outItemName = entry.getString("outitemname");
            if( StringUtils.equals("0",parentId)
                    && outItemName != null
                    && !outItemName.trim().isEmpty()){
                BigDecimal bdOutAmount = entry.getBigDecimal("bdoutamount");
                rootMap.put(outItemName, bdOutAmount);
            }
        }
        return rootMap;
    }

    /**
     * 从审批单子表中获取成本预算分类根节点的数据（Map:成本预算分类名称,成本预算分类主键）
     */
    public static Map<String, Object> getBudgetOutRootByName(DynamicObjectCollection budgetOutEntrys) {
        // Same root selection as getBudgetOutRoot, but the value is the outitem primary key and
        // rows without an outitem are also skipped; later rows with a repeated name overwrite
        // earlier ones.
        Map<String, Object> map = new HashMap<>(16);
        for (DynamicObject entry : budgetOutEntrys) {
            String parentId = entry.getString("pid");
            String outItemName = entry.getString("outitemname");
            DynamicObject outItem = entry.getDynamicObject("outitem");
            if( StringUtils.equals("0",parentId)
                    && outItemName != null
                    && !outItemName.trim().isEmpty()
                    && outItem != null){
                map.put(outItemName, outItem.getPkValue());
            }
        }
        return map;
    }

    /**
     * 从审批单子表【承接信息】获取各个成本预算分类金额的数据（Map）
     */
    public static Map<String, BigDecimal> getControlinfoEntryByName(DynamicObjectCollection controlinfoEntrys) {
        // Sums undertakeamt per control item name instead of overwriting. For example, rows
        // (A,100), (B,50), (A,30) give A=130 and B=50; a null name is grouped under the null key
        // of the HashMap.
        Map<String, BigDecimal> map = new HashMap<>(16);
        for (DynamicObject entry : controlinfoEntrys) {
            String name = entry.getString("ctrloutitemname");
            BigDecimal newAmount;
            if (map.containsKey(name)){
                newAmount = map.get(name);
                newAmount = newAmount.add(entry.getBigDecimal("undertakeamt"));
            }else {
                newAmount = entry.getBigDecimal("undertakeamt");
            }
            map.put(name, newAmount);
        }
        return map;
    }

    /**
     * 同步新增或更新系统项目信息
     */
    public static void saveSysProAuto(DynamicObject appPro, ApproveContext context){
        // Decides where the project comes from. With a linked "pro", that project is backed up,
        // overwritten with the approval's plan dates, address, organisations, kind and
        // budget-project fields, and saved. Otherwise a new bd_project is pushed from the approval
        // and written back into "pro". Either way the context receives the project as sysPro.
        DynamicObject pro = appPro.getDynamicObject("pro");
        DynamicObject parentProject = null;
        if (pro != null){
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), push_target_project);
            // The backup has to be taken before the fields are overwritten, because deleteBDPro
            // restores these same fields from it on unaudit.
            backupsProInfo(project);
            project.set("planbegindate",appPro.get("planbegindate"));
            project.set("planenddate",appPro.get("planenddate"));
            project.set("proaddress",appPro.get("proaddress"));
            project.set("department",appPro.get("createorg"));
            project.set("pmascreateorg",appPro.get("org"));
            project.set("group",appPro.get("kind"));
            project.set("budgetproname",appPro.get("budgetproname"));
            project.set("budgetpronumber",appPro.get("budgetpronumber"));
            context.setSysPro(project);
            // The save runs in its own new transaction and commits independently of the caller's;
            // on failure it marks that transaction for rollback, logs, and rethrows so the audit
            // fails.
            try(TXHandle h = TX.requiresNew()){
                try{
                    SaveServiceHelper.save(new DynamicObject[]{context.getSysPro()});
                }catch (Exception e){
                    logger.error("同步新增项目异常。",e);
                    h.markRollback();
                    throw e;
                }
            }
        }else {
            // These two link tables record the approval-to-project push; deleteAssociation removes
            // rows from the same two tables by approval id when the project is rolled back.
            List<AssociatedTableModel> tableModels = Arrays.asList(
                    new AssociatedTableModel("sys","t_bd_project_tc"),
                    new AssociatedTableModel("sys", "t_bd_project_lk"));
            AutoPushOperation ato = new AutoPushOperation(appPro.getPkValue(), push_source_approval
                    , push_target_project, appId, null, tableModels);
            pro = ato.pushAction();
            appPro.set("pro",pro);
            context.setSysPro(pro);
        }
        //维护上级信息.
        Object parentPro = appPro.get("parentpro");
        // A parent project gets isleaf 0 because it now has a child. deleteSysProject sets it back
        // to 1 once its last child is deleted.
        if (parentPro != null){
            parentProject = BusinessDataServiceHelper.loadSingle(((DynamicObject)parentPro).getPkValue(),push_target_project);
            parentProject.set("isleaf",0);

        }
        // The approval is put into the context only after "pro" may have been set on it, so later
        // steps see the approval already pointing at the project.
        context.setApprovePro(appPro);
        if (parentProject != null){
            try(TXHandle h = TX.requiresNew()){
                try{
                    SaveServiceHelper.save(new DynamicObject[]{parentProject});
                }catch (Exception e){
                    logger.error("更新上级项目信息异常。",e);
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 备份项目信息
     * @param project
     */
     public static void backupsProInfo(DynamicObject project){
         // Keeps one backup per project, stored under the project's own primary key. A first
         // backup is created with that id and the masterid. A later call reloads that backup and
         // overwrites every copied field with the project's current values. A null project is
         // ignored.
         if (project != null){
             MainEntityType proBackDt = EntityMetadataCache.getDataEntityType("pmas_projectbackups");
             DynamicObject proBackups = new DynamicObject(proBackDt);
             //备份信息前先判断是否已经备份过
             long projectId = Long.parseLong(project.getPkValue().toString());
             boolean exists = QueryServiceHelper.exists("pmas_projectbackups",projectId);
             //已备份则在原备份上更新
             if (exists){
                 proBackups = BusinessDataServiceHelper.loadSingle(projectId,"pmas_projectbackups");
             }
             else {
                 proBackups.set("id", Long.parseLong(project.getPkValue().toString()));
                 if(project.get("masterid") != null){
                     proBackups.set("masterid",project.getLong("masterid"));
                 }
             }
             proBackups.set("sourcedata",project.get("sourcedata"));
             proBackups.set("bitindex",project.get("bitindex"));
             proBackups.set("srcindex",project.get("srcindex"));
             proBackups.set("org",project.getDynamicObject("org"));
             proBackups.set("createorg",project.get("createorg"));
             proBackups.set("department",project.get("department"));
             proBackups.set("pmascreateorg",project.get("pmascreateorg"));
             proBackups.set("useorg",project.get("useorg"));
             proBackups.set("modifier",project.get("modifier"));
             proBackups.set("creator",project.get("creator"));
             proBackups.set("createtime",project.get("createtime"));
             proBackups.set("modifytime",project.get("modifytime"));
             proBackups.set("planbegindate",project.get("planbegindate"));
             proBackups.set("planenddate",project.get("planenddate"));
             proBackups.set("refcheck",project.get("refcheck"));
             proBackups.set("number",project.get("number"));
             proBackups.set("name",project.get("name"));
             proBackups.set("status",project.get("status"));
             proBackups.set("enable",project.get("enable"));
             proBackups.set("ctrlstrategy",project.get("ctrlstrategy"));
             proBackups.set("parent",project.get("parent"));
             proBackups.set("group",project.get("group"));
             proBackups.set("level",project.get("level"));
             proBackups.set("longnumber",project.get("longnumber"));
             proBackups.set("fullname",project.get("fullname"));
             proBackups.set("isleaf",project.get("isleaf"));
             proBackups.set("proaddress",project.get("proaddress"));
             proBackups.set("issys",project.get("issys"));
             proBackups.set("systemtype",project.get("systemtype"));
             proBackups.set("budgetproname",project.get("budgetproname"));
             proBackups.set("budgetpronumber",project.get("budgetpronumber"));
             // 保存单据
             SaveServiceHelper.save(new DynamicObject[]{proBackups});
         }
     }

    /**
     * 同步项目班子现状中项目组组长
     */
    public static void synProjLeader(DynamicObject proApproveObj) {
        // Makes sure the approval's team entry starts with a leader row for "proleader". If a row
        // with that user and the leader role already exists, the rows are rearranged; otherwise a
        // leader row is prepended. Without a leader or a project nothing changes.
        DynamicObject projectObj = proApproveObj.getDynamicObject("pro");
        DynamicObject projLeaderObj = proApproveObj.getDynamicObject("proleader");
        if(projLeaderObj ==null || projectObj ==null){
            return;
        }
        // 获取项目执行项目经理角色信息
        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();

        DynamicObjectCollection teamEntitys = proApproveObj.getDynamicObjectCollection("proappteamentity");

        DynamicObject exsitsTeamMemberObj = exsitsTeamMember(projLeaderObj,teamEntitys);
        if(exsitsTeamMemberObj != null){
            // 项目经理已在子表，移动到第一行
            moveProjLeadertoTop(projLeaderObj,projLeaderRoleObj,proApproveObj,teamEntitys);
        }else{
            // 项目经理不存在，则最顶部插入数据并设置标志
            insertProLeader(projLeaderObj,projLeaderRoleObj,proApproveObj,teamEntitys);
        }
    }

    /**
     * 将项目经理插入到团队分录第一行，原有成员依次排在其后
     * */
    protected static void insertProLeader(DynamicObject projLeaderObj, DynamicObject projLeaderRoleObj, DynamicObject proApproveObj, DynamicObjectCollection teamEntitys) {

        // Snapshots the rows before clearing, because clear() empties the same collection the
        // originals come from.
        List<DynamicObject> oriList = new ArrayList<>(teamEntitys);
        teamEntitys.clear();
        // The leader row comes first with ischarge 1, the phone number from "leaderconttype" and
        // the approval description. For example, [X, Y] becomes [Leader, X, Y].
        DynamicObject addNewObj = teamEntitys.addNew();
        addNewObj.set("teamuser",projLeaderObj);
        addNewObj.set("teamrole",projLeaderRoleObj);
        String telNo = proApproveObj.getString("leaderconttype");
        addNewObj.set("teamtelno",telNo);
        addNewObj.set("teamdescription",TeamAdjustDescEnum.PROJ_APPROVE.getDesc());
        addNewObj.set("ischarge",1);

        oriList.forEach(oriItemMember->{
            DynamicObject needAddNewObj = teamEntitys.addNew();
            Object pkValue = oriItemMember.getPkValue();
            // Existing primary keys are carried over so saved rows keep their identity. Unsaved
            // rows, whose key is null or 0, are re-added without an id.
            if(pkValue != null && Long.parseLong(oriItemMember.getPkValue().toString()) != 0){
                needAddNewObj.set("id", pkValue);
            }
            needAddNewObj.set("teamuser",oriItemMember.get("teamuser"));
            needAddNewObj.set("teamrole",oriItemMember.get("teamrole"));
            needAddNewObj.set("teamtelno",oriItemMember.get("teamtelno"));
            needAddNewObj.set("teamdescription",oriItemMember.get("teamdescription"));
            needAddNewObj.set("ischarge",oriItemMember.get("ischarge"));
        });
        // Writes the rebuilt collection back onto the approval so the new order is what gets
        // saved.
        proApproveObj.set("proappteamentity",teamEntitys);
    }

    /**
     * Every row matching both the leader user and the leader role is dropped, duplicates included.
     * One freshly built leader row goes on top, and the others follow in their original order. For
     * example, [X, L, Y, L] becomes [L', X, Y]; the old leader rows' ids, phone numbers and notes
     * are not kept.
     */
    protected static void moveProjLeadertoTop(DynamicObject projLeaderObj, DynamicObject projLeaderRoleObj, DynamicObject proApproveObj, DynamicObjectCollection teamEntitys) {
        if(CollectionUtils.isEmpty(teamEntitys)){
            return ;
        }
        List<DynamicObject> oriList = new ArrayList<>(teamEntitys);

        List<DynamicObject> notProjLeaderMembers = oriList.stream().filter(itemMemberObj -> {
            DynamicObject itemMemberUserObj = itemMemberObj.getDynamicObject("teamuser");
            DynamicObject itemTeamRoleObj = itemMemberObj.getDynamicObject("teamrole");
            boolean isProjLeader = memberIsProjLeader(projLeaderObj, projLeaderRoleObj, itemMemberUserObj, itemTeamRoleObj);
            return !isProjLeader;
        }).collect(Collectors.toList());

        teamEntitys.clear();
        DynamicObject addNewObj = teamEntitys.addNew();
        addNewObj.set("teamuser",projLeaderObj);
        addNewObj.set("teamrole",projLeaderRoleObj);
        String telNo = proApproveObj.getString("leaderconttype");
        addNewObj.set("teamtelno",telNo);
        addNewObj.set("teamdescription",TeamAdjustDescEnum.PROJ_APPROVE.getDesc());
        addNewObj.set("ischarge",1);

        notProjLeaderMembers.forEach(oriItemMember->{
            DynamicObject needAddNewObj = teamEntitys.addNew();
            Object pkValue = oriItemMember.getPkValue();
            if(pkValue != null && Long.parseLong(oriItemMember.getPkValue().toString()) != 0){
                needAddNewObj.set("id", pkValue);
            }
            needAddNewObj.set("teamuser",oriItemMember.get("teamuser"));
            needAddNewObj.set("teamrole",oriItemMember.get("teamrole"));
            needAddNewObj.set("teamtelno",oriItemMember.get("teamtelno"));
            needAddNewObj.set("teamdescription",oriItemMember.get("teamdescription"));
            needAddNewObj.set("ischarge",oriItemMember.get("ischarge"));
        });
        proApproveObj.set("proappteamentity",teamEntitys);

    }

    /**
     * 查找团队分录中已存在的项目经理成员，不存在返回null
     * */
    public static DynamicObject exsitsTeamMember(DynamicObject projLeaderObj, DynamicObjectCollection teamEntitys) {
        // A row counts as the leader only when both its user and its role match. A row with the
        // leader user under another role is not found, so synProjLeader takes the insert path and
        // that row stays as well.
        if(CollectionUtils.isEmpty(teamEntitys)){
            return null;
        }

        DynamicObject projLeaderRoleObj = getProjLeaderRoleObj();
        Optional<DynamicObject> firstMatch = teamEntitys.stream().filter(itemMember -> {
            DynamicObject itemMemberUserObj = itemMember.getDynamicObject("teamuser");
            DynamicObject itemTeamRoleObj = itemMember.getDynamicObject("teamrole");
            return memberIsProjLeader(projLeaderObj,projLeaderRoleObj,itemMemberUserObj,itemTeamRoleObj);
        }).findFirst();

        return firstMatch.orElse(null);
    }

    /**
     * 判断数据实体是否是项目经理
     * */
    public static boolean memberIsProjLeader(DynamicObject projLeaderObj, DynamicObject projLeaderRoleObj, DynamicObject memberUserObj, DynamicObject memberRoleObj) {
        // Requires a non-null projLeaderObj and, whenever the member role is non-null, a non-null
        // projLeaderRoleObj, since their keys are read without checks.
        return memberUserObj != null && memberUserObj.getPkValue().equals(projLeaderObj.getPkValue())
                && memberRoleObj != null && memberRoleObj.getPkValue().equals(projLeaderRoleObj.getPkValue());
    }

    /**
     * 根据项目分类的督导设置生成工作执行记录分录
     * @param dataEntity 项目审批单
     * */
    public static void backupsSupervision(DynamicObject dataEntity) {
        // Adds hidden workentity rows to the approval from the supervision settings of its project
        // kind; nothing is saved here. Requires the approval to have a kind with a
        // pmbs_prokindctrlsetting record, since both are dereferenced. Unsaved approvals, whose
        // key is null, are skipped.
        Object id = dataEntity.getPkValue();
        if (id != null){
            DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
            DynamicObject kind = dataEntity.getDynamicObject("kind");
            DynamicObject projectKind = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id",
                    new QFilter[]{new QFilter("projectkind.id", "=", kind.getPkValue())});
            // The first load fetches only the id; this reload by key brings in the spventryentity
            // collection that is read next.
            projectKind = BusinessDataServiceHelper.loadSingle(projectKind.getPkValue(),EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObjectCollection supervisionEntry = projectKind.getDynamicObjectCollection("spventryentity");
            if (supervisionEntry != null && !supervisionEntry.isEmpty()){
                MainEntityType sdt = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
                DynamicObjectType workEntryType = workEntry.getDynamicObjectType();
                ORM orm = ORM.create();
                // One id per supervision row is reserved up front from the pmbs_workexecution
                // sequence and assigned in row order through i. Each work row then carries a
                // stable supervisionid before any push happens.
                long[] sids = orm.genLongIds(sdt, supervisionEntry.size());
                int i = 0;
                for(DynamicObject supervision : supervisionEntry){
                    DynamicObject workObject = new DynamicObject(workEntryType);
                    workObject.set("projectstage",supervision.getDynamicObject("spvprojectstage"));
                    workObject.set("workitem",supervision.getString("workitem"));
                    workObject.set("keyitem",supervision.getBoolean("keyitem"));
                    workObject.set("sysbill",supervision.getDynamicObject("sysbill"));
                    workObject.set("keypropertyid",supervision.getString("keypropconfigid"));
                    workObject.set("hiddendata",Boolean.TRUE);
                    workObject.set("supervisionid",sids[i]);
                    workEntry.add(workObject);
                    i++;
                }
            }
        }
    }

    /**
     * 同步下游单据
     * @param context 审批单
     * */
    public static void updateDownFlowBill(ApproveContext context) {
        // Builds all downstream records in a fixed order after saveSysProAuto has filled the
        // context. Any failure in the first block deletes the pushed project and its link rows,
        // then surfaces as a generic error. Budget return and adjustment run in a separate block,
        // whose failures clean up the same way but keep the original message.
        DynamicObject appPro = context.getApprovePro();
        try {
            //同步项目工作执行记录
            backupsSupervision(appPro);
            saveSupervisionAuto(appPro);

            saveProGoal(context);
            saveProTeamBill(context);
            // Budget-control records are built only when the project-budget system parameter is
            // on; the save methods below check the same parameter again for their own follow-up
            // updates.
            boolean enableProBudgetCtrl = ProjectPermFilterHelper.getEnableProBudgetSysParam();
            if (enableProBudgetCtrl) {
                saveProBudgetCtrl(context);
            }
            //支出预算和总预算需要同步
            DynamicObjectCollection appBudgetOutCol = appPro.getDynamicObjectCollection("budgetout");
            // The out budget and the total budget both read the budgetout rows, so both are
            // skipped when that entry is empty. Each also returns early on a zero header amount.
            if (appBudgetOutCol.size() > 0){
                saveOutBudget(context,BudgetSourceTypeEnum.OUT);
                saveTotalBudget(context,BudgetSourceTypeEnum.TOTAL);
            }
            DynamicObjectCollection  appBudgetInCol = appPro.getDynamicObjectCollection("budgetin");
            if (appBudgetInCol.size() > 0){
                saveInBudget(context,BudgetSourceTypeEnum.IN);
            }
            saveFundSource(context);
            savePurchasePlan(context);
            saveProStatus(context);
            // 更新预算执行单状态
            updateBudgetRecordField(context, appPro,"audit");
            updateInContract(appPro,context.getSysPro(),"audit");
        } catch (Exception e){
            logger.error("Sync_create_biz_bill_error", e);
            // deleteSysProject only removes projects whose systemtype is PMGT. An existing project
            // updated through the backup path is kept.
            deleteSysProject(context.getSysPro());
            deleteAssociation(Long.valueOf(appPro.getPkValue().toString()));
            throw new KDBizException(ResManager.loadKDString("系统错误，生成下游单据报错，请联系管理员。", "ProjectApprovalHelper_34", "pmgt-pmas-business", new Object[0]));
        }

        // 释放占用金额，控制并调整模式下调用预算调整接口
        try {
            // With the occupy-control mode the audit call returns without returning budget. With
            // the adjust-control mode the unsubmitoccupy registration is returned before the
            // adjust interface is invoked.
            returnOccupyAmtAndClearRecord(appPro, "audit", "unsubmitoccupy");
            String budgetControlMode = appPro.getString(BUDGET_CONTROL_MODE);
            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                BudgetCtrlHelper.invokeAdjustInterface(appPro, BudgetCtrlEnum.AUDIT);
            }
        } catch (Exception e){
            logger.error("Sync_create_biz_bill_error", e);
            deleteSysProject(context.getSysPro());
            deleteAssociation(Long.valueOf(appPro.getPkValue().toString()));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 删除关联立项单据和预算数据库中的项目名称和项目
     * @param proApproval 当前审批单据
     * */
    public static void deleteProjectProposalAndBudgetDataBase(DynamicObject proApproval){
        // Order matters only for saving. deleteFromProjectproposal saves the proposal itself,
        // while the budget bases are collected and saved together at the end; with no budget base
        // found, an empty array is saved.
        List<DynamicObject> budgetDataBaseList = new ArrayList<>();
        deleteFromProjectproposal(proApproval);
        deleteFromBudgetDataBase(proApproval,budgetDataBaseList);
        SaveServiceHelper.save(budgetDataBaseList.toArray(new DynamicObject[budgetDataBaseList.size()]));
    }

    /**
     * 为指定的立项单据和预算数据库添加关联的项目ID和项目名称
     * @param appPro 当前审批单据
     * */
    public static void syncProjectProposalAndBudgetDataBase(DynamicObject appPro){
        // Links the approval into the proposal first and then into the budget bases, each saved as
        // it is edited.
        syncToProjectproposal(appPro);
        syncToBudgetDataBase(appPro);
    }

    /**
     * Pushes the approval's work rows into pmas_projectsupervision only when there are any. The
     * approval is stored first, since the push reads the stored bill and backupsSupervision adds
     * rows in memory. The three link tables listed are the same ones deleteAssociation clears for
     * this approval id.
     */
    public static void saveSupervisionAuto(DynamicObject dataEntity) {
        DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
        if (workEntry != null && !workEntry.isEmpty()){
            List<AssociatedTableModel> tableModels = Arrays.asList(
                    new AssociatedTableModel("cr", "t_pmas_prosupervision_tc"),
                    new AssociatedTableModel("cr", "t_pmas_prosupervision_lk"),
                    new AssociatedTableModel("cr", "t_pmas_supervision_lk"));
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            AutoPushOperation ato = new AutoPushOperation(dataEntity.getPkValue(), push_source_approval
                    , "pmas_projectsupervision", appId, null, tableModels);
            ato.pushAction();
        }
    }

    /**
     * "audit" points the approval's income contract at the project and "unaudit" clears it; any
     * other operation, or no linked contract, leaves it untouched.
     */
    public static void updateInContract(DynamicObject appro,DynamicObject pro,String operate){
        DynamicObject inContractObj = appro.getDynamicObject("incontract");
        if (inContractObj != null){
            DynamicObject inContract = BusinessDataServiceHelper.loadSingle(inContractObj.getPkValue(), "pmct_incontract");
            if (operate.equals("audit")){
                inContract.set("project",pro);
                SaveServiceHelper.update(inContract);
            }else if (operate.equals("unaudit")){
                inContract.set("project",null);
                SaveServiceHelper.update(inContract);
            }
        }
    }

    /**
     * Only approvals flagged isneedpurchaseplan produce a purchase plan, created directly in
     * checked status. Its bill number is the approval's number plus "_PURCHASE".
     * checkOccurUnSysBiz depends on that exact suffix to tell this system plan from plans entered
     * later.
     */
    public static void savePurchasePlan(ApproveContext context){
        DynamicObject approvePro = context.getApprovePro();
        DynamicObject purchaseObj = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_purchaseplan"));
        if (approvePro.getBoolean("isneedpurchaseplan")){
            DynamicObject sysPro = context.getSysPro();
            purchaseObj.set("project",sysPro);
            purchaseObj.set("org",approvePro.get("org"));
            purchaseObj.set("createorg",approvePro.get("createorg"));
            purchaseObj.set("billno",approvePro.getString("billno")+"_PURCHASE");
            purchaseObj.set("billname",String.format(ResManager.loadKDString("%s采购需求计划", "ProjectApprovalHelper_63", "pmgt-pmas-business", new Object[0]), approvePro.getString("billname")));
            purchaseObj.set("applydate",approvePro.get("projectapplydate"));
            purchaseObj.set("currency",approvePro.get("currencyfield"));
            purchaseObj.set("projectbugamt",approvePro.get("projcetbugamt"));
            purchaseObj.set("proyearbudgetamt",approvePro.get("proyearbudgetamt"));
            purchaseObj.set("purchasescale",approvePro.get("purchasescale"));
            purchaseObj.set("creator",approvePro.get("creator"));
            purchaseObj.set("auditor",approvePro.get("auditor"));
            purchaseObj.set("createtime",new Date());
            purchaseObj.set("auditdate",new Date());
            purchaseObj.set("billstatus",StatusEnum.CHECKED.getValue());

            DynamicObjectCollection purchaseEntries = purchaseObj.getDynamicObjectCollection("purchaseplanentry");
            DynamicObjectCollection approPurchaseEntry = approvePro.getDynamicObjectCollection("purchaseplanentry");
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (DynamicObject entry : approPurchaseEntry) {
                DynamicObject purchaseEntry = new DynamicObject(purchaseEntries.getDynamicObjectType());
                purchaseEntry.set("entryamount", entry.get("purchaseamount"));
                purchaseEntry.set("entrybaseunit", entry.get("purchasebaseunit"));
                purchaseEntry.set("entrydescription", entry.get("purchasedescription"));
                purchaseEntry.set("entrygroup", entry.get("purchasegroup"));
                purchaseEntry.set("entrymaterial", entry.get("purchasematerial"));
                purchaseEntry.set("entryprice", entry.get("purchaseprice"));
                purchaseEntry.set("entryqty", entry.get("purchaseqty"));
                // The header total is the running sum of every row's purchaseamount; for example,
                // rows of 100 and 250 give 350.
                totalAmount = totalAmount.add(entry.getBigDecimal("purchaseamount"));
                purchaseEntries.add(purchaseEntry);
            }
            purchaseObj.set("totalamount",totalAmount);
            SaveServiceHelper.save(new DynamicObject[]{purchaseObj});
        }
    }

    // 项目目标
    public static void saveProGoal(ApproveContext context) {
        // A goal is generated only when the approval's purpose text is non-blank. It is marked
        // issys YES, which lets doDeleteRelateBiz delete it on unaudit and keeps
        // checkOccurUnSysBiz, which looks for issys "0", from treating it as later business.
        DynamicObject approvePro = context.getApprovePro();
        String purpose = approvePro.getString("purpose");
        if (StringUtils.isBlank(purpose)){
            return;
        }
        DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectobjective"));
        DynamicObject sysPro = context.getSysPro();
        goal.set("project",sysPro);
        goal.set("billname",String.format(ResManager.loadKDString("%s_项目目标", "ProjectApprovalHelper_17", "pmgt-pmas-business", new Object[0]), sysPro.get("name")));
        DynamicObject org = approvePro.getDynamicObject("org");
        // The bill number comes from the code rule of the approval's organisation. When the rule
        // yields nothing, the fallback is the project number plus "_GOAL".
        String billNo = CodeRuleHelper.getBillNo("pmas_projectobjective", goal, org.getPkValue().toString());
        if(StringUtils.isEmpty(billNo)){
            billNo = sysPro.get("number")+"_GOAL";
        }
        goal.set("billno",billNo);
        goal.set("org",org);
        goal.set("issys", DefaultEnum.YES.getValue());
        goal.set("projkind",approvePro.get("kind"));
        goal.set("objstatus",ProjValidEnum.VALID.getValue());
        goal.set("billstatus",StatusEnum.CHECKED.getValue());
        goal.set("creator",approvePro.get("creator"));
        Date now = new Date();
        goal.set("createtime",now);
        goal.set("auditor",approvePro.get("auditor"));
        goal.set("auditdate",now);
        goal.set("modifier",approvePro.get("modifier"));
        goal.set("modifytime",now);
        goal.set("version",BigDecimal.ONE);
        goal.set("objective",purpose);
        goal.set("createorg",approvePro.get("createorg"));
        SaveServiceHelper.save(new DynamicObject[]{goal});
    }

    /**
     * Builds the system team bill from the approval's internal and external team entries and
     * always stores it in the context. It is saved only when either entry has rows. The
     * current-team tables are then filled from the rows of that bill rather than from the
     * approval.
     */
    public static void saveProTeamBill(ApproveContext context) {
        DynamicObject proTeam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_team"));
        // The id is set before the code-rule call, so the number is generated for a record that
        // already has its key.
        proTeam.set("id",ORM.create().genLongId("pmas_team"));
        DynamicObject sysPro = context.getSysPro();
        DynamicObject approvePro = context.getApprovePro();
        proTeam.set("project",sysPro);
        proTeam.set("billname",String.format(ResManager.loadKDString("%s_项目团队", "ProjectApprovalHelper_18", "pmgt-pmas-business", new Object[0]), sysPro.get("name")));
        DynamicObject org = approvePro.getDynamicObject("org");
        String billNo = CodeRuleHelper.getBillNo("pmas_team", proTeam, org.getPkValue().toString());
        if(StringUtils.isEmpty(billNo)){
            billNo = sysPro.get("number")+"_TEAM";
        }
        proTeam.set("billno",billNo);
        proTeam.set("proleader",approvePro.getDynamicObject("proleader"));
        proTeam.set("leaderconttype",approvePro.getString("leaderconttype"));
        proTeam.set("org",org);
        proTeam.set("billstatus",StatusEnum.CHECKED.getValue());
        proTeam.set("projkind",approvePro.get("kind"));
        proTeam.set("issys",DefaultEnum.YES.getValue());
        proTeam.set("type",BillTypeEnum.NEW.getValue());
        proTeam.set("creator",approvePro.get("creator"));
        Date now = new Date();
        proTeam.set("createtime",now);
        proTeam.set("auditor",approvePro.get("auditor"));
        proTeam.set("auditdate",now);
        proTeam.set("modifier",approvePro.get("modifier"));
        proTeam.set("modifytime",now);
        proTeam.set("createorg",approvePro.get("createorg"));
        DynamicObjectCollection teamCollection = proTeam.getDynamicObjectCollection("teamentry");
        DynamicObjectCollection appTeamCollection = approvePro.getDynamicObjectCollection("proappteamentity");
        for(DynamicObject appTeam : appTeamCollection){
            DynamicObject teamEntry = new DynamicObject(teamCollection.getDynamicObjectType());
            teamEntry.set("member",appTeam.get("teamuser"));
            teamEntry.set("role",appTeam.get("teamrole"));
            teamEntry.set("ischarge",appTeam.get("ischarge"));
            teamEntry.set("telno",appTeam.get("teamtelno"));
            teamEntry.set("note",appTeam.get("teamdescription"));
            teamCollection.add(teamEntry);
        }

        DynamicObjectCollection outTeamCollection = proTeam.getDynamicObjectCollection("outerteamentry");
        DynamicObjectCollection outAppTeamCollection = approvePro.getDynamicObjectCollection("teamouterstaffentity");
        for (DynamicObject appTeam : outAppTeamCollection) {
            DynamicObject outTeamEntry = new DynamicObject(outTeamCollection.getDynamicObjectType());
            outTeamEntry.set("outerteamuser", appTeam.get("outerteamuser"));
            outTeamEntry.set("outteamrole", appTeam.get("outteamrole"));
            outTeamEntry.set("outerteamtelno", appTeam.get("outerteamtelno"));
            outTeamEntry.set("outerteamdescription", appTeam.get("outerteamdescription"));
            outTeamEntry.set("outpartner", appTeam.get("outteampartner"));
            outTeamEntry.set("outroleobj", appTeam.get("outroleobj"));
            outTeamEntry.set("outbizpartner", appTeam.get("outbizpartner"));
            outTeamCollection.add(outTeamEntry);
        }
        // 有团队成员时保存项目团队
        context.setProTeam(proTeam);
        // The generate flag is only ever switched on here. A team with no members leaves the flag
        // as the context already held it.
        if(!appTeamCollection.isEmpty()||!outAppTeamCollection.isEmpty()){
            context.setGenerateTeam(true);
            SaveServiceHelper.save(new DynamicObject[]{proTeam});
        }
        if(context.isGenerateTeam()){
            ArrayList<DynamicObject> teamMembers = new ArrayList<>();
            DynamicObjectCollection members = context.getProTeam().getDynamicObjectCollection("teamentry");
            if(!CollectionUtils.isEmpty(members)){
                for (DynamicObject member : members) {
                    // Each internal team row becomes one pmas_nowteam row for the project, and all
                    // rows are saved in one batch.
                    DynamicObject nowTeam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
                    nowTeam.set("project",context.getSysPro());
                    nowTeam.set("member",member.get("member"));
                    nowTeam.set("role",member.get("role"));
                    nowTeam.set("telno",member.get("telno"));
                    nowTeam.set("ischarge",member.get("ischarge"));
                    nowTeam.set("description",member.get("note"));
                    teamMembers.add(nowTeam);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"),teamMembers.toArray(new DynamicObject[teamMembers.size()]));
            }

            ArrayList<DynamicObject> outteamMembers = new ArrayList<>();
            DynamicObjectCollection outMembers = context.getProTeam().getDynamicObjectCollection("outerteamentry");
            if(!CollectionUtils.isEmpty(outMembers)){
                for (DynamicObject member : outMembers) {
                    // External rows go to pmas_outnowteam with the partner, role object and
                    // business partner that existsOutMember and getOutNowTeamMenbers read later.
                    DynamicObject outNowTeam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
                    outNowTeam.set("project",context.getSysPro());
                    outNowTeam.set("member", member.get("outerteamuser"));
                    outNowTeam.set("role", member.get("outteamrole"));
                    outNowTeam.set("telno", member.get("outerteamtelno"));
                    outNowTeam.set("description", member.get("outerteamdescription"));
                    outNowTeam.set("outpartner", member.get("outpartner"));
                    outNowTeam.set("roleobj", member.get("outroleobj"));
                    outNowTeam.set("outbizparter", member.get("outbizpartner"));
                    outteamMembers.add(outNowTeam);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"), outteamMembers.toArray(new DynamicObject[outteamMembers.size()]));
            }
        }
    }

    /**
     * Sets the approval's "pro" to the new project before creating the fund source. The approval's
     * apply date is used, with its creation time as the fallback when the apply date is empty.
     */
    public static void saveFundSource(ApproveContext context) {
        DynamicObject approvePro = context.getApprovePro();
        DynamicObject sysPro = context.getSysPro();
        approvePro.set("pro",sysPro);
        Date applyDate = approvePro.getDate("projectapplydate");
        if (applyDate == null){
            applyDate = approvePro.getDate("createtime");
        }
        SynFunSourceHelper.createFunSource(approvePro,applyDate,"pmas_pro_approval");
    }

    /**
     * 生成总体预算
     */
    public static void saveTotalBudget(ApproveContext context, BudgetSourceTypeEnum budgetSourceTypeEnum) {
        // Builds a checked, system-made pmas_totalbudget from the budgetout rows; a zero overall
        // out-budget sum produces nothing. After saving, the total budget-control data is
        // refreshed from a reloaded copy when project budget control is enabled.
        DynamicObject approvePro = context.getApprovePro();
        DynamicObjectCollection appBudgetCol = approvePro.getDynamicObjectCollection("budgetout");
        // 总预算金额是0，不生成数据
        if (approvePro.getBigDecimal("prooutbudgetsumamt").compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudget");
        DynamicObject totalBudget = new DynamicObject(dt);
        totalBudget.set("id", ORM.create().genLongId("pmas_totalbudget"));
        setBudgetCommonField(budgetSourceTypeEnum, context, appBudgetCol, totalBudget);
        ProjectBudgetGenerateHelper.generateProjectBudget(totalBudget,budgetSourceTypeEnum.getValue());
        SaveServiceHelper.save(new DynamicObject[]{totalBudget});
        // 启用项目预算控制时更新总预算控制数据
        boolean enableProBudgetCtrl = ProjectPermFilterHelper.getEnableProBudgetSysParam();
        if (enableProBudgetCtrl) {
            ProBudgetControlHelper.updateTotalBudgetCtrlData(BusinessDataServiceHelper.loadSingle(totalBudget.getPkValue(), "pmas_totalbudget"));
        }
    }

    /**
     * 生成支出预算
     */
    public static void saveOutBudget(ApproveContext context, BudgetSourceTypeEnum budgetSourceTypeEnum) {
        // A zero out amount produces no pmas_outbudget. The control mode and cost-control flag are
        // always copied. The budget period and budget-project fields are copied only for the
        // adjust-control mode, which is the mode that later invokes the adjust interface.
        DynamicObject approvePro = context.getApprovePro();
        DynamicObjectCollection appBudgetCol = approvePro.getDynamicObjectCollection("budgetout");
        // 支出金额是0，不编入数据
        if (approvePro.getBigDecimal("outamount").compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmas_outbudget");
        DynamicObject outBudget = new DynamicObject(dt);
        outBudget.set("id", ORM.create().genLongId("pmas_outbudget"));
        String budgetControlMode = approvePro.getString(BUDGET_CONTROL_MODE);
        outBudget.set(BUDGET_CONTROL_MODE, budgetControlMode);
        outBudget.set(PROJECT_COST_CONTROL, approvePro.get(PROJECT_COST_CONTROL));
        // 控制并调整模式下同步预算项目信息
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            outBudget.set(BUDGETPERIOD, approvePro.get(BUDGETPERIOD));
            outBudget.set(BUDGETPRONAME, approvePro.get(BUDGETPRONAME));
            outBudget.set(BUDGETPRONUMBER, approvePro.get(BUDGETPRONUMBER));
            outBudget.set(BUDGETPRO, approvePro.get(BUDGETPRO));
        }
        outBudget.set("splittype", approvePro.get("splittype"));
        outBudget.set("projectapplydate", approvePro.get("projectapplydate"));
        setBudgetCommonField(budgetSourceTypeEnum, context, appBudgetCol, outBudget);
        // 包含 承接信息 和 实际预算组成
        setControlInfoEntry(approvePro, outBudget);
        setRealBudgetEntry(approvePro, outBudget);
        ProjectBudgetGenerateHelper.generateProjectBudget(outBudget,budgetSourceTypeEnum.getValue());
        SaveServiceHelper.save(new DynamicObject[]{outBudget});
        boolean enableProBudgetCtrl = ProjectPermFilterHelper.getEnableProBudgetSysParam();
        if (enableProBudgetCtrl) {
            ProBudgetControlHelper.updateYearBudgetCtrlData(outBudget);
        }
    }

    /**
     * 设置预算单的公共字段及预算分录
     */
    public static void setBudgetCommonField(BudgetSourceTypeEnum budgetSourceTypeEnum, ApproveContext context, DynamicObjectCollection appBudgetCol, DynamicObject budget) {
        // Shared by the out, in and total budgets: the source type picks the bill-number rule, the
        // name template and the amount fields. All three get the same currency, status, system and
        // version fields, and then the tree entry is copied with new ids.
        DynamicObject sysPro = context.getSysPro();
        DynamicObject approvePro = context.getApprovePro();
        budget.set("project", sysPro);
        DynamicObject org = approvePro.getDynamicObject("org");
        Object proName = sysPro.get("name");
        ILocaleString proNameLocal = sysPro.getLocaleString("name");
        // The localized project name is preferred for the budget name; the raw "name" value is
        // used only when no locale value exists.
        if (proNameLocal != null && proNameLocal.getLocaleValue() != null) {
            proName = proNameLocal.getLocaleValue();
        }
        String billNo;
        if(BudgetSourceTypeEnum.OUT == budgetSourceTypeEnum){
            billNo = CodeRuleHelper.getBillNo("pmas_outbudget", budget, org.getPkValue().toString());
            // With no code rule number, the budget falls back to the bare project number.
            if (StringUtils.isEmpty(billNo)) {
                billNo = sysPro.getString("number");
            }
            budget.set("name",String.format(ResManager.loadKDString("%s_预算支出", "ProjectApprovalHelper_20" , "pmgt-pmas-business", new Object[0]), proName));
            budget.set("totalamount", approvePro.get("outamount"));
            budget.set("oritotalamount", approvePro.get("orioutamount"));
            budget.set("totalyearamt", approvePro.getBigDecimal("proyearbudgetamt"));
            budget.set("oritotalyearamt", approvePro.getBigDecimal("oriproyearbudgetamt"));
        }else if(BudgetSourceTypeEnum.IN == budgetSourceTypeEnum){
            billNo = CodeRuleHelper.getBillNo("pmas_inbudget", budget, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                billNo = sysPro.getString("number");
            }
            budget.set("name",String.format(ResManager.loadKDString("%s_预算收入", "ProjectApprovalHelper_21" , "pmgt-pmas-business", new Object[0]), proName));
            budget.set("totalamount", approvePro.get("inamount"));
            budget.set("oritotalamount", approvePro.get("oriinamount"));
            budget.set("totalyearamt", approvePro.getBigDecimal("proyearbudgetamt"));
            budget.set("oritotalyearamt", approvePro.getBigDecimal("oriproyearbudgetamt"));
        }else {
            billNo = CodeRuleHelper.getBillNo("pmas_totalbudget", budget, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                billNo = sysPro.getString("number");
            }
            budget.set("name",String.format(ResManager.loadKDString("%s_总体预算", "ProjectApprovalHelper_35" , "pmgt-pmas-business", new Object[0]), proName));
            budget.set("totalamount", approvePro.get("prooutbudgetsumamt"));
            budget.set("oritotalamount", approvePro.get("oriprooutbudgetsumamt"));
            budget.set("proapprovalamt", approvePro.getBigDecimal("projcetbugamt"));
            budget.set("oriproapprovalamt", approvePro.getBigDecimal("oriprojcetbugamt"));
            budget.set("projectapplydate", approvePro.getDate("projectapplydate"));
            budget.set("planbegindate", approvePro.getDate("planbegindate"));
            budget.set("planenddate", approvePro.getDate("planenddate"));
        }
        budget.set("billno", billNo);
        //设置原币字段
        budget.set("oricurrency", approvePro.get("oricurrency"));
        budget.set("exratetable", approvePro.get("exratetable"));
        budget.set("exchangedate", approvePro.get("exchangedate"));
        budget.set("exchangerate", approvePro.get("exchangerate"));
        budget.set("convertmode", approvePro.get("convertmode"));
        budget.set("org", org);
        budget.set("billstatus", StatusEnum.CHECKED.getValue());
        budget.set("budgetstage", approvePro.get("budgetstage"));
        budget.set("issys", DefaultEnum.YES.getValue());
        budget.set("isvalid", DefaultEnum.YES.getValue());
        budget.set("type", BillTypeEnum.NEW.getValue());
        budget.set("sourcetype", budgetSourceTypeEnum.getValue());
        budget.set("creator", approvePro.get("creator"));
        budget.set("createorg", approvePro.get("createorg"));
        Date now = new Date();
        budget.set("createtime", now);
        budget.set("auditor", approvePro.get("auditor"));
        budget.set("auditdate", now);
        budget.set("modifier", approvePro.get("modifier"));
        budget.set("modifytime", now);
        budget.set("currency", approvePro.get("currencyfield"));
        budget.set("version", 1.0);
        budget.set("group", approvePro.get("kind"));

        // 分录字段赋值——start
        DynamicObjectCollection budgetCollection = budget.getDynamicObjectCollection("treeentryentity");
        // Only out and in budgets get a year; it is the first of January of the apply date's year
        // at local midnight. A missing apply date leaves the year empty.
        if(BudgetSourceTypeEnum.TOTAL != budgetSourceTypeEnum){
            Date applyDate = approvePro.getDate("projectapplydate");
            if (applyDate != null){
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    budget.set("year",sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("ProjectApprovalHelper#日期转换错误：{}",e.getMessage());
                }
            }
        }

        // Maps each approval entry's primary key to a newly reserved budget-entry id, so parent
        // links can be rewritten after all rows exist. One id per approval row is reserved from
        // the t_pmas_budgetentry sequence.
        HashMap<Long,Long> idMaps = new HashMap<>();
        long[] ids = DB.genLongIds("t_pmas_budgetentry",appBudgetCol.size());
        int i = 0;
        if(BudgetSourceTypeEnum.OUT == budgetSourceTypeEnum){
            for (DynamicObject appBudget : appBudgetCol) {
                DynamicObject budgetEntry = new DynamicObject(budgetCollection.getDynamicObjectType());

                // The cast requires the approval entry keys to be Long values.
                Long pkValue = (Long) appBudget.getPkValue();

                idMaps.put(pkValue,ids[i]);
                // The new id is written straight into the row's primary key, so the pid rewrite
                // below can use it before the budget is saved.
                budget.getDataEntityType().getPrimaryKey().setValueFast(budgetEntry,ids[i]);
                i++;
                budgetEntry.set("seq", appBudget.get("seq"));
                budgetEntry.set("pid", appBudget.get("pid"));
                // 预算名称编码 应该是 支出预算金额的事项性质编码
                budgetEntry.set("budgetitemnum", appBudget.get("outitemnumber"));
                budgetEntry.set("budgetitemname", appBudget.get("outitemname"));
                budgetEntry.set("budgetitem", appBudget.get("outitem"));
                budgetEntry.set("descriptionentry", appBudget.get("outdescription"));
                budgetEntry.set("budgetamount", appBudget.get("bdoutamount"));
                budgetEntry.set("oribudgetamount", appBudget.get("oribdoutamount"));
                budgetEntry.set("itemtotalamount", appBudget.get("outbudsumamount"));
                budgetEntry.set("oriitemtotalamount", appBudget.get("orioutbudsumamount"));
                budgetEntry.set("projectbudgetitem", appBudget.get("parentbudgetitem"));
                budgetEntry.set("parentbugamt", appBudget.get("pbudgetamount"));
                budgetEntry.set("parentprobudget", appBudget.get("parentbudgetitem"));
                budgetCollection.add(budgetEntry);
            }
        }else if(BudgetSourceTypeEnum.IN == budgetSourceTypeEnum){
            for (DynamicObject appBudget : appBudgetCol) {
                DynamicObject budgetEntry = new DynamicObject(budgetCollection.getDynamicObjectType());
                Long pkValue = (Long) appBudget.getPkValue();

                idMaps.put(pkValue,ids[i]);
                budget.getDataEntityType().getPrimaryKey().setValueFast(budgetEntry,ids[i]);
                i++;
                budgetEntry.set("seq", appBudget.get("seq"));
                budgetEntry.set("pid", appBudget.get("pid"));
                // 预算名称编码 应该是 收入预算金额的事项性质编码
                budgetEntry.set("budgetitemnum", appBudget.get("initemnumber"));
                budgetEntry.set("budgetitemname", appBudget.get("initemname"));
                budgetEntry.set("budgetitem", appBudget.get("initem"));
                budgetEntry.set("descriptionentry", appBudget.get("indescription"));
                budgetEntry.set("budgetamount", appBudget.get("bdinamount"));
                budgetEntry.set("oribudgetamount", appBudget.get("oribdinamount"));
                budgetCollection.add(budgetEntry);
            }
        }else {

            // For the total budget, rows are also matched against pmas_projectbudget records
            // already saved for the project.
            QFilter projectFilter = new QFilter("project", "=", sysPro.getPkValue());
            DynamicObject[] projectBudgetItemList = BusinessDataServiceHelper.load("pmas_projectbudget", String.join(",", "number", "budgetitem"), new QFilter[]{projectFilter});

            for (DynamicObject appBudget : appBudgetCol) {
                DynamicObject budgetEntry = new DynamicObject(budgetCollection.getDynamicObjectType());

                Long pkValue = (Long) appBudget.getPkValue();

                idMaps.put(pkValue,ids[i]);
                budget.getDataEntityType().getPrimaryKey().setValueFast(budgetEntry,ids[i]);
                i++;
                budgetEntry.set("seq", appBudget.get("seq"));
                budgetEntry.set("pid", appBudget.get("pid"));
                // 预算名称编码 应该是 支出预算金额的事项性质编码
                budgetEntry.set("budgetitemnum", appBudget.get("outitemnumber"));
                budgetEntry.set("budgetitemname", appBudget.get("outitemname"));
                budgetEntry.set("budgetitem", appBudget.get("outitem"));
                budgetEntry.set("descriptionentry", appBudget.get("outdescription"));
                budgetEntry.set("projectbudgetitem", appBudget.get("parentbudgetitem"));
                budgetEntry.set("parentbugamt", appBudget.get("outpbudsumamount"));
                budgetEntry.set("parentprobudget", appBudget.get("parentbudgetitem"));

                budgetEntry.set("budgetamount", appBudget.get("outbudsumamount"));
                budgetEntry.set("oribudgetamount", appBudget.get("orioutbudsumamount"));
                // 按编码匹配已有的项目预算项
                Optional<DynamicObject> optional = Arrays.stream(projectBudgetItemList).filter(dyn -> appBudget.get("outitemnumber").equals(dyn.getString("number"))).findFirst();
                if (optional.isPresent()) {
                    budgetEntry.set("projectbudgetitem",optional.get());
                }
                budgetCollection.add(budgetEntry);
            }
        }
        // 将父级id替换为新生成的分录id
        for(DynamicObject budgetItem : budgetCollection){
            Long newParentId = idMaps.get(budgetItem.get("pid"));
            budgetItem.set("pid",newParentId == null ? 0l: newParentId);
        }
        // 分录字段赋值——end
    }

    /**
     * 承接信息赋值
     */
    public static void setControlInfoEntry(DynamicObject approve, DynamicObject outBudget) {
        // Copies each control-information row into the out budget. The difference amount starts
        // equal to the undertaken amount, and every row is flagged thisnew "1".
        DynamicObjectCollection appControlInfoEntry = approve.getDynamicObjectCollection("controlinfoentry");
        DynamicObjectCollection outBudgetControlInfoEntry = outBudget.getDynamicObjectCollection("controlinfoentry");
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        for (DynamicObject appControlInfo : appControlInfoEntry) {
            DynamicObject outBudgetControlInfo = new DynamicObject(type);
            outBudgetControlInfo.set("seq", appControlInfo.get("seq"));
            outBudgetControlInfo.set("ctrlbudgetitem", appControlInfo.get("ctrloutitem"));
            outBudgetControlInfo.set("ctrlbudgetitemname", appControlInfo.get("ctrloutitemname"));
            outBudgetControlInfo.set("undertakeorg", appControlInfo.get("undertakeorg"));
            outBudgetControlInfo.set("undertakeperiod", appControlInfo.get("undertakeperiod"));
            outBudgetControlInfo.set("currentratio", appControlInfo.get("undertakeratio"));
            outBudgetControlInfo.set("currentamt", appControlInfo.get("undertakeamt"));
            outBudgetControlInfo.set("entryproname", appControlInfo.get("entryproname"));
            outBudgetControlInfo.set("entrypronumber", appControlInfo.get("entrypronumber"));
            outBudgetControlInfo.set("entryproid", appControlInfo.get("entryproid"));
            outBudgetControlInfo.set("differenceamt", appControlInfo.get("undertakeamt"));
            outBudgetControlInfo.set("thisnew", "1");
            outBudgetControlInfoEntry.add(outBudgetControlInfo);
        }
    }

    /**
     * 实际预算组成赋值
     *
     * @param approve 审批单
     */
    public static void setRealBudgetEntry(DynamicObject approve, DynamicObject outBudget) {
        // Copies the approval's actual-budget composition rows field by field into the out
        // budget's entry of the same name.
        DynamicObjectCollection realBudgetEntryCol = approve.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectCollection outBudgetControlInfoEntry = outBudget.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
            DynamicObject outBudgetControlInfo = new DynamicObject(type);
            outBudgetControlInfo.set("seq", realBudgetEntry.get("seq"));
            outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
            outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
            outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
            outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
            outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
            outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
            outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
            outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
            outBudgetControlInfoEntry.add(outBudgetControlInfo);
        }
    }

    /**
     * Builds the income budget as a pmas_budget record, although its bill number comes from the
     * pmas_inbudget code rule inside setBudgetCommonField; a zero income amount produces nothing.
     * Year budget-control data is refreshed only when project budget control is enabled.
     */
    public static void saveInBudget(ApproveContext context,BudgetSourceTypeEnum budgetSourceTypeEnum){
        DynamicObject approvePro = context.getApprovePro();
        DynamicObjectCollection appBudgetCol = approvePro.getDynamicObjectCollection("budgetin");
        // 收入金额是0，不编入数据
        if (approvePro.getBigDecimal("inamount").compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        DynamicObject budget = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budget"));
        budget.set("id",ORM.create().genLongId("pmas_budget"));
        setBudgetCommonField(budgetSourceTypeEnum,context, appBudgetCol, budget);
        ProjectBudgetGenerateHelper.generateProjectBudget(budget,budgetSourceTypeEnum.getValue());
        SaveServiceHelper.save(new DynamicObject[]{budget});
        // 启用项目预算控制时更新年度预算控制数据
        boolean enableProBudgetCtrl = ProjectPermFilterHelper.getEnableProBudgetSysParam();
        if (enableProBudgetCtrl) {
            ProBudgetControlHelper.updateYearBudgetCtrlData(budget);
        }

    }

    /**
     * 更新项目状态
     */
    public static void saveProStatus(ApproveContext context){
        // The approval is related to the project first, and only then is the project moved to the
        // proposal stage with status APPROVAL_SUCC.
        DynamicObject sysPro = context.getSysPro();
        // 先关联项目，再变更项目状态
        StageStatusHelper.relateProject(context.getApprovePro());
        StageStatusHelper.changeStatus(sysPro,ProjectStageEnum.PROPOSALSTAGE_S,ProjectStatusEnum.APPROVAL_SUCC);

    }

    /**
     * 删除已生成的项目
     * @param pro 项目，如果项目为空则不删除。
     */
    public static void deleteSysProject(DynamicObject pro){
        // Deletes only projects whose systemtype is PMGT, in a separate transaction; null or other
        // projects are left alone. If the deleted project had a parent and that parent has no
        // children left, the parent is marked as a leaf again.
        if(pro ==null){
            return ;
        }
        String systemType = pro.getString("systemtype");
        if(!StringUtil.equals(systemType, "PMGT")){
            return ;
        }
        try(TXHandle h = TX.requiresNew()){
            try{
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_project"),new Object[]{pro.getPkValue()});
            }catch (Exception e){
                h.markRollback();
                throw e;
            }
        }
        DynamicObject parent = pro.getDynamicObject("parent");
        if(parent != null){
            QFilter parentFilter = new QFilter("parent","=",parent.getPkValue());
            // An empty field list is enough here; the result is only used to count the remaining
            // children.
            DynamicObject[] sonPros = BusinessDataServiceHelper.load("bd_project", "", new QFilter[]{parentFilter});
            if (sonPros.length == 0){
                parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),"bd_project");
                parent.set("isleaf",1);
                try(TXHandle h = TX.requiresNew()){
                    try{
                        SaveServiceHelper.save(new DynamicObject[]{parent});
                    }catch (Exception e){
                        h.markRollback();
                        throw e;
                    }
                }
            }

        }
    }

    /**
     * 根据审批单id删除关联的数据。
     * @param approvalId 删除审批单id
     */
    public static void deleteAssociation(Long approvalId){
        // Clears both sets of push links recorded for this approval id: the project links written
        // by saveSysProAuto and the supervision links written by saveSupervisionAuto.
        List<AssociatedTableModel> tableModels = new ArrayList<>(Arrays.asList
                (new AssociatedTableModel("sys","t_bd_project_tc"),
                        new AssociatedTableModel("sys", "t_bd_project_lk")));
        AutoPushUtil.deleteAssociation(approvalId,tableModels);
        tableModels = Arrays.asList(new AssociatedTableModel("cr", "t_pmas_prosupervision_tc"), new AssociatedTableModel("cr", "t_pmas_prosupervision_lk"), new AssociatedTableModel("cr", "t_pmas_supervision_lk"));
        AutoPushUtil.deleteAssociation(approvalId,tableModels);
    }

    /**
     *  判断审批单生成的项目是否被审批单以外的业务引用
     * @param project 审批单生成的项目
     */
    public static boolean CheckProIsQuoteByBiz(DynamicObject project){
        // Reloads the project and only examines PMGT projects, so any other project returns false.
        // References from the approval entity itself are ignored. A reference reported from any
        // table other than t_pmas_pro_approval returns true.
        List <String> ignoreRefEntityIds = new ArrayList<>();
        ignoreRefEntityIds.add("pmas_pro_approval");
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
        String systemtype = project.getString("systemtype");
        if (StringUtils.equals("PMGT",systemtype)){

            Map<Object, BaseDataCheckRefrenceResult> map = BaseDataRefrenceHelper.checkRefrenced("bd_project", new Object[] {
                    project.getPkValue() }, ignoreRefEntityIds, null, null);
            if (map.get(project.getPkValue()) != null){
                BaseDataCheckRefrenceResult baseDataCheckRefrenceResult = map.get(project.getPkValue());
                BaseDataRefenceKey refenceKey = baseDataCheckRefrenceResult.getRefenceKey();
                String refTable = refenceKey.getRefTable();
                if (!StringUtils.equals("t_pmas_pro_approval",refTable)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验审批单生成的项目是否有其他业务单据引用
     * @param project 审批单生成的项目
     * @param proApp 审批单
     * @param operation 校验时机
     */
    public static void checkProQuoteByBiz(DynamicObject project,DynamicObject proApp,String operation){
        // Walks every reference to the project. References from the generated tables and from the
        // ignored entities are skipped. Contract entities count only when a contract of the
        // matching pay direction exists. Any other reference blocks "unaudit" and "delete" with a
        // message naming the project number and the referencing entity. Other operation values
        // never throw, and a null project is skipped.
        if (project == null){
            return;
        }

        List <String> refTables = new ArrayList<>(10);
        refTables.add("t_pmas_pro_approval");
        refTables.add("t_pmas_projectbudget");
        refTables.add("t_pmas_nowteam");
        refTables.add("t_pmas_projteam");
        refTables.add("t_pmas_prostatusentry");
        refTables.add("t_pmas_fundsource");
        refTables.add("t_pmas_projectobjective");
        refTables.add("t_pmas_budget");
        refTables.add("t_pmas_outnowteam");
        refTables.add("t_pmco_budgetrecord");
        refTables.add("t_pmfs_supervisperform");
        refTables.add("t_pmbs_workexecution");
        refTables.add("t_pmas_prosupervision");
        refTables.add("t_pmas_supervision");
        refTables.add("t_pmas_purchaseplan");

        List<String> ingoreRefEntityList = new ArrayList<>(10);
        ingoreRefEntityList.add("pmct_contracttpl");
        ingoreRefEntityList.add("pmct_revisiontpl");
        ingoreRefEntityList.add("pmct_addagreementtpl");
        ingoreRefEntityList.add("pmct_claimbilltpl");
        ingoreRefEntityList.add("pmct_clarificbilltpl");
        ingoreRefEntityList.add("pmct_contract_settle_tpl");
        ingoreRefEntityList.add("pmct_finalsettletpl");
        ingoreRefEntityList.add("pmas_addtmemberbatch");
        ingoreRefEntityList.add("pmas_totalbudgetctrl");
        ingoreRefEntityList.add("pmas_ybudgetctrl");
        ingoreRefEntityList.add("pmas_ybudgetctrldetail");
        ingoreRefEntityList.add("pmas_tbudgetctrldetail");
        ingoreRefEntityList.add("pmas_budgetexerecord");

        // 文档库单据
        ingoreRefEntityList.add("pmdc_doclibname");
        ingoreRefEntityList.add("pmdc_docdirectory");
        ingoreRefEntityList.add("pmdc_docitem");
        ingoreRefEntityList.add("pmdc_docapply");


        List<String> refEntityList = new ArrayList<>(10);
        refEntityList.add("pmct_incontract");
        refEntityList.add("pmct_outcontract");
        refEntityList.add("pmct_incontractrevision");
        refEntityList.add("pmct_outcontractrevision");
        refEntityList.add("pmct_inclaimbill");
        refEntityList.add("pmct_outclaimbill");
        refEntityList.add("pmct_inclarificbill");
        refEntityList.add("pmct_outclarificbill");
        refEntityList.add("pmct_incontract_settle");
        refEntityList.add("pmct_outcontract_settle");
        refEntityList.add("pmct_infinalsettle");
        refEntityList.add("pmct_outfinalsettle");

        BaseDataCheckRefrence checkRef = new BaseDataCheckRefrence();

        List<BaseDataRefenceKey> refList = checkRef.getAllRefs((BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_project"), project.getPkValue());

        DynamicObject inContract = proApp.getDynamicObject("incontract");

        // Lists every entity stored in the contract table, so the income-contract exemption below
        // applies to all of them.
        List<String> refMetaNameList = loadSameTableObjectTypes("t_pmct_contract");

        String systemType = project.getString("systemtype");

        for (BaseDataRefenceKey key : refList) {
            String refEntityKey = key.getRefEntityKey();
            if (!refTables.contains(key.getRefTable()) && !ingoreRefEntityList.contains(refEntityKey)){
                if (refEntityList.contains(refEntityKey)){
                    // 收入类合同单据以 pmct_in 开头，其余为支出类
                    DynamicObject[] contObjs = BusinessDataServiceHelper.load(refEntityKey, "",
                            new QFilter[] { new QFilter("project", "=", project.getPkValue()), new QFilter("paydirection", "=", refEntityKey.startsWith("pmct_in") ? PayDirectionEnum.IN.getValue() : PayDirectionEnum.OUT.getValue()) });
                    if (contObjs.length == 0){
                        continue;
                    }
                }
                boolean checkResult = true;
                MainEntityType dt = EntityMetadataCache.getDataEntityType(refEntityKey);
                AppInfo appInfo = EntityMetadataCache.getAppInfo(dt.getAppId());
                String name = dt.getDisplayName().getLocaleValue();
                // A remaining reference blocks when the project is PMGT or when the referencing
                // entity's application belongs to the PMGT cloud. References from other clouds to
                // non-PMGT projects are allowed.
                if (StringUtil.equals(systemType, "PMGT")){
                    checkResult = false;
                }else if (StringUtil.equals(appInfo.getCloudNum(), "PMGT")){
                    checkResult = false;
                }
                if (!checkResult){
                    if (refMetaNameList.contains(refEntityKey)) {
                        if (inContract != null) {
                            // 项目仅被审批单关联的收入合同引用时不拦截
                            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                            // Fetching at most two keys is enough to tell "exactly one" from "more
                            // than one". When the single contract referencing the project is the
                            // approval's own income contract, updateInContract will clear it, so
                            // the reference does not block.
                            List<Object> list = QueryServiceHelper.queryPrimaryKeys(refEntityKey, new QFilter[]{projectFilter}, "id", 2);
                            if (list.size() == 1) {
                                projectFilter.and("id","=",inContract.getPkValue());
                                boolean exists = QueryServiceHelper.exists(refEntityKey, new QFilter[]{projectFilter});
                                if (exists){
                                    continue;
                                }
                            }
                        }
                    }
                    if (StringUtils.equals(operation,"unaudit")){
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "项目“%1$s”已关联业务单据“%2$s”，无法反审核。请先删除关联的业务单据。",
                                "ProjectApprovalHelper_53",
                                "pmgt-pmas-business",
                                new Object[0]),
                                project.get("number"),
                                StringUtils.isNotEmpty(name) ? name:""));
                    }
                    if (StringUtils.equals(operation,"delete")){
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "项目“%1$s”已关联业务单据“%2$s”，无法删除。请先删除关联的业务单据。",
                                "ProjectApprovalHelper_65",
                                "pmgt-pmas-business",
                                new Object[0]),
                                project.get("number"),
                                StringUtils.isNotEmpty(name) ? name:""));
                    }
                }
            }
        }
    }

    /**
     * 校验项目是否有除立项单据下推的业务单据发生
     * @param project
     */
    public static void checkOccurUnSysBiz(DynamicObject project,DynamicObject proApp){
        // Runs one check after another and throws at the first later business found, naming the
        // project. The "issys" = "0" filters skip the records generated at audit. The
        // purchase-plan check skips the plan whose number is the approval's number plus
        // "_PURCHASE". A null project is not checked.
        if (project == null){
            return;
        }
        // 后续分/子项目立项
        boolean exists = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{
                new QFilter("parentpro", "=", project.getPkValue())});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”被后续项目立项单据的“上级项目”字段引用。",
                    "ProjectApprovalHelper_54",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 项目信息调整
        exists = QueryServiceHelper.exists("pmas_pro_approvaladjust", new QFilter[]{
                new QFilter("pro", "=", project.getPkValue())});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生“项目信息调整”业务。",
                    "ProjectApprovalHelper_67",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 立项金额变更
        exists = QueryServiceHelper.exists("pmas_approval_amtmodify", new QFilter[]{
                new QFilter("project", "=", project.getPkValue())});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生“立项金额变更”业务。",
                    "ProjectApprovalHelper_68",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 项目团队
        exists = QueryServiceHelper.exists("pmas_team", new QFilter[]{
                new QFilter("issys", "=", "0").and(new QFilter("project", "=", project.getPkValue()))});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生“项目团队”业务。",
                    "ProjectApprovalHelper_55",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 项目目标
        exists = QueryServiceHelper.exists("pmas_projectobjective", new QFilter[]{
                new QFilter("issys", "=", "0").and(new QFilter("project", "=", project.getPkValue()))});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生后续“项目目标”业务。",
                    "ProjectApprovalHelper_56",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 资金来源
        exists = QueryServiceHelper.exists("pmas_projfundsource", new QFilter[]{
                new QFilter("issys", "=", "0").and(new QFilter("project", "=", project.getPkValue()))});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生后续“资金来源”业务。",
                    "ProjectApprovalHelper_57",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 预算
        exists = QueryServiceHelper.exists("pmas_budget", new QFilter[]{
                new QFilter("issys", "=", "0").and(new QFilter("project", "=", project.getPkValue()))});
        boolean existsExceBudget = false;
        // The rule depends on the project's budget-control generation. Under the older one, any
        // perform row on a pmas_projectbudget counts. Under the newer one, only an effective
        // pmas_budgetexerecord with a take, execute or take-and-execute action counts.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
        if (!isNew) {
            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
            DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudget","performentry",new QFilter[]{qFilter});
            for (DynamicObject budget : budgets) {
                DynamicObjectCollection exceRecords = budget.getDynamicObjectCollection("performentry");
                if (exceRecords.size() > 0){
                    existsExceBudget = true;
                    break;
                }
            }
        }else {
            Set<String> opactions = new HashSet<>();
            opactions.add(BillFieldTypeEnum.TAKE_OPERATION.getNumber());
            opactions.add(BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            opactions.add(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber());
            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
            qFilter.and("opaction", "in", opactions);
            qFilter.and("iseffect", "=", Boolean.TRUE);
            existsExceBudget = QueryServiceHelper.exists("pmas_budgetexerecord", new QFilter[] {qFilter});
        }
        if (exists || existsExceBudget){
            throw new KDBizException(String.format(ResManager.loadKDString(
                "反审核失败。项目“%s”已发生后续“项目预算”业务。",
                "ProjectApprovalHelper_58",
                "pmgt-pmas-business",
                new Object[0]),
                project.get("name")));
        }

        // 督导项目
        exists = QueryServiceHelper.exists("pmas_projectsupervision", new QFilter[]{
                new QFilter("project", "=", project.getPkValue()).and("syscreation", "=", Boolean.FALSE)});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生后续“督导完成”业务。",
                    "ProjectApprovalHelper_59",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // 非系统生成的督导完成
        exists = QueryServiceHelper.exists("pmfs_supervisionfinish", new QFilter[]{
                new QFilter("project", "=", project.getPkValue()).and("datasource", "!=", SupervisionDatasourceEnum.SYSTEM)});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生后续“督导完成”业务。",
                    "ProjectApprovalHelper_59",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }

        exists = QueryServiceHelper.exists("pmpt_masterplan", new QFilter[]{
                new QFilter("project", "=", project.getPkValue())});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生后续“项目计划编制”业务。",
                    "ProjectApprovalHelper_64",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
        // Matches the number built by savePurchasePlan, so only purchase plans entered later block
        // the unaudit.
        String billno = proApp.getString("billno") + "_PURCHASE";
        exists = QueryServiceHelper.exists("pmas_purchaseplan", new QFilter[]{
                new QFilter("project", "=", project.getPkValue()).and("billno", "!=", billno)});
        if (exists){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "反审核失败。项目“%s”已发生后续“项目采购需求计划”业务。",
                    "ProjectApprovalHelper_66",
                    "pmgt-pmas-business",
                    new Object[0]),
                    project.get("name")));
        }
    }

    /**
     * 删除项目
     * @param appPro 立项单
     * @param pro 删除关联的系统项目
     */
    public static void deleteBDPro(DynamicObject appPro,DynamicObject pro){
        // A PMGT project created by the approval is deleted together with its push links. Any
        // other project is restored from its backup, which is then deleted. Without a backup, its
        // status and budget-project fields are cleared instead. The restored project is saved in
        // its own transaction.
        String systemType = pro.getString("systemtype");
        if (StringUtils.equals(systemType,"PMGT")){
            deleteSysProject(pro);
            deleteAssociation(Long.valueOf(String.valueOf(appPro.getPkValue())));
        }else {
            if(QueryServiceHelper.exists("pmas_projectbackups",pro.getPkValue())){
                DynamicObject backupsPro = BusinessDataServiceHelper.loadSingle(pro.getPkValue(),"pmas_projectbackups");
                pro.set("department",backupsPro.get("department"));
                pro.set("pmascreateorg",backupsPro.get("pmascreateorg"));
                pro.set("group",backupsPro.get("group"));
                pro.set("planbegindate",backupsPro.get("planbegindate"));
                pro.set("planenddate",backupsPro.get("planenddate"));
                pro.set("proaddress",backupsPro.get("proaddress"));
                // Status 0 leaves the project with no status record, the state setProStatus treats
                // as unset.
                pro.set("prostatus",0l);
                pro.set("budgetproname",backupsPro.get("budgetproname"));
                pro.set("budgetpronumber",backupsPro.get("budgetpronumber"));
                DeleteServiceHelper.delete("pmas_projectbackups",new QFilter[]{new QFilter("id","=",pro.getPkValue())});

            }else {
                pro.set("prostatus",0l);
                pro.set("budgetproname","");
                pro.set("budgetpronumber","");
            }
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[] { pro });
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 删除系统根据立项单生成的业务数据
     * @param appPro 立项单
     * @param pro 删除关联的系统项目
     */
    public static void deleteRelateBiz(DynamicObject appPro,DynamicObject pro){
        doDeleteRelateBiz(appPro, pro, true);
    }

    public static void deleteRelateBizExclude(DynamicObject appPro,DynamicObject pro){
        doDeleteRelateBiz(appPro, pro, false);
    }
    /**
     * Clears and saves the approval's status first. When the flag is set, a PMGT project's status
     * is also cleared in its own transaction. Goals, teams, fund sources and budgets are then
     * deleted only when issys marks them as system-made. Budget execution records, project
     * budgets, control records, status records, current team, supervision, performance and
     * purchase plans are deleted for the project whatever their origin.
     */
    private static void doDeleteRelateBiz(DynamicObject appPro,DynamicObject pro, boolean needUpdateSysPro) {
        appPro.set("prostatus",0l);
        SaveServiceHelper.save(new DynamicObject[]{appPro});

        String systemType = pro.getString("systemtype");

        if (StringUtils.equals(systemType,"PMGT") && needUpdateSysPro){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    pro.set("prostatus", 0l);
                    SaveServiceHelper.save(new DynamicObject[]{pro});
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }

        DeleteServiceHelper.delete("pmas_projectobjective",new QFilter[]{new QFilter("issys","=", DefaultEnum.YES.getValue()).and(new QFilter("project","=",pro.getPkValue()))});
        DeleteServiceHelper.delete("pmas_team",new QFilter[]{new QFilter("issys","=", DefaultEnum.YES.getValue()).and(new QFilter("project","=",pro.getPkValue()))});
        DeleteServiceHelper.delete("pmas_projfundsource",new QFilter[]{new QFilter("issys","=", DefaultEnum.YES.getValue()).and(new QFilter("project","=",pro.getPkValue()))});
        DeleteServiceHelper.delete("pmas_budget", new QFilter[] { new QFilter("issys", "=", DefaultEnum.YES.getValue()).and(new QFilter("project", "=", pro.getPkValue())) });
        // Unlinks the income contract, matching the link set by updateInContract at audit.
        updateInContract(appPro,pro,"unaudit");
        DeleteServiceHelper.delete("pmas_budgetexerecord", new QFilter[] {new QFilter("project", "=", pro.getPkValue())});
        DeleteServiceHelper.delete("pmas_projectbudget", new QFilter[] { new QFilter("project", "=", pro.getPkValue()) });
        DeleteServiceHelper.delete("pmas_totalbudgetctrl", new QFilter[] { new QFilter("tproject", "=", pro.getPkValue()) });
        DeleteServiceHelper.delete("pmas_ybudgetctrl", new QFilter[] { new QFilter("yproject", "=", pro.getPkValue()) });
        DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{ new QFilter("project","=",pro.getPkValue())});
        DeleteServiceHelper.delete("pmas_nowteam",new QFilter[]{ new QFilter("project","=",pro.getPkValue())});
        DeleteServiceHelper.delete("pmas_projectsupervision",new QFilter[]{ new QFilter("project","=",pro.getPkValue())});
        DeleteServiceHelper.delete("pmfs_supervisperform", new QFilter[]{ new QFilter("billproject.id", "=", pro.getPkValue())});
        DeleteServiceHelper.delete("pmas_purchaseplan", new QFilter[]{ new QFilter("project", "=", pro.getPkValue())});
    }

    /**
     * 项目状态状态是否存在
     * @param proAppPk 立项单Pk
     * @param projectStage 阶段纬度 number
     * @param projectStatus 状态纬度 number
     * @return
     */
    public static DynamicObject getProStatus(Object proAppPk,String projectStage,String projectStatus ){
        // Finds the status record this approval holds for the given stage and status numbers, or
        // null when there is none.
        QFilter proAppFilter = new QFilter("proapproval", "=", proAppPk);
        QFilter projectStageFilter = new QFilter("projectstage.number", "=", projectStage);
        QFilter projectStatusFilter = new QFilter("projectstatus.number", "=", projectStatus);
        return BusinessDataServiceHelper.loadSingle("pmas_prostatus",
                "project, projectstage, projectstatus, remarks, stagename, proapproval", new QFilter[]{proAppFilter,projectStageFilter,projectStatusFilter});
    }

    /**
     * 更新项目/项目审批单的项目状态并且生成项目状态台账
     * @param proApp 立项审批单
     */
    public static void setProStatus(DynamicObject proApp){

        // Only when the approval is neither reported nor in need of approval is the in-approval
        // status looked up. The project takes that status only if it has none yet. The approval's
        // status records are always deleted and rebuilt by initProStatus.
        Object pro = proApp.get("pro");
        boolean isReport = proApp.getBoolean("isreport");
        boolean needApproval = proApp.getBoolean("needapproval");
        DynamicObject proStatus = null;
        if (!isReport && !needApproval) {
            proStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS_FORM_KEY, "id", new QFilter[]{new QFilter("number", "=", ProjectStatusEnum.APPROVAL_IN.getValue())});
        }
        if (pro != null) {
            Object proId = ((DynamicObject)pro).get("id");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
            if (project !=null && project.getPkValue() !=null){
                Object oldStatus = project.get("prostatus");
                if (oldStatus == null && proStatus !=null){
                    // 更新项目状态为审批中
                    project.set("prostatus",proStatus.getPkValue());
                    try(TXHandle h = TX.requiresNew()){
                        try{
                            SaveServiceHelper.save(new DynamicObject[]{project});
                        }catch (Exception e){
                            h.markRollback();
                            throw e;
                        }
                    }
                }
            }
        }
        // Deleting first keeps initProStatus from adding a second set of records for the same
        // approval.
        DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});
        StageStatusHelper.initProStatus(proApp);
    }

    /**
     * 回退项目状态台账的同时回退项目状态
     * @param proApp 立项审批单
     */
    public static void deleteProStatus(DynamicObject proApp){
        // Clears the project's status in its own transaction and deletes every status record of
        // the project, not just this approval's. The approval is then reloaded, its status cleared
        // and saved, and its own status records deleted.
        Object pro = proApp.get("pro");
        if (pro != null) {
            Object proId = ((DynamicObject)pro).get("id");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
            if (project != null && project.getPkValue() !=null){
                // 清空项目状态
                project.set("prostatus",0);
                try(TXHandle h = TX.requiresNew()){
                    try{
                        SaveServiceHelper.save(new DynamicObject[]{project});
                    }catch (Exception e){
                        h.markRollback();
                        throw e;
                    }
                }
                DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("project", "=", project.getPkValue())});
            }
        }
        // 审批单生成的时间线（台账）全部删除
        DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
        projectApproval.set("prostatus",0);
        SaveServiceHelper.save(new DynamicObject[]{projectApproval});
        DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});
    }

    /**
     * 按预算控制模式返还预算占用金额
     * @param proApp 立项审批单
     * @param curOperate 当前操作
     * @param registerOp 返还操作
     */
    public static void returnOccupyAmtAndClearRecord(DynamicObject proApp, String curOperate, String registerOp) {
        // Returns occupied budget by control mode. Occupy mode returns on every operation except
        // audit and approval confirmation. Adjust mode returns on everything except unaudit, and
        // skips quietly when no budget record exists. Any other mode does nothing. Failures are
        // logged and rethrown as KDBizException carrying the original exception text.
        String budgetControlMode = proApp.getString(BUDGET_CONTROL_MODE);
        String billNo = proApp.getString("billno");
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            // 控制并占用模式下，审核和立项确认不返还
            if (StringUtils.equals(curOperate, action_audit) || StringUtils.equals(curOperate, OPERATION_APPROVAL_CONFIRM)) {
                return;
            }
            try {
                String msg = String.format(ResManager.loadKDString(
                        "项目立项（立项审批）单“%1$s”“%2$s”操作，调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。",
                        "ProjectApprovalHelper_61",
                        "pmgt-pmas-business",
                        new Object[0]),
                        billNo, curOperate, registerOp);
                QFilter qFilter = new QFilter("relatebillid", "=", proApp.getPkValue().toString());
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                        String.join(",", "id", "billno"), new QFilter[]{qFilter});
                // In occupy mode a missing record is still passed to returnBudget, so its handling
                // is left to that call.
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", registerOp, msg);
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
        } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            // 控制并调整模式下，反审核不返还
            if (StringUtils.equals(curOperate, "unaudit")) {
                return;
            }
            try {
                String msg = String.format(ResManager.loadKDString(
                        "项目立项（立项审批）单“%1$s”“%2$s”操作，调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。",
                        "ProjectApprovalHelper_61",
                        "pmgt-pmas-business",
                        new Object[0]),
                        billNo, curOperate, registerOp);
                QFilter qFilter = new QFilter("relatebillid", "=", proApp.getPkValue().toString());
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                        String.join(",", "id", "billno"), new QFilter[]{qFilter});
                if (newBudgetRecord != null) {
                    BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", registerOp, msg);
                }
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     *
     * @param context 审批单
     * @param dataEntity 审批单
     * @param operate 操作类型
     */
    public static void updateBudgetRecordField(ApproveContext context, DynamicObject dataEntity, String operate) {
        //查询的记录
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        // Updates the budget record tied to this approval. Nothing happens when no record exists
        // or the mode is NOTCONTROL. Audit and refusal make the record checked and valid, with
        // audit linking the project and refusal unlinking it. Unaudit, unsubmit and submit make it
        // invalid and unlinked. An unknown operation saves the record unchanged.
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year",
                new QFilter[]{qFilter});

        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        if (curBudgetRecord == null) {
            return;
        }
        if (StringUtils.equals(budgetControlMode,  BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        if (StringUtils.equals(operate, "audit")) {
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            curBudgetRecord.set("isvalid", Boolean.TRUE);
            curBudgetRecord.set("project", context.getSysPro());
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            // 修正年份日期
            Date applyDate = dataEntity.getDate("projectapplydate");
            if (applyDate != null){
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    curBudgetRecord.set("year",sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("ProjectApprovalHelper#日期转换错误：{}",e.getMessage());
                }
            }
        }else if(StringUtils.equals(operate, "auditrefuse")) {
            //审批不通过
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            curBudgetRecord.set("isvalid", Boolean.TRUE);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            curBudgetRecord.set("description",ResManager.loadKDString(
                    "审核不通过。",
                    "ProjectApprovalHelper_52",
                    "pmgt-pmas-business",new Object[0]));
        } else if (StringUtils.equals(operate, "unaudit")) {
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", Boolean.FALSE);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", null);
        }else if (StringUtils.equals(operate, "unsubmit")) {
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", Boolean.FALSE);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
        }else if(StringUtils.equals(operate , "submit")){
            curBudgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
            curBudgetRecord.set("isvalid", Boolean.FALSE);
            curBudgetRecord.set("project", null);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", null);
        }
        SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
    }

    /**
     * Only the occupy and adjust modes request budget. The record is found by relatebillid, or
     * else by bill number with this approval as the source. relatebillid is then set to the
     * approval key, so later lookups find the record directly. A record found by neither lookup
     * raises an error, which is rewrapped with its text like any other failure. The record is
     * saved after a successful request.
     */
    public static void occupyAmount(DynamicObject proApp, String operate) {
        String budgetControlMode = proApp.getString(BUDGET_CONTROL_MODE);
        String billNo = proApp.getString("billno");
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue()) || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            DynamicObject newBudgetRecord;
            try {
                String msg = String.format(ResManager.loadKDString(
                        "项目立项（立项审批）单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：",
                        "ProjectApprovalHelper_29",
                        "pmgt-pmas-business",
                        new Object[0]),
                        billNo, operate, "submitoccupy");
                QFilter qFilter = new QFilter("relatebillid", "=", proApp.getPkValue().toString());
                newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                        String.join(",", "id", "billno" , "relatebillid"), new QFilter[]{qFilter});
                // 按关联单据找不到时，再按单据编号和来源查找
                if (newBudgetRecord == null) {
                    QFilter billNOQFilter = new QFilter("billno", "=", billNo);
                    QFilter billSource = new QFilter("billsource", "=", "pmas_pro_approval");
                    newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                            String.join(",", "id", "billno" , "relatebillid"), new QFilter[]{billNOQFilter, billSource});
                }
                if (newBudgetRecord == null) {
                    throw new KDBizException(ResManager.loadKDString(
                            "找不到预算记录数据，无法占用。",
                            "ProjectApprovalHelper_60",
                            "pmgt-pmas-business",new Object[0]));
                }
                newBudgetRecord.set("relatebillid", proApp.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
            SaveServiceHelper.save(new DynamicObject[]{newBudgetRecord});
        }

    }


    /**
     * Builds an unsaved pmas_proj_audit in status "A" from the approval. Its number comes from the
     * code rule of the current organisation, or else from the approval number plus a timestamp.
     * The attachment-type rows and their nested files are copied into it.
     */
    public static DynamicObject proAppReport(DynamicObject proApp){
        // 复制审批单据的数据
        DynamicObject proAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_proj_audit"));
         CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_proj_audit", proAudit,String.valueOf(RequestContext.get().getOrgId()));
        Date now = new Date();
        if (null != codeRuleInfo) {
            proAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, proAudit));
        }else {
            SimpleDateFormat sdf = new SimpleDateFormat(AUDIT_BILLNO_SDF);
            proAudit.set("billno", String.join("", proApp.getString("billno"),sdf.format(now)));
        }
        proAudit.set("prono", proApp);
        proAudit.set("proname", proApp.getString("billname"));
        proAudit.set("kind", proApp.getDynamicObject("kind"));
        proAudit.set("project", proApp.getPkValue());
        proAudit.set("proapp", proApp);
        proAudit.set("billname",String.format(ResManager.loadKDString("%s的审批单", "ProjectApprovalHelper_31", "pmgt-pmas-business", new Object[0]), proApp.getString("billname")));
        proAudit.set("org", proApp.getDynamicObject("reportorg"));
        proAudit.set("proorg", proApp.getDynamicObject("org"));
        proAudit.set("creator", RequestContext.get().getUserId());
        proAudit.set("modifier", RequestContext.get().getUserId());
        proAudit.set("createtime", now);
        proAudit.set("modifytime", now);
        proAudit.set("createorg",proApp.get("createorg"));
        proAudit.set("billstatus","A");
        // 获取要复制的附件表体集合
        DynamicObjectCollection proApprovalAttachTypeEntry = proApp.getDynamicObjectCollection("attachtypeentry");
        DynamicObjectCollection proAuditAttachTypeEntry = proAudit.getDynamicObjectCollection("attachtypeentry");
        // 获取现有子表的类型
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_proj_audit"))
                .getDynamicObjectCollection("attachtypeentry").getDynamicObjectType();
        // 遍历复制子表中的每一行
        for (DynamicObject proApprovalAttachType : proApprovalAttachTypeEntry) {
            // 创建新的子表行
            DynamicObject proAuditAttachtypeObject = new DynamicObject(dt);
            // 复制其他字段
            proAuditAttachtypeObject.set("attachtype", proApprovalAttachType.getDynamicObject("attachtype"));
            // 复制嵌套子表单据体的数据
            // 获取要复制的子表单据体集合
            DynamicObjectCollection proApprovalfileEntry = proApprovalAttachType.getDynamicObjectCollection("upfile");
            DynamicObjectCollection proAuditfileEntry = proAuditAttachtypeObject.getDynamicObjectCollection("upfile");
            // 获取现有子表的类型
            DynamicObjectType fileDt = proApprovalAttachType.getDynamicObjectCollection("upfile").getDynamicObjectType();
            for (DynamicObject proApprovalFile : proApprovalfileEntry) {
                // 创建新的子表行
                DynamicObject proAuditFile = new DynamicObject(fileDt);
                // 复制其他字段
                proAuditFile.set("fbasedataid_id",proApprovalFile.getDynamicObject("fbasedataid").getPkValue());
                // 添加到新的子表集合中
                proAuditfileEntry.add(proAuditFile);
            }
            // 添加到新的子表集合中
            proAuditAttachTypeEntry.add(proAuditAttachtypeObject);
        }
        return proAudit;
    }


    /**
     * 生成立项核准审批汇总单，存在启用的流程时自动提交
     * @param proApp 立项审批单
     */
    public static void proAppApprovalReport(DynamicObject proApp){
        // Saves a pmas_pro_app_audit and reloads it, so the workflow check sees the stored record.
        // When an enabled workflow exists for "submit", the record is submitted through that
        // operation. The approval is then set to ONGOING and saved, whether or not a submit ran.
        DynamicObject proAppAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_pro_app_audit"));
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_pro_app_audit", proAppAudit,String.valueOf(RequestContext.get().getOrgId()));
        Date now = new Date();
        if (null != codeRuleInfo) {
            proAppAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, proAppAudit));
        }else {
            SimpleDateFormat billNoSdf = new SimpleDateFormat(APP_AUDIT_BILLNO_SDF);
            // The literal is the delimiter of String.join, so the number is the approval number,
            // that literal, then the ten-digit timestamp.
            proAppAudit.set("billno", String.join("LXHZ", proApp.getString("billno"),billNoSdf.format(now)));
        }
        SimpleDateFormat billNameSdf = new SimpleDateFormat(APP_AUDIT_BILLNAME_SDF);
        proAppAudit.set("billname",String.format(ResManager.loadKDString(
                "%1$s的核准审批%2$s",
                "ProjectApprovalHelper_36",
                "pmgt-pmas-business",
                new Object[0]),proApp.getLocaleString("billname").getLocaleValue(),billNameSdf.format(now)));
        proAppAudit.set("org", proApp.getDynamicObject("reportorg"));
        proAppAudit.set("lastreportorg", proApp.getDynamicObject("createorg"));
        proAppAudit.set("proapp", proApp);
        proAppAudit.set("creator", RequestContext.get().getCurrUserId());
        proAppAudit.set("modifier", RequestContext.get().getCurrUserId());
        proAppAudit.set("createtime", now);
        proAppAudit.set("modifytime", now);
        proAppAudit.set("billstatus", "A");
        proAppAudit.set("createorg",proApp.getDynamicObject("createorg"));
        SaveServiceHelper.save(new DynamicObject[]{proAppAudit});
        proAppAudit = BusinessDataServiceHelper.loadSingle(proAppAudit.getPkValue(), "pmas_pro_app_audit");
        // 存在启用的流程时自动调用提交
        List<EnabledProcessInfo> enabledProcessInfoList = ServiceFactory.getService(IWorkflowService.class)
                .getEnabledProcesses(proAppAudit,"submit");
        if (enabledProcessInfoList!=null && enabledProcessInfoList.size()>0) {
            OperationServiceHelper.executeOperate("submit","pmas_pro_app_audit",
                    new DynamicObject[]{proAppAudit}, OperateOption.create());
        }
        // 修改 审批单据审批状态为 提交后的状态
        proApp.set("approvalstatus",ApprovalStatusEnum.ONGOING.getValue());
        SaveServiceHelper.save(new DynamicObject[]{proApp});
    }

    /**
     * 生成项目总体预算控制和年度预算控制数据
     */
    public static void saveProBudgetCtrl(ApproveContext context) {
        // Saves one total-control record and two year-control records, out and in, for the
        // project. The total record holds the approval amount, the total out-budget sum and the
        // out amount from getBudgetAmountBysourceType, in both base and original currency.
        MainEntityType totalBudgetCtrlDt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        DynamicObject totalBudgetCtrl = new DynamicObject(totalBudgetCtrlDt);
        DynamicObject sysPro = context.getSysPro();
        DynamicObject budgetControl = ProBudgetControlHelper.getBudgetControlRatio(context.getSysPro());
        DynamicObject approvePro = context.getApprovePro();
        //1.总体预算
        totalBudgetCtrl.set("tproject", sysPro);
        totalBudgetCtrl.set("tcurrency", approvePro.getDynamicObject("currencyfield"));
        totalBudgetCtrl.set("proappamt", approvePro.getBigDecimal("projcetbugamt"));
        totalBudgetCtrl.set("tbudgetamt", approvePro.getBigDecimal("prooutbudgetsumamt"));
        totalBudgetCtrl.set("tsumbudamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));
        //原币
        totalBudgetCtrl.set("toricurrency", approvePro.getDynamicObject("oricurrency"));
        totalBudgetCtrl.set("proapporiamt", approvePro.getBigDecimal("oriprojcetbugamt"));
        totalBudgetCtrl.set("tbudgetoriamt", approvePro.getBigDecimal("oriprooutbudgetsumamt"));
        totalBudgetCtrl.set("tsumbudoriamt", getBudgetOriAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));
        totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
        // 未设置预算控制阈值时，预警和控制阈值均取 100
        BigDecimal totalRemindRate = budgetControl !=null ? budgetControl.getBigDecimal("totalremindrate"):new BigDecimal("100");
        BigDecimal totalControlRate = budgetControl !=null ? budgetControl.getBigDecimal("totalcontrolrate"):new BigDecimal("100");
        totalBudgetCtrl.set("tremindrate", totalRemindRate);
        totalBudgetCtrl.set("tcontrolrate", totalControlRate);
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
        //2.年度预算
        MainEntityType yearBudgetCtrlDt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
        DynamicObject yearOutBudgetCtrl = new DynamicObject(yearBudgetCtrlDt);
        DynamicObject yearInBudgetCtrl = new DynamicObject(yearBudgetCtrlDt);
        yearOutBudgetCtrl.set("ybudgettype", BudgetSourceTypeEnum.OUT.getValue());
        yearInBudgetCtrl.set("ybudgettype", BudgetSourceTypeEnum.IN.getValue());
        yearOutBudgetCtrl.set("yproject", sysPro);
        yearInBudgetCtrl.set("yproject", sysPro);

        yearOutBudgetCtrl.set("ycurrency", approvePro.getDynamicObject("currencyfield"));
        yearInBudgetCtrl.set("ycurrency", approvePro.getDynamicObject("currencyfield"));
        yearOutBudgetCtrl.set("yearproamt", approvePro.getBigDecimal("proyearbudgetamt"));
        yearInBudgetCtrl.set("yearproamt", approvePro.getBigDecimal("proyearbudgetamt"));
        yearOutBudgetCtrl.set("ybudgetamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));
        yearInBudgetCtrl.set("ybudgetamt", getBudgetAmountBysourceType(approvePro, BudgetSourceTypeEnum.IN));

        //原币
        yearOutBudgetCtrl.set("ybudgetoriamt", getBudgetOriAmountBysourceType(approvePro, BudgetSourceTypeEnum.OUT));
        yearInBudgetCtrl.set("ybudgetoriamt", getBudgetOriAmountBysourceType(approvePro, BudgetSourceTypeEnum.IN));
        // 设置年度 投资申请日期的年度
        Date applyDate = approvePro.getDate("projectapplydate");
        // Both year records get the first of January of the apply date's year; without an apply
        // date, the year stays empty.
        if (applyDate != null){
            LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                yearOutBudgetCtrl.set("yyear",sdf.parse(localDate.getYear() + "-01-01"));
                yearInBudgetCtrl.set("yyear",sdf.parse(localDate.getYear() + "-01-01"));
            } catch (ParseException e) {
                logger.info("ProjectApprovalHelper#日期转换错误：{}",e.getMessage());
            }
        }
        yearOutBudgetCtrl.set("yearprooriamt", approvePro.getBigDecimal("oriproyearbudgetamt"));
        yearInBudgetCtrl.set("yearprooriamt", approvePro.getBigDecimal("oriproyearbudgetamt"));

        // Only the out-direction year record gets the reminder and control rates; both year
        // records are saved in one call.
        yearOutBudgetCtrl.set("yremindrate", totalRemindRate);
        yearOutBudgetCtrl.set("ycontrolrate", totalControlRate);
        SaveServiceHelper.save(new DynamicObject[]{yearOutBudgetCtrl, yearInBudgetCtrl});
    }

    /**
     * 根据预算类型获取审批单的预算金额
     *
     * @param approvePro
     * @param sourceType
     *
     */
    public static BigDecimal getBudgetAmountBysourceType(DynamicObject approvePro, BudgetSourceTypeEnum sourceType) {
        // Picks the base-currency amount field by source type and returns it only when positive.
        // Zero, a negative value or an unknown type gives 0; for example, an out amount of -50
        // returns 0 and 1200 returns 1200.
        BigDecimal budgetAmt = BigDecimal.ZERO;
        if (BudgetSourceTypeEnum.TOTAL.equals(sourceType)){
            BigDecimal proOutBudgetSumAmt = approvePro.getBigDecimal("prooutbudgetsumamt");
            if (proOutBudgetSumAmt.compareTo(BigDecimal.ZERO)>0){
                budgetAmt = proOutBudgetSumAmt;
            }
        }else if (BudgetSourceTypeEnum.OUT.equals(sourceType)){
            BigDecimal outAmount = approvePro.getBigDecimal("outamount");
            if (outAmount.compareTo(BigDecimal.ZERO)>0){
                budgetAmt = outAmount;
            }
        }else if (BudgetSourceTypeEnum.IN.equals(sourceType)){
            BigDecimal inAmount = approvePro.getBigDecimal("inamount");
            if (inAmount.compareTo(BigDecimal.ZERO)>0){
                budgetAmt = inAmount;
            }
        }
        return budgetAmt;
    }

    /**
     * 根据预算类型获取审批单的预算金额(原币)
     *
     * @param approvePro
     * @param sourceType
     *
     */
    public static BigDecimal getBudgetOriAmountBysourceType(DynamicObject approvePro, BudgetSourceTypeEnum sourceType) {
        // Same rule as getBudgetAmountBysourceType, applied to the original-currency fields.
        BigDecimal budgetAmt = BigDecimal.ZERO;
        if (BudgetSourceTypeEnum.TOTAL.equals(sourceType)){
            BigDecimal proOutBudgetSumAmt = approvePro.getBigDecimal("oriprooutbudgetsumamt");
            if (proOutBudgetSumAmt.compareTo(BigDecimal.ZERO)>0){
                budgetAmt = proOutBudgetSumAmt;
            }
        }else if (BudgetSourceTypeEnum.OUT.equals(sourceType)){
            BigDecimal outAmount = approvePro.getBigDecimal("orioutamount");
            if (outAmount.compareTo(BigDecimal.ZERO)>0){
                budgetAmt = outAmount;
            }
        }else if (BudgetSourceTypeEnum.IN.equals(sourceType)){
            BigDecimal inAmount = approvePro.getBigDecimal("oriinamount");
            if (inAmount.compareTo(BigDecimal.ZERO)>0){
                budgetAmt = inAmount;
            }
        }
        return budgetAmt;
    }


    /**
     * 根据表名查出元数据 里面ftablename字段相同的主数据
     *
     * @param tableName
     *
     */
    public static List<String> loadSameTableObjectTypes(String tableName) {
        // 定义查询参数
        SqlParameter[] selectParams = {new SqlParameter("FTableName", Types.VARCHAR, tableName.toLowerCase()),
                new SqlParameter("FPkFieldName", Types.VARCHAR, "fid")};

        // 执行查询并返回实体类型列表
        return DB.query(DBRoute.meta,
                "select fid from t_meta_mainentityinfo where ftablename = ? and fpkfieldname = ?  ", selectParams,
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        // Reads every main-entity id stored in the given table with "fid" as
                        // primary key; the table name is lowercased for the match, and no match
                        // gives an empty list.
                        List<String> entityNumbers = new ArrayList<>(16);
                        while (rs.next()) {
                            entityNumbers.add(rs.getString("FId"));
                        }
                        return entityNumbers;
                    }
                });
    }

    /**
     * Rebuilds the form's control-information entry from the project's valid budget record. Every
     * row is first deleted, unless the mode is NOTCONTROL, which leaves the form untouched. When
     * there is no valid record or it has no actual-budget rows, the entry stays empty. The model's
     * "pro" must be set.
     */
    public static void setLatestControlInfoEntry(IDataModel model){

        String budgetControlMode = (String) model.getValue("budgetcontrolmode");
        if (StringUtils.equals(budgetControlMode,  BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        model.deleteEntryData("controlinfoentry");
        DynamicObject project = (DynamicObject)model.getValue("pro");
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        qFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        if (budgetRecord != null){
            DynamicObjectCollection realInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
            if (realInfoEntry !=null && realInfoEntry.size() >0){
                DynamicObjectCollection modifyControlInfoEntry = model.getEntryEntity("controlinfoentry");
                // Running total of every copied row's actual amount; the ratios below are computed
                // against it.
                BigDecimal sumAmount = BigDecimal.ZERO;
                for(DynamicObject controlInfo : realInfoEntry){
                    DynamicObject modifyControlInfo = new DynamicObject(modifyControlInfoEntry.getDynamicObjectType());
                    modifyControlInfo.set("ctrloutitem", controlInfo.get("realbudgetitem"));
                    modifyControlInfo.set("ctrloutitemname", controlInfo.get("realprobudgetname"));
                    modifyControlInfo.set("undertakeorg", controlInfo.get("realundertakeorg"));
                    modifyControlInfo.set("undertakeperiod", controlInfo.get("realundertakeperiod"));
                    modifyControlInfo.set("entryproname", controlInfo.get("realproname"));
                    // 承接信息 本行实际预算金额 = 实际预算组成金额之和；
                    BigDecimal underTakeAmt = controlInfo.getBigDecimal("realundertakeamt");
                    sumAmount = sumAmount.add(underTakeAmt);
                    modifyControlInfo.set("undertakeamt", underTakeAmt);

                    modifyControlInfo.set("entrypronumber", controlInfo.get("realpronumber"));
                    modifyControlInfo.set("entryproid", controlInfo.get("realproid"));

                    modifyControlInfoEntry.add(modifyControlInfo);
                }
                for(DynamicObject modifyControlInfo : modifyControlInfoEntry){
                    // 承接信息 本行承接比例 = 本行实际预算金额 / 本次实际总金额；
                    BigDecimal underTakeAmt = modifyControlInfo.getBigDecimal("undertakeamt");
                    // Each ratio is amount divided by total, rounded half-up to two decimals and
                    // then multiplied by 100. For example, 30 and 70 of 100 give 30.00 and 70.00,
                    // while three equal rows give 33.00 each, totalling 99.00. A zero total leaves
                    // the ratios unset.
                    if(sumAmount.compareTo(BigDecimal.ZERO) > 0){
                        modifyControlInfo.set("undertakeratio", underTakeAmt.divide(sumAmount, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)));
                    }
                }

                // Pushes the rebuilt rows into the model's entry cache so the form shows them.
                model.updateEntryCache(modifyControlInfoEntry);
            }
        }
    }




}
