/*
 * Helper operations for a project-approval amount-change bill (the dataEntity passed to every
 * method): publishing a new fund-source version, writing changed names and amounts back to the
 * approval and the base project, and managing budget records in pmco_budgetrecord. Budget records
 * follow a lifecycle: saveBudgetRecord creates or refreshes the record, occupyAmount or
 * occupyChangeAmount requests budget, updateBudgetRecordField marks it valid on audit or reverts
 * it on unsubmit, and returnOccupyAmount or returnOccupyChangeAmount hands budget back. At most
 * one budget record per project is meant to stay valid, and getLatestBudgetRecord finds it. Every
 * method is static and keeps no state between calls, so all coordination happens through the
 * persisted records.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * Stateless static helper; callers pass the bill and related objects and each method loads and
 * saves what it needs through the service helpers.
 */
public class ApprovalAmtModifyOpHelper {

    private static final Log logger = LogFactory.getLog(ApprovalAmtModifyOpHelper.class);

    /**
     * Middle segment of the fallback fund-source bill number, placed between the project number
     * and the version.
     */
    private final static String NUMBER_PREFIX = "_AMT_MODIFY_";


    /**
     * Builds a new pmas_projfundsource from the bill's fund-source rows, saves it, and then marks
     * the previous valid one for the same project and year invalid. With no rows it returns at
     * once, so nothing is created and nothing is invalidated.
     */
    public static void saveAdjustFundSource(DynamicObject dataEntity) {
        DynamicObjectCollection fundSourceEntries = dataEntity.getDynamicObjectCollection("fundsourceentry");
        if (fundSourceEntries.size() == 0) {
            return;
        }
        DynamicObject project = dataEntity.getDynamicObject("project");

        // currently valid fund source of the project (for the bill's year, if set)
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("isvalid", "=", true));
        Date year = dataEntity.getDate("year");
        if (year != null) {
            // Only the calendar year in the server's default time zone matters, so the filter
            // matches any fund source dated in that year.
            int curYearInt = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            projectFilter.and("YEAR(year)", "=", curYearInt);
        }
        // Expects at most one valid fund source per project and year; the version number below
        // builds on whatever this returns.
        DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{projectFilter});

        DynamicObject source = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projfundsource"));

        source.set("project", project);
        source.set("org", dataEntity.get("org"));
        source.set("billstatus", StatusEnum.CHECKED.getValue());
        source.set("projkind", dataEntity.get("kind"));
        source.set("issys", DefaultEnum.YES.getValue());
        source.set("isvalid", DefaultEnum.YES.getValue());
        // Each total sums one column over all rows, and orElse only applies to an empty stream,
        // which the early return already rules out.
        BigDecimal amount = fundSourceEntries.stream()
                .map(obj -> obj.getBigDecimal("fundsumamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal oriAmount = fundSourceEntries.stream()
                .map(obj -> obj.getBigDecimal("orisumamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal curInvestamt = fundSourceEntries.stream()
                .map(obj -> obj.getBigDecimal("fundamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal oriCurInvestamt = fundSourceEntries.stream()
                .map(obj -> obj.getBigDecimal("oriamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);

        source.set("totalamount", amount);
        source.set("oritotalamount", oriAmount);
        source.set("curinvestamt", curInvestamt);
        source.set("oricurinvestamt", oriCurInvestamt);
        source.set("createorg", dataEntity.get("createorg"));
        source.set("currency", dataEntity.get("currency"));
        // createtime takes the bill's audit date, not the current time, so the new version is
        // dated by the approval that produced it.
        source.set("createtime", dataEntity.getDate("auditdate"));
        source.set("creator", dataEntity.get("creator"));
        source.set("auditor", dataEntity.get("auditor"));
        source.set("auditdate", dataEntity.getDate("auditdate"));
        source.set("modifier", dataEntity.get("modifier"));
        source.set("modifytime", dataEntity.get("modifytime"));
        source.set("oricurrency", dataEntity.get("oricurrency"));
        source.set("exratetable", dataEntity.get("exratetable"));
        source.set("exchangedate", dataEntity.get("exchangedate"));
        source.set("exchangerate", dataEntity.get("exchangerate"));
        source.set("convertmode", dataEntity.get("convertmode"));

        // an existing fund source makes this an adjustment with the next version
        if (fundSource != null) {
            // For example, a current version of 3 gives a new version of 4; the bill name and the
            // fallback number both use this value.
            BigDecimal newVersion = fundSource.getBigDecimal("version").add(BigDecimal.ONE);
            // The bill name is a localized pattern filled with the project number and the new
            // version.
            source.set("billname", String.format
                    (ResManager.loadKDString("%1$s_\u91d1\u989d\u53d8\u66f4_%2$s", "ApprovalAmtModifyOpHelper_0", "pmgt-pmas-business", new Object[0]),
                            project.get("number"), newVersion));
            source.set("version", newVersion);
            source.set("type", BillTypeEnum.ADJUST.getValue());
            source.set("totaloldamount", fundSource.get("totalamount"));
            // Difference against the previous version's total, e.g. a new total of 120 against an
            // old 100 records 20.
            source.set("totaldiffamount", amount.subtract(fundSource.getBigDecimal("totalamount")));
            // The budget period and budget project fields are carried over from the old version,
            // because the bill supplies no values for them.
            source.set("budgetperiod", fundSource.get("budgetperiod"));
            source.set("budgetproname", fundSource.get("budgetproname"));
            source.set("budgetpronumber", fundSource.get("budgetpronumber"));
        } else {
            // No valid fund source found, so this becomes version 1 of type NEW and the old-amount
            // and difference fields stay unset.
            BigDecimal newVersion = BigDecimal.ONE;
            source.set("billname", String.format
                    (ResManager.loadKDString("%1$s_\u91d1\u989d\u53d8\u66f4_%2$s", "ApprovalAmtModifyOpHelper_0", "pmgt-pmas-business", new Object[0]),
                            project.get("number"), newVersion));
            source.set("version", newVersion);
            source.set("type", BillTypeEnum.NEW.getValue());
        }
        if (year != null) {
            source.set("year", year);
        }


        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            // The code rule is evaluated against the fully populated source, so rules that depend
            // on its fields see final values. Without an org no bill number is assigned at all.
            String billNo = CodeRuleHelper.getBillNo("pmas_projfundsource", source, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                // Fallback such as project number P001 and version 2 giving P001_AMT_MODIFY_2.0,
                // since the scale of 1 always prints one decimal place.
                billNo = project.get("number") + NUMBER_PREFIX + source.getBigDecimal("version").setScale(1, BigDecimal.ROUND_HALF_UP);
            }
            source.set("billno", billNo);
        }

        DynamicObjectCollection funSourceCollection = source.getDynamicObjectCollection("fundentry");
        for (DynamicObject funSource : fundSourceEntries) {
            // Rows are created from the entry collection's own type, so they match the fundentry
            // metadata of the new source.
            DynamicObject sourceEntry = new DynamicObject(funSourceCollection.getDynamicObjectType());
            sourceEntry.set("sourcetype", funSource.getDynamicObject("fundsourcetype"));
            sourceEntry.set("amount", funSource.getBigDecimal("fundsumamount"));
            sourceEntry.set("oriamount", funSource.getBigDecimal("orisumamount"));
            sourceEntry.set("currententryamt", funSource.getBigDecimal("fundamount"));
            sourceEntry.set("oricurrententryamt", funSource.getBigDecimal("oriamount"));
            sourceEntry.set("oldamount", funSource.getBigDecimal("fundoldamount"));
            // The per-row difference uses the current-investment column fundamount, not the sum
            // column that feeds the header difference.
            sourceEntry.set("diffamount", funSource.getBigDecimal("fundamount").subtract
                    (funSource.getBigDecimal("fundoldamount")));
            sourceEntry.set("note", funSource.getString("funddescription"));
            sourceEntry.set("formofinvest", funSource.getString("fundformofinvest"));
            sourceEntry.set("investcurrency", funSource.getDynamicObject("entrycurrency"));
            sourceEntry.set("scale", funSource.getBigDecimal("fundscale"));
            funSourceCollection.add(sourceEntry);
        }
        // The new version is saved before the old one is invalidated. If the second save fails,
        // both versions stay valid.
        SaveServiceHelper.save(new DynamicObject[]{source});
        // the previous version is no longer valid
        if (fundSource != null) {
            fundSource.set("isvalid", false);
            SaveServiceHelper.save(new DynamicObject[]{fundSource});
        }
    }

    /**
     * Writes the bill's changed number and name to the approval unconditionally, and its changed
     * amounts only when the bill year matches the approval's apply year. The approval is updated
     * only when something changed, and the base project is renamed only on a name change.
     */
    public static void saveApprovalAndSysPro(DynamicObject dataEntity, DynamicObject approval) {
        String modifyBillNo = dataEntity.getString("modifybillno");
        String modifyName = dataEntity.getString("modifyname");
        boolean isNameModify=false;
        // Comparisons ignore case, so changing only the letter case of the number or name counts
        // as no change.
        if (StringUtils.isNotEmpty(modifyBillNo)&&!approval.getString("billno").equalsIgnoreCase(modifyBillNo)) {
            approval.set("billno", modifyBillNo);
            isNameModify=true;
        }
        if (StringUtils.isNotEmpty(modifyName) && !approval.getString("billname").equalsIgnoreCase(modifyName)) {
            approval.set("billname", modifyName);
            isNameModify=true;
        }
        Date year = dataEntity.getDate("year");
        Date applyDate = approval.getDate("projectapplydate");
        // amounts are only written back when the bill year matches the approval's apply year
        boolean isSameYear = false;
        // If either date is missing, isSameYear stays false and no amount is written back. For
        // example, a bill year in 2024 with an apply date in March 2024 allows the write-back.
        if (year != null && applyDate != null) {
            int curYearInt = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            int applyDateInt = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            if (curYearInt == applyDateInt) {
                isSameYear = true;
            }
        }
        boolean isAmountModify = false;
        BigDecimal afterProAmt = dataEntity.getBigDecimal("afterproamt");
        BigDecimal afterProYearAmt = dataEntity.getBigDecimal("afterproyearamt");
        // The new amount is compared with the bill's pre-change value projectbugamt, not with the
        // approval's current field, and is written to the approval field spelled projcetbugamt.
        if (afterProAmt.compareTo(dataEntity.getBigDecimal("projectbugamt")) != 0 && isSameYear) {
            approval.set("projcetbugamt", afterProAmt);
            isAmountModify = true;
        }
        if (afterProYearAmt.compareTo(dataEntity.getBigDecimal("proyearbudgetamt")) != 0 && isSameYear) {
            approval.set("proyearbudgetamt", afterProYearAmt);
            isAmountModify = true;
        }

        if (isAmountModify||isNameModify) {
            SaveServiceHelper.update(approval);
        }
        // Only name or number changes reach the base project; amount-only changes stop at the
        // approval.
        if (isNameModify){
            saveSysPro(dataEntity);
        }
    }

    /**
     * Copies the bill's modifybillno and modifyname onto the bd_project record loaded by the
     * bill's project id. An empty value leaves the project's number or name as it is.
     */
    public static void saveSysPro(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("project");
        if (project != null) {

            DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(
                    project.getPkValue(), "bd_project");

            if (StringUtils.isNotEmpty(dataEntity.getString("modifybillno"))) {
                sysPro.set("number", dataEntity.get("modifybillno"));
            }
            if (StringUtils.isNotEmpty(dataEntity.getString("modifyname"))) {
                sysPro.set("name", dataEntity.get("modifyname"));
            }
            // requiresNew runs the update in its own transaction, so it commits or rolls back
            // independently of the caller's transaction. On failure the code logs a localized
            // message, marks the rollback and rethrows.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{sysPro});

                } catch (Exception e) {
                    logger.error("\u540c\u6b65\u65b0\u589e\u9879\u76ee\u5f02\u5e38", e);
                    h.markRollback();
                    throw e;
                }
            }
        }
    }


    /**
     * Budget needs occupying only if some real-budget row has a non-zero difference amount. An
     * empty entry list returns false.
     */
    public static boolean validateIsOccupyAmount(DynamicObject dataEntity) {
        DynamicObjectCollection realBudgetEntries = dataEntity.getDynamicObjectCollection("realbudgetentry");
        return realBudgetEntries.stream()
                .anyMatch(realBudget ->
                        realBudget.getBigDecimal("realdifferenceamt").compareTo(BigDecimal.ZERO) != 0);
    }

    /**
     * Finds the budget record for this bill and refreshes it, or creates a new one. An unsaved
     * bill (pk 0) has no id yet, so the lookup uses its bill number; otherwise it uses the bill id
     * stored in relatebillid.
     */
    public static void saveBudgetRecord(DynamicObject dataEntity) {
        String billNo = dataEntity.getString("billno");
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        if (pk == 0) {
            qFilter = new QFilter("billno", "=", billNo);
        } else {
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            // A found record is reused only if this bill type produced it. A record from another
            // source gets a brand-new record with a fresh id rather than being overwritten.
            if (StringUtils.equals("pmas_approval_amtmodify", billSource)) {
                setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                // The id is generated up front, so the record has a key before saving; callers can
                // then look it up by relatebillid once the bill is saved.
                budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
                setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
            setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * Swaps the project's budget occupation over to this bill: first it returns the budget held by
     * the latest valid record, then it requests budget for budgetRecord. Nothing happens if
     * budgetRecord is null or no row has a difference.
     */
    public static void occupyAmount(DynamicObject dataEntity, DynamicObject budgetRecord) {
        if (budgetRecord != null && validateIsOccupyAmount(dataEntity)) {
            try {
                // Runs before updateBudgetRecordField's audit step, so the valid record found here
                // is the previous one, not this bill's.
                DynamicObject lastBudgetRecord = getLatestBudgetRecord(dataEntity);
                // release the budget occupied by the latest valid record first
                if (lastBudgetRecord!=null){
                    String lastBillNo = lastBudgetRecord.getString("billno");
                    String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u5bf9\u4e0a\u4e00\u5f20\u5355\u201c%3$s\u201d\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u8fd4\u8fd8\u63a5\u53e3\uff08BgControlService.returnBudget\uff09\u201d\uff0c\u8fd4\u8fd8\u64cd\u4f5c\uff1a%4$s\u3002", "ApprovalAmtModifyOpHelper_1", "pmgt-pmas-business", new Object[0]), dataEntity.getString("billno"), "submit", lastBillNo, "unsubmitoccupy");
                    // Each call passes a localized audit message built from the bill number, the
                    // operation and the previous bill number.
                    BudgetCtrlHelper.returnBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg);
                }
                String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u6263\u51cf\u63a5\u53e3\uff08BgControlService.requestBudget\uff09\u201d\uff0c\u5360\u7528\u64cd\u4f5c\uff1a%3$s\u3002", "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-business", new Object[0]), dataEntity.getString("billno"), "submit", "submitoccupy");
                BudgetCtrlHelper.requestBudget(budgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            } catch (Exception e) {
                // Compensation: budget is requested again for the latest valid record so the
                // previous occupation is restored, then the failure is rethrown as a
                // KDBizException. If the compensating call itself throws, that exception replaces
                // the wrapped one.
                logger.error(e);
                // occupy the latest valid record's budget again
                DynamicObject lastBudgetRecord = getLatestBudgetRecord(dataEntity);
                if (lastBudgetRecord!=null){
                    String lastBillNo = lastBudgetRecord.getString("billno");
                    String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u5bf9\u4e0a\u4e00\u5f20\u5355\u201c%3$s\u201d\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u6263\u51cf\u63a5\u53e3\uff08BgControlService.returnBudget\uff09\u201d\uff0c\u5360\u7528\u64cd\u4f5c\uff1a%4$s\u3002", "ApprovalAmtModifyOpHelper_3", "pmgt-pmas-business", new Object[0]), dataEntity.getString("billno"), "submit", lastBillNo, "unsubmitoccupy");
                    BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", true, msg);
                }
                throw new KDBizException(String.format(ResManager.loadKDString("\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u8fd4\u8fd8\u6263\u51cf\u63a5\u53e3\u201d\u5931\u8d25\uff1a%s\u3002", "ApprovalAmtModifyOpHelper_4", "pmgt-pmas-business", new Object[0]), e));
            }
        }
    }

    /**
     * Requests budget only for this bill's record and never touches the previous valid record; any
     * failure is logged and rethrown as a KDBizException carrying the original exception's text.
     */
    public static void occupyChangeAmount(DynamicObject dataEntity, DynamicObject budgetRecord) {
        if (budgetRecord != null && validateIsOccupyAmount(dataEntity)) {
            try {
                String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u6263\u51cf\u63a5\u53e3\uff08BgControlService.requestBudget\uff09\u201d\uff0c\u5360\u7528\u64cd\u4f5c\uff1a%3$s\u3002", "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-business", new Object[0]), dataEntity.getString("billno"), "submit", "submitoccupy");
                BudgetCtrlHelper.requestBudget(budgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * Fills the budget record from the bill. isExistRecord keeps the original createtime when an
     * existing record is refreshed, while modifytime is always reset.
     */
    public static void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord,
                                                 boolean isExistRecord) {
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        budgetRecord.set("billno", dataEntity.get("billno"));
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("billsource", "pmas_approval_amtmodify");
        Long pk = (Long) dataEntity.getPkValue();
        // relatebillid is only set once the bill has an id, which is why saveBudgetRecord falls
        // back to matching by bill number.
        if (pk != 0) {
            budgetRecord.set("relatebillid", pk.toString());
        }
        DynamicObject project = dataEntity.getDynamicObject("project");
        // The approval is matched on its pro field; without one, the stage, apply date and
        // cost-control fields are left as they were.
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(
                "pmas_pro_approval", new QFilter[]{proQFilter});
        if (approval != null) {
            budgetRecord.set("budgetstage", approval.get("budgetstage"));
            // projectapplydate on the record comes from the bill's year field, not from the
            // approval's apply date.
            budgetRecord.set("projectapplydate", dataEntity.get("year"));
            budgetRecord.set("projectcostcontrol", approval.get("projectcostcontrol"));
        }
        budgetRecord.set("project", dataEntity.get("project"));
        budgetRecord.set("totalamount", dataEntity.get("outamount"));
        budgetRecord.set("group", dataEntity.get("kind"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("budgetcontrolmode", dataEntity.get("budgetcontrolmode"));
        // becomes valid on audit
        budgetRecord.set("isvalid", Boolean.FALSE);
        if (!isExistRecord) {
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("modifytime", new Date());
        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        // Existing rows are cleared first, so saving the same bill again replaces its budget rows
        // instead of adding duplicates. In any mode other than the two checked below, the record
        // ends up with no rows.
        outBudgetControlInfoEntry.clear();
        // budget entries are only copied for controlling modes
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue()) ||
                StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            int rowIndex = 0;
            for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
                DynamicObject outBudgetControlInfo = new DynamicObject(type);
                // seq starts at 0 and follows the bill's row order, e.g. three rows get 0, 1 and
                // 2.
                outBudgetControlInfo.set("seq", rowIndex);
                outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
                outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
                outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
                outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
                outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
                outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
                outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
                outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
                outBudgetControlInfo.set("realdifferenceamt", realBudgetEntry.get("realdifferenceamt"));
                outBudgetControlInfo.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
                outBudgetControlInfoEntry.add(outBudgetControlInfo);
                rowIndex++;
            }
        }

    }

    /**
     * Moves this bill's budget record through the audit or unsubmit transitions. It does nothing
     * when the bill has no record or its control mode is NOTCONTROL, and for other operate values
     * it only saves the record as loaded.
     */
    public static void updateBudgetRecordField(DynamicObject dataEntity, String operate) {
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        if (curBudgetRecord == null) {
            return;
        }
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        if (StringUtils.equals(operate, "audit")) {
            curBudgetRecord.set("isvalid", Boolean.TRUE);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            // year is set to January 1st of the apply year
            Date applyDate = dataEntity.getDate("projectapplydate");
            if (applyDate != null) {
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Builds January 1st of the apply year; for example, an apply date of
                    // 2024-07-15 gives 2024-01-01 in the default time zone. A parse failure is
                    // logged and the year is left unset.
                    curBudgetRecord.set("year", sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("ApprovalAmtModifyOpHelper#\u65e5\u671f\u8f6c\u6362\u9519\u8bef\uff1a{}", e.getMessage());
                }
            }
            // invalidate the project's previously valid budget records
            DynamicObject project = dataEntity.getDynamicObject("project");
            QFilter proQFilter = new QFilter("project", "=", project.getPkValue());
            proQFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
            // The current record is still invalid in the database at this point, because its new
            // isvalid value is saved only at the end. This query therefore finds only the older
            // records, and the current one becomes the single valid record afterwards.
            DynamicObject[] budgetRecords = BusinessDataServiceHelper.load("pmco_budgetrecord",
                    "id,isvalid", new QFilter[]{proQFilter});
            if (budgetRecords.length > 0) {
                for (DynamicObject budgetRecord : budgetRecords) {
                    budgetRecord.set("isvalid", Boolean.FALSE);
                }
                SaveServiceHelper.save(budgetRecords);
            }
        } else if (StringUtils.equals(operate, "unsubmit")) {
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", Boolean.FALSE);
            curBudgetRecord.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
        }
        SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});

    }

    /**
     * Returns the budget held by this bill's record, then requests budget again for the project's
     * latest valid record so its occupation is restored. On failure it re-requests this bill's
     * budget and rethrows as a KDBizException.
     */
    public static void returnOccupyAmount(DynamicObject dataEntity, String curOperate) {
        String billNo = dataEntity.getString("billno");
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        // A null record skips the return, but the previous record is still occupied again.
        DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        try {
            String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u8fd4\u8fd8\u63a5\u53e3\uff08BgControlService.returnBudget\uff09\u201d\uff0c\u8fd4\u8fd8\u64cd\u4f5c\uff1a%3$s\u3002", "ApprovalAmtModifyOpHelper_5", "pmgt-pmas-business", new Object[0]), billNo, curOperate, "unsubmitoccupy");
            if (newBudgetRecord != null){
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg);
            }

            // occupy the latest valid record's budget again
            DynamicObject latestBudgetRecord = getLatestBudgetRecord(dataEntity);
            if (latestBudgetRecord!=null){
                String lastBillNo = latestBudgetRecord.getString("billno");
                msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u5bf9\u4e0a\u4e00\u5f20\u5355\u201c%3$s\u201d\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u5360\u7528\u63a5\u53e3\uff08BgControlService.returnBudget\uff09\u201d\uff0c\u9884\u7b97\u5360\u7528\u64cd\u4f5c\uff1a%4$s\u3002", "ApprovalAmtModifyOpHelper_6", "pmgt-pmas-business", new Object[0]), dataEntity.getString("billno"), curOperate, lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.requestBudget(latestBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            }

        } catch (Exception e) {
            logger.error(e);
            if (newBudgetRecord != null){
                String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u6263\u51cf\u63a5\u53e3\uff08BgControlService.requestBudget\uff09\u201d\uff0c\u5360\u7528\u64cd\u4f5c\uff1a%3$s\u3002", "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-business", new Object[0]), dataEntity.getString("billno"), "submit", "submitoccupy");
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            }
            throw new KDBizException(e.toString());
        }


    }

    /**
     * Only returns the budget held by this bill's record; unlike returnOccupyAmount, it does not
     * occupy the previous record again and does not compensate on failure.
     */
    public static void returnOccupyChangeAmount(DynamicObject dataEntity, String curOperate) {
        String billNo = dataEntity.getString("billno");
        try {
            String msg = String.format(ResManager.loadKDString("\u7acb\u9879\u91d1\u989d\u53d8\u66f4\u5355\u201c%1$s\u201d\u201c%2$s\u201d\u64cd\u4f5c\uff0c\u8c03\u7528\u4f01\u4e1a\u7ee9\u6548\u4e91\u201c\u9884\u7b97\u8fd4\u8fd8\u63a5\u53e3\uff08BgControlService.returnBudget\uff09\u201d\uff0c\u8fd4\u8fd8\u64cd\u4f5c\uff1a%3$s\u3002", "ApprovalAmtModifyOpHelper_5", "pmgt-pmas-business", new Object[0]), billNo, curOperate, "unsubmitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
            if (newBudgetRecord != null) {
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }


    /**
     * Returns one valid budget record of the bill's project, or null when none is valid; the code
     * relies on there being at most one.
     */
    public static DynamicObject getLatestBudgetRecord(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("project");
        QFilter proQFilter = new QFilter("project", "=", project.getPkValue());
        proQFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{proQFilter});
    }

    /**
     * Budget balance check delegated to BudgetCtrlHelper as a SUBMIT adjustment call.
     */
    public static void validateBudgetBalance(DynamicObject dataEntity) {
        BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.SUBMIT);
    }

    /**
     * Pushes the approval's total and yearly amounts into the project's outgoing total and yearly
     * budget controls, then recalculates their rates. It returns early if there is no approval or
     * project, or if the project does not use the new budget control.
     */
    public static void updateProjectBudgetCtrl(DynamicObject approval) {
        if (approval == null) {
            return;
        }
        DynamicObject project = approval.getDynamicObject("pro");
        if (project == null) {
            return;
        }
        boolean isNewProBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
        if (!isNewProBudgetCtrl) {
            return;
        }
        // The project is reloaded by id, so the rate recalculations below receive the full
        // bd_project record.
        project = BusinessDataServiceHelper.loadSingle(
                project.getPkValue(), "bd_project");

        // total budget control of the project's outgoing budget
        QFilter tFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        tFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tFilter});
        if (totalBudgetCtrl != null) {
            // Both the amount and its original-currency twin take the same approval value.
            totalBudgetCtrl.set("proappamt", approval.get("projcetbugamt"));
            totalBudgetCtrl.set("proapporiamt", approval.get("projcetbugamt"));

            // The total budget amount is only seeded from the yearly amount while no detail rows
            // exist; once details exist, it is left alone.
            if (totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail").size() == 0) {
                totalBudgetCtrl.set("tsumbudamt", approval.get("proyearbudgetamt"));
            }
            SaveServiceHelper.update(totalBudgetCtrl);
            ProBudgetControlHelper.updateTotalCtrlRate(project);
        }
        // yearly budget control for the apply year (current year if not set)
        QFilter yFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        yFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        Date projectApplyDate = approval.getDate("projectapplydate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // Without an apply date, the current year selects the yearly control, e.g. an apply date
        // in 2023 filters YEAR(yyear) = 2023.
        if (projectApplyDate == null) {
            projectApplyDate = new Date();
        }
        int year = Integer.parseInt(sdf.format(projectApplyDate));
        yFilter.and("YEAR(yyear)", "=", year);
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{yFilter});
        if (yearBudgetCtrl != null) {
            yearBudgetCtrl.set("yearproamt", approval.get("proyearbudgetamt"));
            yearBudgetCtrl.set("yearprooriamt", approval.get("proyearbudgetamt"));
            // As with the total control, ybudgetamt is only seeded while there are no detail rows.
            if (yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail").size() == 0) {
                yearBudgetCtrl.set("ybudgetamt", approval.get("proyearbudgetamt"));
            }
            SaveServiceHelper.update(yearBudgetCtrl);
            ProBudgetControlHelper.updateYearCtrlRate(project);
        }
    }

    /**
     * Reads the app's custom parameter enableApprovalAmtModifySyncCtrl from cache and defaults to
     * true when it is absent.
     */
    public static boolean getApprovalAmtModifySyncParam() {
        boolean isSyncApproval = true;
        QFilter qFilter = new QFilter("appid", "=", "03PF22H/7KKW");
        qFilter.and("key", "=", "enableApprovalAmtModifySyncCtrl");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value",
                new QFilter[]{qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                // only boolean values override the default
                Object value = dyObj.get("value");
                // Only a value of true or false, in any letter case, overrides the default;
                // anything else is ignored. If several entries match, the last one iterated wins.
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isSyncApproval = Boolean.parseBoolean(value.toString());

                }

            }
        }
        return isSyncApproval;
    }

}
