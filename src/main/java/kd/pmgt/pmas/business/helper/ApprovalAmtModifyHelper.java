/*
 * Builds the control-information and real-budget entries of an amount-adjustment form from a
 * project's existing budget data. setControlInfoEntry is the entry point. Unless the approval's
 * control mode is no-control, it sets field requirements and the period mask through
 * setFieldMustInputAndDateMask and empties both entries. It then rebuilds the control rows from
 * the project's valid budget record with percentage shares, and copies the approval's own
 * real-budget rows. Rows brought in this way have their identifying cells locked.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;

/**
 * 立项金额调整abstract编辑页的帮助类
 */

public class ApprovalAmtModifyHelper {

    /**
     * For the total-amount split, the outside budget item and its name become optional and the
     * period column shows years only. Any other value, including null, makes both required and
     * leaves the mask unchanged.
     */
    public static void setFieldMustInputAndDateMask(String splitType, IFormView view) {
        boolean isTotalSplit = SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType);
        BasedataEdit ctrlOutItem = view.getControl("ctrloutitem");
        ctrlOutItem.setMustInput(!isTotalSplit);
        TextEdit ctrloutitemname = view.getControl("ctrloutitemname");
        ctrloutitemname.setMustInput(!isTotalSplit);
        if(StringUtils.equals(splitType, SplitTypeEnum.TOTALAMTSPLIT.getValue())){
            // The mask is a client editor property, so it is set through the client proxy on the
            // grid, and the entry is then redrawn.
            IClientViewProxy viewProxy = view.getService(IClientViewProxy.class);
            viewProxy.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[]{"undertakeperiod", "mask", "YYYY"});
            view.updateView("controlinfoentry");
        }
    }

    /**
     * Expects the model to hold a project, because its primary key drives the budget-record query.
     */
    public static void setControlInfoEntry(DynamicObject approval, IDataModel model, IFormView view) {
        String budgetControlMode = approval.getString("budgetcontrolmode");
        // No budget control returns before anything changes, so both entries keep their rows.
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())){
            return;
        }
        String splitType = approval.getString("splittype");
        setFieldMustInputAndDateMask(splitType, view);
        // Both entries are emptied first so the row indexes used below start at 0. If no budget
        // record is found, the form is left with empty entries.
        model.deleteEntryData("controlinfoentry");
        model.deleteEntryData("realbudgetentry");
        // 项目管控明细初始化
        DynamicObject project = (DynamicObject) model.getValue("project");
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        qFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));

        // Only the project's record flagged isvalid is read.
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        if (null==budgetRecord) {
            return;
        }
        DynamicObjectCollection realInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        if (realInfoEntry != null && realInfoEntry.size() > 0) {
            DynamicObjectCollection modifyControlInfoEntry = model.getEntryEntity("controlinfoentry");
            int rowIndex = 0;//新增行的下标
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (DynamicObject controlInfo : realInfoEntry) {
                DynamicObject modifyControlInfo = new DynamicObject(modifyControlInfoEntry.getDynamicObjectType());
                modifyControlInfo.set("ctrloutitem", controlInfo.get("realbudgetitem"));//外部预算科目
                modifyControlInfo.set("ctrloutitemname", controlInfo.get("realprobudgetname"));//外部预算科目名称
                modifyControlInfo.set("undertakeorg", controlInfo.get("realundertakeorg"));//拥有单位
                modifyControlInfo.set("undertakeperiod", controlInfo.get("realundertakeperiod"));//拥有时间
                modifyControlInfo.set("entryproname", controlInfo.get("realproname"));//项目名称
                BigDecimal underTakeAmt = controlInfo.getBigDecimal("realundertakeamt");
                sumAmount = sumAmount.add(underTakeAmt);
                modifyControlInfo.set("undertakeamt", underTakeAmt);//拥有金额
                // The adjusted amount starts equal to the current one, so the ratios below reflect
                // unadjusted amounts.
                modifyControlInfo.set("afterundertakeamt", underTakeAmt);//调整后拥有额：默认值是原本的拥有金额
                modifyControlInfo.set("entrypronumber", controlInfo.get("realpronumber"));//项目编号
                modifyControlInfo.set("entryproid", controlInfo.get("realproid"));//项目id
                modifyControlInfo.set("isentryadd", false);//是否新增分录
                // Rows go straight into the model's collection. rowIndex stays aligned with them
                // only because the entry was emptied above.
                modifyControlInfoEntry.add(modifyControlInfo);

                //把生成的可用分配全变为只读
                view.setEnable(false, rowIndex, "ctrloutitem", "ctrloutitemname", "undertakeorg", "undertakeperiod", "entryproname");
                rowIndex += 1;
            }
            //更新调整可用分配的各行，计算各行调整比例。
            for(DynamicObject modifyControlInfo : modifyControlInfoEntry) {
                BigDecimal underTakeAmt = modifyControlInfo.getBigDecimal("afterundertakeamt");
                // Each ratio is a whole percent: amounts 100 and 200 give 100/300 → 0.33 → 33.00
                // and 200/300 → 0.67 → 67.00. A total that is not positive sets no ratio.
                if (sumAmount.compareTo(BigDecimal.ZERO) > 0) {
                    modifyControlInfo.set("undertakeratio", underTakeAmt.divide(sumAmount, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)));
                }
            }
            // The rows bypassed the model, so its entry cache is refreshed before the grid
            // redraws.
            model.updateEntryCache(modifyControlInfoEntry);
            view.updateView("controlinfoentry");
        }

        // 项目预算调整明细初始化：逐行带出立项单的预算明细
        DynamicObjectCollection realBudgetEntry = approval.getDynamicObjectCollection("realbudgetentry");
        // Copied from the approval whenever a valid budget record exists, even one with no rows.
        if (realBudgetEntry != null && realBudgetEntry.size() > 0) {
            // Rows are created first so each setValue can address row i.
            model.batchCreateNewEntryRow("realbudgetentry", realBudgetEntry.size());
            // The values are set in the model's initialization mode between beginInit and endInit.
            model.beginInit();
            for (int i = 0; i < realBudgetEntry.size(); i++) {
                DynamicObject realBudget = realBudgetEntry.get(i);
                model.setValue("realbudgetitem", realBudget.get("realbudgetitem"), i);//外部预算科目
                model.setValue("realprobudgetname", realBudget.get("realprobudgetname"), i);//项目预算名称
                model.setValue("realproid", realBudget.get("realproid"), i);//项目id
                model.setValue("realproname", realBudget.get("realproname"), i);//项目名称
                model.setValue("realpronumber", realBudget.get("realpronumber"), i);//项目编号
                model.setValue("realundertakeamt", realBudget.get("realundertakeamt"), i);//调整前拥有金额
                model.setValue("realundertakeorg", realBudget.get("realundertakeorg"), i);//拥有单位
                model.setValue("realundertakeperiod", realBudget.get("realundertakeperiod"), i);//拥有时间
                model.setValue("usedamt",realBudget.get("usedamt"),i);//累计已用额
            }
            model.endInit();
            view.updateView("realbudgetentry");
        }
    }


}
