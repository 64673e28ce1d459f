/*
 * Static helpers that project approval form plugins use to fill and refresh an approval bill's
 * data model and view from related records: a linked approval application, the project kind's
 * control setting, a parent project's budget control bills, fund sources and supervision entries.
 * Each method reads records through the business data and query service helpers. It then writes
 * into the IDataModel by field key and refreshes the matching controls on the IFormView. The page
 * cache holds the serialized project kind setting and the application id chosen before a change,
 * so later calls on the same page can skip reloads or restore a value. Several flows take two
 * steps: a method opens a confirm box or a list form tagged with a callback key, and the form
 * plugin must route the answer back into the matching callback method here.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;

/**
 * 立项-立项申请-业务单元帮助类
 */
public class ApproveUnitHelper {
    /**
     * Only the split amount lookup writes to this log, when it catches a failure and continues.
     */
    private static final Log logger = LogFactory.getLog(ApproveUnitHelper.class);
    /**
     * Page cache key for the serialized project kind control setting; only
     * getProjectKindControlSettingCache reads and writes it.
     */
    private static final String PROJECT_KIND_CONTROL_SETTING_CACHE = "projectKindControlSettingCache";
    /**
     * Key of the container that hosts the embedded dynamic field form; it is made visible and is
     * also the target of the in-container show.
     */
    private static final String DYNAMIC_FIELD_OUT_CONTAINER = "dynamicfieldoutcontainer";
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    /**
     * Page cache key for the application id chosen before a change. changeApplyConfirmCallBack
     * parses it as a long when the user declines, so the plugin must store it before asking.
     */
    private static final String OLD_APPROVAL_APPLY_CACHE = "oldApprovalApplyCache";
    /**
     * Confirm callback key; the plugin's confirm handler must recognize it and call
     * syncApplyAttachmentConfirmCallBack.
     */
    private static final String CALLBACK_SYNC_APPLY_ATTACHMENT = "syncApplyAttachment";
    /**
     * Close callback key for the parent budget list; the plugin's closed handler must pass that
     * event to selectParentBudgetCloseCallback.
     */
    private static final String CALLBACK_SELECT_PARENT_BUDGET = "select_parent_budget_out";

    /**
     * Appends one workentity row for each supervision row of the kind's control setting. Each row
     * copies the stage, work item, key flag, system bill and key property config id, with
     * hiddendata set to false. The projectKind argument is overwritten at once by the cached or
     * loaded setting, so the value the caller passes is never read. Rows are added without
     * clearing the entry, and no view refresh is done here.
     */
    public static void setSuperviseEntry(DynamicObject projectKind, IDataModel model, IPageCache pageCache) {
        //获取项目种类控制设置
        projectKind = getProjectKindControlSettingCache(pageCache, model);
        // With no kind chosen, or no setting for the kind, the work entry is left untouched.
        if (projectKind == null)
            return;
        //获取对应项目种类的监管执行时间
        DynamicObjectCollection superviseCollection = projectKind.getDynamicObjectCollection("spventryentity");
        if (superviseCollection == null || superviseCollection.isEmpty())
            return;
        //处理分录复制
        DynamicObjectCollection workCollection = model.getDataEntity(true).getDynamicObjectCollection("workentity");
        // New rows take the live collection's row type so they carry its fields, and adding them
        // to that collection puts them straight into the model's entity.
        DynamicObjectType dt = workCollection.getDynamicObjectType();
        for (DynamicObject dy : superviseCollection) {
            DynamicObject workObject = new DynamicObject(dt);
            workObject.set("projectstage", dy.getDynamicObject("spvprojectstage"));
            workObject.set("workitem", dy.getString("workitem"));
            workObject.set("keyitem", dy.getBoolean("keyitem"));
            workObject.set("sysbill", dy.getDynamicObject("sysbill"));
            workObject.set("keypropertyid", dy.getString("keypropconfigid"));
            workObject.set("hiddendata", Boolean.FALSE);
            workCollection.add(workObject);
        }
    }

    /**
     * Returns the control setting for the model's project kind and prefers the serialized copy in
     * the page cache. On a miss it finds the first setting whose projectkind equals the kind's id.
     * It then reloads that setting by primary key, because the first load passes an empty field
     * list and is used only for its key. Whatever is found is written back to the cache, so later
     * calls on this page reuse it even if the kind field changes. Nothing here clears the cache.
     * Returns null when no kind is set or no setting exists.
     */
    public static DynamicObject getProjectKindControlSettingCache(IPageCache pageCache, IDataModel model) {
        DynamicObject projectKindControlSetting = null;
        String projectKindCacheString = pageCache.get(PROJECT_KIND_CONTROL_SETTING_CACHE);
        // The row type comes from the entity metadata and is used both to deserialize the cached
        // string and to serialize the result.
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache
                .getDataEntityType("pmbs_prokindctrlsetting")).getDynamicObjectType();
        if (StringUtils.isNotEmpty(projectKindCacheString)) {
            // The cache always stores a one-element array, so element 0 is the setting.
            projectKindControlSetting = (DynamicObject) DynamicObjectSerializeUtil.deserialize(projectKindCacheString,
                    dt)[0];
        } else {
            DynamicObject kind = (DynamicObject) model.getValue("kind");
            if (kind != null) {
                DynamicObject[] kindSettings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting"
                        , "", new QFilter[]{
                                new QFilter("projectkind", "=", Long.valueOf(kind.getPkValue().toString()))});
                if (kindSettings != null && kindSettings.length > 0) {
                    projectKindControlSetting = BusinessDataServiceHelper.loadSingle(kindSettings[0].getPkValue(),
                            "pmbs_prokindctrlsetting");
                }
            }
        }
        if (projectKindControlSetting != null) {
            DynamicObject[] dys = new DynamicObject[]{projectKindControlSetting};
            // This runs even on a cache hit, so the cached string stays in step with the returned
            // object.
            pageCache.put(PROJECT_KIND_CONTROL_SETTING_CACHE, DynamicObjectSerializeUtil.serialize(dys, dt));
        }
        return projectKindControlSetting;
    }

    /**
     * Shows the container and opens the dynamic field form inside it. It passes the info string
     * under the cache key and field_enable as the text "true". This method only forwards info and
     * does not read its contents.
     */
    public static void createSpecPanel(String info, IFormView view) {
        view.setVisible(Boolean.TRUE, new String[]{DYNAMIC_FIELD_OUT_CONTAINER});
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmas_dynamicfield");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, info);
        parameter.getCustomParams().put("field_enable", "true");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(DYNAMIC_FIELD_OUT_CONTAINER);
        view.showForm(parameter);
    }

    /**
     * Turns a dynamic field value into a string based on its type code. Date types use the short
     * or full date format, numbers and booleans use toString, texts are cast, and assist data
     * becomes its primary key text. A null value, or a type that matches no branch, gives an empty
     * string. The value must already be the Java type its branch casts to, or a ClassCastException
     * is thrown. fieldType must not be null, because equals is called on it.
     */
    public static String convertDynamicFieldToString(Object fieldValue, String fieldType) {
        String result = "";
        if (fieldValue != null) {
            if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
                result = DateUtil.formatShortDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
                result = DateUtil.formatDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
                // Joining with an empty string turns the key into text; for example, key 42
                // becomes "42".
                result = ((DynamicObject) fieldValue).getPkValue() + "";
            }
        }
        return result;
    }

    /**
     * Builds a view-only bill parameter that opens in a new main tab, for the approval bill whose
     * pro field equals pkId. If several bills match, the first one returned is used. If none
     * match, no key is set, but the parameter is still returned for the caller to show.
     */
    public static BillShowParameter viewParentPro(Object pkId) {
        DynamicObject[] proObject = BusinessDataServiceHelper.load("pmas_pro_approval", "id",
                new QFilter[]{new QFilter("pro", "=", pkId)});
        BillShowParameter showParameter = new BillShowParameter();
        // A null or empty load result leaves the parameter without a key.
        if (proObject != null && proObject.length > 0) {
            showParameter.setPkId(proObject[0].getPkValue());
        }
        showParameter.setFormId("pmas_pro_approval");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * Decides whether a dynamic field value counts as filled. Null is never filled. For type code
     * "02" the value must be a numeric string whose double is not zero, so "0", "0.00" and "-0"
     * all count as empty, and a non-numeric string throws NumberFormatException. For "03" an empty
     * string counts as empty. Any other code, or a type that is not a String, counts as filled
     * whenever the value is not null.
     */
    public static boolean isDynamicFieldFillValue(Object fieldType, Object fieldValue) {
        boolean isFillValue = true;
        if (fieldValue == null)
            return false;
        if (fieldType instanceof String) {
            String fieldTypeStr = (String) fieldType;
            switch (fieldTypeStr) {
                case "02":
                    // The value is cast to String, so a value passed as a number object throws
                    // here.
                    double fieldValueDouble = Double.parseDouble((String) fieldValue);
                    if (fieldValueDouble == 0D) {
                        isFillValue = false;
                    }
                    break;
                case "03":
                    if (StringUtils.isEmpty((String) fieldValue)) {
                        isFillValue = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return isFillValue;
    }

    /**
     * Points an attachment type row at the given type and copies the type's first template
     * attachment into the row. The row's attachmentfield collection is cleared and refilled with
     * that attachment, and attachtem gets its file name. When the type has no attachments,
     * attachtem and attachmentfield are both set to null instead. If the first entry has no base
     * data, the row keeps the new type, an emptied collection and its old attachtem text.
     */
    public static void handleAttachment(String attachTypeId, DynamicObject currentEntry) {
        DynamicObjectCollection attachTemField = currentEntry.getDynamicObjectCollection("attachmentfield");
        // The type is loaded by id and used without a null check, so attachTypeId must name an
        // existing pmbs_attachtype.
        DynamicObject attachType = BusinessDataServiceHelper.loadSingle(attachTypeId, "pmbs_attachtype");
        currentEntry.set("attachtype", attachType);
        DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
        if (attachments != null && attachments.size() > 0) {
            attachTemField.clear();
            // Only the first attachment of the type is used; any others are ignored.
            if (attachments.get(0).getDynamicObject("fbasedataid") == null)
                return;
            long attachId = attachments.get(0).getDynamicObject("fbasedataid").getLong("id");
            DynamicObject attachmentObj = BusinessDataServiceHelper.loadSingle(attachId, "bd_attachment");
            if (attachmentObj != null) {
                DynamicObject item = attachTemField.addNew();
                item.set("fbasedataid", attachmentObj);
            }
            // The file name comes from a separate lookup on the same id, not from the object
            // loaded above.
            AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(attachId);
            currentEntry.set("attachtem", dto.getFilename());
        } else {
            currentEntry.set("attachtem", null);
            currentEntry.set("attachmentfield", null);
        }
    }

    /**
     * [审批]立项申请同步带入附件二次确认回调执行方法
     */
    public static void syncApplyAttachmentConfirmCallBack(MessageBoxResult result, IDataModel model, IFormView view) {
        // Only a Yes answer copies anything; any other answer leaves the attachments as they are.
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject approvalApply = (DynamicObject) model.getValue("approvalapply");
            DynamicObject dataEntity = model.getDataEntity();
            //判断是否为新单据
            if (model.getDataEntity().getPkValue().equals(0L)) {
                dataEntity.set("id", ORM.create().genLongId("pmas_pro_approval"));
            }
            // The bill's current attachments are removed before the copy, so afterwards it holds
            // only the application's files.
            AttachmentServiceHelper.remove("pmas_pro_approval", dataEntity.getPkValue());
            // Files move from the application's attachment panel to the panel with the same key on
            // this bill, and the panel is then refreshed to show them.
            FileAttachmentHelper.copyFileFromAToB("pmas_approval_apply",approvalApply.getPkValue(), ATTACHMENT_PANEL,"pmas_pro_approval",  dataEntity.getPkValue(), ATTACHMENT_PANEL, view);
            view.updateView(ATTACHMENT_PANEL);
        }
    }

    /**
     * Handles the answer to the confirm about changing the application. Yes copies the new
     * application's head fields and fund sources into the bill, then offers to bring in its
     * attachments. Any other answer restores the id saved in the page cache. The reset is wrapped
     * in beginInit/endInit so it is written in init mode rather than handled as a user change, and
     * the field is then refreshed.
     */
    public static void changeApplyConfirmCallBack(MessageBoxResult result, IFormView view, IPageCache pageCache, IFormPlugin formPlugin) {
        IDataModel model = view.getModel();
        if (MessageBoxResult.Yes.equals(result)) {
            syncApplyToApproval(view);
            //向审批添加申请单附件
            showSyncApplyAttachmentTips(view, model, formPlugin);
        } else {
            // Throws NumberFormatException if the cache key was never set, so the old id must be
            // cached before the confirm is shown.
            Long oldApprovalApplyId = Long.parseLong(pageCache.get(OLD_APPROVAL_APPLY_CACHE));
            model.beginInit();
            model.setValue("approvalapply", oldApprovalApplyId);
            model.endInit();
            view.updateView("approvalapply");
        }
    }

    /**
     * [审批]向审批单据同步申请单附件
     */
    public static void showSyncApplyAttachmentTips(IFormView view, IDataModel model, IFormPlugin formPlugin) {
        // Sets the bill's proposal from the application. It asks about bringing in the
        // application's files only when there are any, and a Yes reaches the plugin under
        // CALLBACK_SYNC_APPLY_ATTACHMENT. approvalapply must be set, because its fields are read
        // without a null check.
        DynamicObject approvalApply = (DynamicObject) model.getValue("approvalapply");
        //关联申请单的项目建议书
        model.setValue("proproposal", approvalApply.getDynamicObject("proproposal"));
        //判断是否带入
        List<Map<String, Object>> approvalApplyAttachment = AttachmentServiceHelper.getAttachments(
                "pmas_approval_apply",
                approvalApply.getPkValue(),
                ATTACHMENT_PANEL
        );
        // A null or empty list means there is nothing to sync, so no prompt is shown.
        if (approvalApplyAttachment == null || approvalApplyAttachment.isEmpty()) {
            //如果申请单没附件，不弹出二次确认
        } else {
            view.showConfirm(
                    ResManager.loadKDString("立项申请单存在附件，是否同步带入？", "ApproveUnitHelper_0",
                            "pmgt-pmas-business", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_SYNC_APPLY_ATTACHMENT, formPlugin)

            );
        }
    }

    /**
     * [审批]同步立项申请到审批单据
     */
    public static void syncApplyToApproval(IFormView view) {
        // Copies the application's head fields into the bill, works out the budget amounts and
        // replaces the fund source rows. Does nothing when no application is set.
        IDataModel model = view.getModel();
        //获取申请单对象
        DynamicObject approvalApply = (DynamicObject) model.getValue("approvalapply");
        //同步带入申请单字段值
        if (approvalApply != null) {
            // The same id filter serves the head query here and the fund source query below.
            QFilter idFilter = new QFilter("id", "=", approvalApply.getPkValue());
            String headFields = String.join(",",
                    //单据编号、名称
                    "billno", "billname",
                    //申请日期、计划开始日期、计划结束日期
                    "projectapplydate", "planbegindate", "planenddate",
                    //投资、行业、地区
                    "investdirection", "investkind", "industrykind", "industry",
                    "proregion", "proadmindivision", "proaddress",
                    //项目负责人、是否规划外项目
                    "proleader", "leaderconttype", "isplanpro",
                    //是否为复制项目、复制项目、项目分类（专项项目）、项目分类（省级项目）
                    "iscopypro", "copytype",
                    "isspecialpro", "isprovincialpro",
                    //项目目的、项目币别、归属组织、具体执行部门
                    "purpose", "projectcurrency",
                    "projectorg", "implementorg",
                    //申请总金额、申请本年度金额、关联项目建议书、创建时间、关联项目
                    "totalamount","annualamount",
                    "proproposal","createtime","parentpro");
            // The model's object is replaced by a flat query row, so reference fields such as
            // projectorg, proleader and proproposal come back as ids; the getLong calls below rely
            // on that.
            approvalApply = QueryServiceHelper.queryOne("pmas_approval_apply", headFields, idFilter.toArray());

            //单据编号、名称、申请日期、计划开始日期、计划结束日期
            model.setValue("billno", approvalApply.get("billno"));
            model.setValue("billname", approvalApply.get("billname"));
            model.setValue("projectapplydate", approvalApply.get("projectapplydate"));
            model.setValue("planbegindate", approvalApply.get("planbegindate"));
            model.setValue("planenddate", approvalApply.get("planenddate"));
            //投资方向、投资种类、行业种类、行业
            model.setValue("investdirection", approvalApply.get("investdirection"));
            model.setValue("investkind", approvalApply.get("investkind"));
            model.setValue("industrykind", approvalApply.get("industrykind"));
            model.setValue("industry", approvalApply.get("industry"));
            //地区、省市区、具体地址
            model.setValue("projectarea", approvalApply.get("proregion"));
            model.setValue("proadmindivision", approvalApply.get("proadmindivision"));
            model.setValue("proaddress", approvalApply.get("proaddress"));
            //项目负责人、是否规划外项目
            model.setValue("proleader", approvalApply.getLong("proleader") != 0
                    ? approvalApply.getLong("proleader") : null);
            model.setValue("leaderconttype", approvalApply.get("leaderconttype"));
            model.setValue("isplanpro", approvalApply.get("isplanpro"));
            //是否为复制项目,复制项目类型
            model.setValue("iscopypro", approvalApply.get("iscopypro"));
            model.setValue("copytype", approvalApply.get("copytype"));
            //项目分类-专项、项目分类-省级
            model.setValue("isspecialpro", approvalApply.get("isspecialpro"));
            model.setValue("isprovincialpro", approvalApply.get("isprovincialpro"));
            //项目目的、申请币种
            model.setValue("purpose", approvalApply.get("purpose"));
            model.setValue("currencyfield", approvalApply.get("projectcurrency"));
            //归属组织
            Long projectOrg = approvalApply.getLong("projectorg");
            // The org becomes the bill's creating org only if the org structure has a row for it
            // with view 15. Otherwise a tip naming the org is shown and syscreateorg is cleared
            // for manual choice.
            if (projectOrg != null && projectOrg != 0) {
                QFilter qFilter = new QFilter("id", "=", projectOrg);
                qFilter.and(new QFilter("view", "=", Long.parseLong("15")));
                DynamicObject[] orgUnit = BusinessDataServiceHelper.load("bos_org_structure", "id", new QFilter[]{qFilter});
                if (orgUnit.length == 0) {
                    // Loaded only to put the org's name into the tip.
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(projectOrg, "bos_org");
                    view.showTipNotification(String.format(
                            ResManager.loadKDString("行政组织“%s”未正确指定对应的业务单元组织，请注意手工选择“管理组织”。",
                                    "ApproveUnitHelper_4",
                                    "pmgt-pmas-business", new Object[0]
                            )
                            ,org.getString("name")
                    ));
                    model.setValue("syscreateorg", null);
                } else {
                    model.setValue("syscreateorg", projectOrg);
                }
            }
            model.setValue("department", approvalApply.get("implementorg"));
            //关联项目建议书
            model.setValue("proproposal", approvalApply.get("proproposal"));
            //是否可修改关联项目建议书
            view.setEnable(approvalApply.getLong("proproposal") == 0, "proproposal");
            //关联归属项目
            Object parentproObj = approvalApply.get("parentpro");
            if(parentproObj != null){
                // An id of 0 is written as null so the parent project is cleared instead of
                // pointing to id 0. The cast assumes the query returns the id as a Long.
                Long parentProId = ((Long) parentproObj) == 0 ? null : (Long) parentproObj;
                model.setValue("parentpro", parentProId);
            }
            // 立项阶段预算金额和年度预算金额都取申请单的申请总金额和本年度金额
            BigDecimal totalAmt = (BigDecimal)approvalApply.get("totalamount");
            BigDecimal annualAmt = (BigDecimal)approvalApply.get("annualamount");
            //立项申请金额
            model.setValue("applysumamount",totalAmt);
            model.setValue("applyyearamount",annualAmt);
            //关联项目建议书时，按其审核后的投资预算带出
            Object proposalObj = approvalApply.get("proproposal");
            if(proposalObj != null){
                Long proposalId = Long.parseLong(proposalObj.toString());
                // An id with no proposal record, such as 0, skips the override and keeps the
                // application amounts.
                if(QueryServiceHelper.exists("pmim_projectproposal",proposalId)){
                    //如果关联项目建议书，且审核时间晚于创建时间，则以其投资预算值为准
                    DynamicObject proposal = BusinessDataServiceHelper.loadSingle(proposalId,"pmim_projectproposal");
                    Date approvalTime = proposal.getDate("approvaltime");
                    Date applyCreateTime = approvalApply.getDate("createtime");
                    // Proposal amounts win only when the proposal was approved after the
                    // application was created. For example, an application created on day 10 and a
                    // proposal approved on day 12 use proinvestbudappamt and yearbugapprovalamt. A
                    // proposal approved on day 8, or not approved, keeps the application amounts.
                    // A null createtime makes after() throw.
                    if(approvalTime != null && approvalTime.after(applyCreateTime) ){
                        totalAmt = proposal.getBigDecimal("proinvestbudappamt");
                        annualAmt = proposal.getBigDecimal("yearbugapprovalamt");
                    }
                }
            }
            //项目预算金额
            model.setValue("projcetbugamt", totalAmt);
            //立项当年预算金额
            model.setValue("proyearbudgetamt", annualAmt);

            //资金来源分录
            String fundSourceFields = String.join(",",
                    "sourceentry.id", "sourceentry.entryfundresource", "sourceentry.entrycaptialform",
                    "sourceentry.entrytotalamount", "sourceentry.entryannualamt", "sourceentry.entryscale",
                    "sourceentry.entrycurrency","sourceentry.entryremark"
            );
            // Rows whose entry id is 0 carry no entry data and are dropped below.
            DynamicObjectCollection fundSourceEntries = QueryServiceHelper.query("pmas_approval_apply", fundSourceFields, idFilter.toArray());

            //list过滤掉ID为0的无效数据
            List<DynamicObject> fundSources = fundSourceEntries.stream().filter(fundSource ->
                    Long.parseLong(fundSource.get("sourceentry.id").toString()) != 0
            ).collect(Collectors.toList());

            //资金来源分录操作，删除现有数据、批量新增，赋对应值
            model.deleteEntryData("fundsourceentry");
            if (fundSources.size() > 0) {
                // Rows are created in one batch sized by the filtered list, then filled by index.
                model.batchCreateNewEntryRow("fundsourceentry", fundSources.size());
                for (int index = 0; index < fundSources.size(); index++) {
                    DynamicObject fundSource = fundSourceEntries.get(index);
                    //资金来源、资本形式、金额、年度预算、币别、备注
                    model.setValue("sourcetype", fundSource.get("sourceentry.entryfundresource"), index);
                    model.setValue("formofinvest", fundSource.get("sourceentry.entrycaptialform"), index);
                    model.setValue("sumamount", fundSource.get("sourceentry.entrytotalamount"), index);
                    model.setValue("amount", fundSource.get("sourceentry.entryannualamt"), index);
                    model.setValue("currency", fundSource.get("sourceentry.entrycurrency"), index);
                    model.setValue("funddescription", fundSource.get("sourceentry.entryremark"), index);
                }
                // The entry is refreshed only when rows were added.
                view.updateView("fundsourceentry");
            }
        }
    }

    /**
     * Opens the template file of the current attachment type row. The row's attachmentfield must
     * hold at least one entry, because get(0) is called without a size check. If that entry has no
     * base data, a tip says the template file does not exist. The full URL built from the
     * attachment's url field is opened only when the batch preview lookup returns an entry for
     * that id.
     */
    public static void showAttachment(IFormView view, IDataModel model) {
        int currentRowIndex = model.getEntryCurrentRowIndex("attachtypeentry");
        DynamicObject currentEntry = model.getEntryRowEntity("attachtypeentry", currentRowIndex);
        DynamicObjectCollection attachments = currentEntry.getDynamicObjectCollection("attachmentfield");
        // A one-element array, because the preview lookup takes a batch of ids.
        long[] ids = new long[1];
        DynamicObject attachment = attachments.get(0);
        DynamicObject attachmentOb = attachment.getDynamicObject("fbasedataid");
        if (attachmentOb == null) {
            view.showTipNotification(ResManager.loadKDString("模版文件不存在。", "ApproveUnitHelper_2",
                    "pmgt-pmas-business", new Object[0]));
            return;
        }
        ids[0] = Long.parseLong(attachmentOb.getPkValue().toString());
        Map<String, Object> batchAttPreUrl = AttachmentFieldServiceHelper.getBatchAttPreUrlByIds(ids);
        if (batchAttPreUrl != null) {
            // The batch result is keyed by the id as a string; for example, id 123 is looked up
            // under "123".
            Map<String, Object> attPreUrls = (Map<String, Object>) batchAttPreUrl.get(String.valueOf(ids[0]));
            if (attPreUrls != null) {
                String downloadUrl = UrlService.getAttachmentFullUrl(attachmentOb.getString("url"));
                view.openUrl(downloadUrl);
            }
        }
    }

    /**
     * Opens a selection list of the parent project's budget items whose sourcetype is OUT, and
     * returns the choice through the CALLBACK_SELECT_PARENT_BUDGET close callback. Does nothing
     * without a parent project.
     */
    public static void selectParentBudgetItem(IFormView view, IFormPlugin formPlugin) {
        IDataModel model = view.getModel();
        DynamicObject parentPro = (DynamicObject) model.getValue("parentpro");
        if(parentPro == null ){
            return;
        }

        QFilter proFilter = new QFilter("project", "=", parentPro.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", "OUT");
        DynamicObject[] proBudgetPks = BusinessDataServiceHelper.load("pmas_projectbudget", "id",
                new QFilter[]{proFilter,sourceTypeFilter});
        // The ids feed an "in" filter so the list shows only these rows; when no budgets match,
        // the filter gets an empty array.
        Object[] pkArray = Arrays.stream(proBudgetPks).map(dyn->dyn.getLong("id")).toArray();

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmas_projectbudget",true, 3, true);
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin,CALLBACK_SELECT_PARENT_BUDGET);
        // The close callback ties the list's result back to formPlugin, which must forward it to
        // selectParentBudgetCloseCallback.
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",pkArray));
        view.showForm(listShowParameter);
    }

    /**
     * 按归属项目补全可拆分预算金额和可拆分年度预算金额
     */
    public static void fullSplitAmountByParent(DynamicObject parentPro, IDataModel model){
        // Both split amounts come from the parent project. Any exception is logged and not
        // rethrown, so one or both fields may keep their earlier value.
        try {
            model.setValue("splitamount",
                    ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(parentPro));
            model.setValue("splityearamount",
                    ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(parentPro));
        }catch (Exception e){
            logger.error(e);
        }
    }

    /**
     * 归属预算项的回调执行方法
     */
    public static void selectParentBudgetCloseCallback(ClosedCallBackEvent e,IFormView view){
        // Adds one budgetout row for each selected budget whose number is not already in the
        // entry. Each row gets the number, name, item and the budget object, and its three copied
        // columns are locked. A duplicate number shows a tip and is skipped, while the other
        // selections are still added. Afterwards the amount columns of every row are refilled from
        // the parent project.
        IDataModel model = view.getModel();
        //选择同归属项目的多个预算
        ListSelectedRowCollection listSelectedRowCollection =
                (ListSelectedRowCollection) e.getReturnData();
        // Null return data means the list was closed without a choice.
        if(listSelectedRowCollection == null){
            return;
        }
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        //获取预算项数据对象
        DynamicObject[] selectBudget = BusinessDataServiceHelper.load(primaryKeyValues
                , EntityMetadataCache.getDataEntityType("pmas_projectbudget"));

        DynamicObjectCollection budgetOutEntry = model.getEntryEntity("budgetout");
        //归属预算编码集合
        Set<String> budgetNumberSet = budgetOutEntry.stream()
                .map(dyn->dyn.getString("outitemnumber"))
                .collect(Collectors.toSet());
        //选择多个，批量新增数据
        for (DynamicObject budget : selectBudget) {
            String number = budget.getString("number");
            if(budgetNumberSet.contains(number)){
                view.showTipNotification(
                        ResManager.loadKDString("预算项编码不能重复。", "ApproveUnitHelper_3",
                        "pmgt-pmas-business", new Object[0])
                );
            }else {
                int newEntryRow = model.createNewEntryRow("budgetout");
                model.setValue("outitemnumber", budget.get("number"),newEntryRow);
                model.setValue("outitemname", budget.get("name"),newEntryRow);
                model.setValue("outitem", budget.get("budgetitem"),newEntryRow);
                // The whole budget object is stored so the fill methods can read its id.
                model.setValue("parentbudgetitem",budget,newEntryRow);
                // Only the new row's columns are locked; earlier rows keep their own state.
                view.setEnable( false, newEntryRow, new String[]{
                        "outitemnumber", "outitemname", "outitem"
                });
            }
        }
        // 选择完成，补全预算金额
        DynamicObject parentPro = (DynamicObject) model.getValue("parentpro");
        // Both fills go through every budgetout row, so earlier rows are refreshed as well.
        fullOutPBudSumAmount(parentPro,model);
        fullOutPBudYearAmount(parentPro,model);


    }

    /**
     * 补全预算金额（本次可拆分预算金额）
     * @param parentPro 归属项目
     */
    public static void fullOutPBudSumAmount(DynamicObject parentPro, IDataModel model){
        //归属项目为空直接返回
        if(parentPro == null){
            return;
        }
        // For each budgetout row with a parent budget item, writes the budget amount from the
        // parent's OUT total budget control detail for that item, and the splittable amount from
        // the helper's map. A missing entry gives zero. Nothing is written when no control bill is
        // found.
        DynamicObjectCollection budgetOutEntry = model.getEntryEntity("budgetout");
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(parentPro.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle(
                "pmas_totalbudgetctrl",
                new QFilter[]{qFilter}
        );
        if(totalBudgetCtrl != null){
            // Details are keyed by the id of their budget item. When two details share an id the
            // first is kept; for example, details for item 7 with 100 and then 80 give 100. A
            // detail with no budget would throw in the key mapper.
            DynamicObjectCollection details = totalBudgetCtrl
                    .getDynamicObjectCollection("tbudgetctrldetail");
            //总预算分录对象按归属预算项id分组
            Map<Long, DynamicObject> budgetMap = details.stream()
                    .collect(Collectors.toMap(
                            dyn -> dyn.getDynamicObject("budget").getLong("id"),
                            dyn -> dyn,
                            (existing, replacement) -> existing
                            ));
            //获取归属项目可拆分的预算金额
            Map<Long, BigDecimal> canSplitAmtMap = ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(parentPro);

            for (int index = 0; index < budgetOutEntry.size(); index++) {
                DynamicObject out = budgetOutEntry.get(index);
                DynamicObject parentBudgetItem = out
                        .getDynamicObject("parentbudgetitem");
                // Rows without a parent budget item are skipped and keep their current amounts.
                if(parentBudgetItem != null){
                    //获取当前行的归属预算项id
                    Long id = out.getDynamicObject("parentbudgetitem").getLong("id");
                    //归属预算项的预算金额
                    DynamicObject budgetCtrl = budgetMap.get(id);
                    // 设置当前行的预算金额,和本次可拆分预算金额
                    model.setValue("outpbudsumamount",
                            budgetCtrl != null ? budgetCtrl.getBigDecimal("budgetamt")
                                    :BigDecimal.ZERO,
                            index);
                    // For example, a budget item 7 that is absent from the helper's map writes
                    // zero to outsplitsumamt.
                    model.setValue("outsplitsumamt",
                            canSplitAmtMap.getOrDefault(id,BigDecimal.ZERO),
                            index);
                }
            }
        }
    }

    /**
     * 补全预算金额（本次可拆分年度预算金额）
     */
    public static void fullOutPBudYearAmount(DynamicObject parentPro, IDataModel model){
        if(parentPro == null){
            return;
        }
        // Same steps as the total fill, but against the yearly control bill for the current year,
        // writing pbudgetamount and outsplityearamt.
        DynamicObjectCollection budgetOutEntry = model.getEntryEntity("budgetout");
        QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(parentPro.getPkValue().toString()));
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // 获取年度
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // The year is the four-digit year of the server's current time, compared against
        // YEAR(yyear) on the control bill.
        int year = Integer.parseInt(sdf.format(new Date()));
        qFilter.and("YEAR(yyear)", "=",year);

        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle(
                "pmas_ybudgetctrl",
                new QFilter[]{qFilter}
        );
        // With no yearly control bill for this year, the rows keep their current year amounts.
        if(yearBudgetCtrl != null){
            DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
            //年度预算分录对象按归属预算项id分组
            Map<Long, DynamicObject> budgetMap = details.stream()
                    .collect(Collectors.toMap(
                            dyn -> dyn.getDynamicObject("budget").getLong("id"),
                            dyn -> dyn,
                            (existing, replacement) -> existing
                    ));
            //获取归属项目可拆分的年度预算金额
            Map<Long, BigDecimal> splitAmtMap = ProBudgetSplitAmtHelper
                    .getBudgetYearCanSplitAmt(parentPro, new Date());
            for (int index = 0; index < budgetOutEntry.size(); index++) {
                DynamicObject out = budgetOutEntry.get(index);
                //获取当前行归属预算项
                DynamicObject parentBudgetItem = out.getDynamicObject("parentbudgetitem");
                // Rows without a parent budget item are skipped, as in the total fill.
                if(parentBudgetItem != null){
                    Long id = parentBudgetItem.getLong("id");
                    DynamicObject budgetCtrl = budgetMap.get(id);
                    //设置当前归属年度预算金额，本次可拆分年度预算金额
                    model.setValue("pbudgetamount",
                            budgetCtrl != null ? budgetCtrl.getBigDecimal("budgetamt")
                                    :BigDecimal.ZERO,
                            index);
                    model.setValue("outsplityearamt",
                            splitAmtMap.getOrDefault(id,BigDecimal.ZERO),
                            index);
                }
            }
        }
    }

    /**
     * When the bill has no fund source rows, takes the project budget and current-year budget from
     * an audited amount change bill of the project. It uses the first bill returned in auditdate
     * order. refresh_btn is always hidden, whether or not amounts were set.
     */
    public static void setOriginalAmount(DynamicObject project, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection fundEntry = model.getEntryEntity("fundsourceentry");
        // If any fund source row is present, the amounts are left as they are.
        if (fundEntry.size() == 0) {
            QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            // Only the id and the two amount fields are loaded, which is all this method reads.
            DynamicObject[] amtModifyBills = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "id,projectbugamt,proyearbudgetamt", new QFilter[]{qFilter}, "auditdate");
            // With no audited change bill, the current amounts stay.
            if (amtModifyBills.length > 0) {
                DynamicObject amtModifyBill = amtModifyBills[0];
                model.setValue("projcetbugamt", amtModifyBill.getBigDecimal("projectbugamt"));
                model.setValue("proyearbudgetamt", amtModifyBill.getBigDecimal("proyearbudgetamt"));
            }
        }
        view.setVisible(false, "refresh_btn");
    }

    /**
     * Appends one workentity row for each supervisionentry row of the given object, copying its
     * fields one for one. For a key property id that is not blank and not zero, it also fills
     * keypropconfig with that property's description. Rows are appended, not used to replace the
     * existing ones.
     */
    public static void setSupervision(DynamicObject spvPerformObj, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection superEntryEntity = spvPerformObj.getDynamicObjectCollection("supervisionentry");
        DynamicObjectCollection spvEntryEntity = model.getEntryEntity("workentity");
        DynamicObjectType spvDt = spvEntryEntity.getDynamicObjectType();
        for(DynamicObject showSpv : superEntryEntity){
            DynamicObject spvObj = new DynamicObject(spvDt);
            spvObj.set("projectstage",showSpv.get("projectstage"));
            spvObj.set("hiddendata",showSpv.get("hiddendata"));
            spvObj.set("workitem",showSpv.get("workitem"));
            spvObj.set("estimateendtime",showSpv.get("estimateendtime"));
            spvObj.set("keyitem",showSpv.get("keyitem"));
            spvObj.set("sysbill",showSpv.get("sysbill"));
            String keyPropId = showSpv.getString("keypropertyid");
            // A non-numeric id throws NumberFormatException here. A blank or "0" id skips the
            // lookup, but the id is still copied below.
            if(StringUtils.isNotBlank(keyPropId) && Long.parseLong(keyPropId) != 0){
                // The result is used without a null check, so the id must match a stored property.
                SupervisePropModel spvPropModel = SupervisionPropDBHelper.getById(Long.valueOf(keyPropId));
                spvObj.set("keypropconfig",spvPropModel.getPropDesc());
            }
            spvObj.set("keypropertyid",keyPropId);
            spvObj.set("keypropconfigjson",showSpv.get("keypropconfigjson"));
            spvObj.set("keypropconfigjson_tag",showSpv.get("keypropconfigjson_tag"));
            spvObj.set("supervisionid",showSpv.get("supervisionid"));
            spvEntryEntity.add(spvObj);
        }
        // Rows were added straight to the collection rather than through model row creation, so
        // the entry cache is updated before the view refresh.
        model.updateEntryCache(spvEntryEntity);
        view.updateView("workentity");
    }

    /**
     * Replaces the fund source rows with the given object's fundentry rows and sets the four head
     * totals to their sums. Nothing changes when fundentry is null or empty.
     */
    public static void updateFundSourceEntry(DynamicObject fundSource, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
        if(fundEntry != null && fundEntry.size()>0){
            //删除现有数据、批量新增，赋对应值
            model.deleteEntryData("fundsourceentry");
            model.batchCreateNewEntryRow("fundsourceentry", fundEntry.size());
            // Row values are set in init mode. The totals are set after endInit, so only those go
            // through normal change handling.
            model.beginInit();
            BigDecimal sumAmount = BigDecimal.ZERO;
            BigDecimal oriSumAmount = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal oriamount = BigDecimal.ZERO;
            for(int i=0; i<fundEntry.size(); i++){
                DynamicObject fundObject = fundEntry.get(i);
                model.setValue("sourcetype",fundObject.get("sourcetype"), i);
                model.setValue("formofinvest",fundObject.get("formofinvest"), i);
                model.setValue("sumamount",fundObject.get("amount"), i);
                model.setValue("orisumamount",fundObject.get("oriamount"), i);
                model.setValue("amount",fundObject.get("currententryamt"), i);
                model.setValue("oriamount",fundObject.get("oricurrententryamt"), i);
                model.setValue("currency",fundObject.get("investcurrency"), i);
                model.setValue("scale",fundObject.get("scale"), i);
                model.setValue("funddescription",fundObject.get("note"), i);

                // Each total adds up the source rows; for example, amounts of 100 and 50 give a
                // projcetbugamt of 150. A null amount on any row makes add throw.
                sumAmount = sumAmount.add(fundObject.getBigDecimal("amount"));
                oriSumAmount = oriSumAmount.add(fundObject.getBigDecimal("oriamount"));
                amount = amount.add(fundObject.getBigDecimal("currententryamt"));
                oriamount = oriamount.add(fundObject.getBigDecimal("oricurrententryamt"));
            }
            model.endInit();
            view.updateView("fundsourceentry");
            // amount sums into projcetbugamt, currententryamt into proyearbudgetamt, and the ori
            // fields into their ori totals.
            model.setValue("projcetbugamt", sumAmount);
            model.setValue("oriprojcetbugamt",oriSumAmount);
            model.setValue("proyearbudgetamt", amount);
            model.setValue("oriproyearbudgetamt",oriamount);
        }
    }
}
