/*
 * Keeps the original-currency columns of an approval form's budget entries in step with their
 * base-currency amounts. updateOriCurrencyAmount checks for multi-currency and a non-zero rate,
 * then routes to processBudgetIn or processBudgetOut. Each of these names its entry and its
 * cumulative and current-year field pairs for processEntityCollection. That method converts rows
 * through getOriCurrencyAmountByConvertMode, writes them back by index and shows the top-level sum
 * in the grid footer. Every conversion reads the rate that updateExChangeRate stores.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.enums.pmas.ConvertModeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

public class ApprovalCurrencyHelper {
    /**
     * These strings are what updateOriCurrencyAmount and processEntityCollection compare against;
     * any other value makes them do nothing.
     */
    private static final String BUDGET_TYPE_OUT = "out";// 外部预算
    private static final String BUDGET_TYPE_IN = "in";// 内部预算
    private static final String TOTAL = "total";// 累计
    private static final String YEAR = "year";// 本年度

    /**
     * 从汇率表中取汇率
     * @param model 数据模型
     */
    public static void updateExChangeRate(IDataModel model) {
        // This form keeps its base currency in currencyfield, the same name
        // getOriCurrencyAmountByConvertMode reads.
        DynamicObject currency = model.getDataEntity().getDynamicObject("currencyfield");// 本位币
        DynamicObject oriCurrency =  model.getDataEntity().getDynamicObject("oricurrency");// 原币币种
        DynamicObject exRateTable = model.getDataEntity().getDynamicObject("exratetable");// 汇率表
        Date exChangeDate = model.getDataEntity().getDate("exchangedate");// 汇率日期
        String convertMode = model.getDataEntity().getString("convertmode");// 折算方式
        // Any missing input stores a zero rate, which later stops updateOriCurrencyAmount early.
        if (currency == null || oriCurrency == null || exRateTable == null || exChangeDate == null||convertMode == null) {
            model.setValue("exchangerate",  BigDecimal.ZERO);
        } else {
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable.getLong("id"), currency.getLong("id"), oriCurrency.getLong("id"), convertMode, exChangeDate);
            model.setValue("exchangerate", exchangeRate);
        }

    }

    /**
     * 计算更新单据中的原币币种金额-1.外部预算累计 2.外部预算本年度 3.内部预算累计 4.内部预算本年度
     * @param view
     * @param budgetType 预算类型：1.外部预算 2.内部预算
     * @param type       计算类型：1.累计 2.本年度
     */
    public static void updateOriCurrencyAmount(IFormView view, String budgetType, String type) {
        IDataModel model = view.getModel();
        if(type == null || budgetType == null ){
            return;
        }
        boolean multiCurrency = model.getDataEntity().getBoolean("multicurrency");
        if(!multiCurrency){
            return;
        }
        BigDecimal exchangeRate = model.getDataEntity().getBigDecimal("exchangerate");// 本位币转原币时的汇率
        // With no usable rate, the original-currency columns keep whatever an earlier rate
        // produced. A negative rate passes here but converts to zero later.
        if(exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        String convertMode = model.getDataEntity().getString("convertmode");// 折算方式
        // A budget type other than in or out matches no case, so nothing is recomputed.
        switch(budgetType){
            case BUDGET_TYPE_IN:
                // 内部预算
                processBudgetIn(view, type, convertMode);
                break;
            case BUDGET_TYPE_OUT:
                // 外部预算
                processBudgetOut(view, type, convertMode);
                break;
         }
    }

    /**
     * 处理外部预算实体的原币金额并更新
     */
    public static void processBudgetOut(IFormView view, String type, String convertMode) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("budgetout");
        // The cumulative base and original fields come first, then the current-year pair, matching
        // processEntityCollection's parameter order.
        processEntityCollection(view, entryEntity, type, convertMode,
                "outbudsumamount", "orioutbudsumamount",
                "bdoutamount", "oribdoutamount");
    }

    /**
     * 处理内部预算实体的原币金额并更新
     */
    public static void processBudgetIn(IFormView view, String type, String convertMode) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("budgetin");
        // Same routine as processBudgetOut, applied to the internal-budget entry and its field
        // names.
        processEntityCollection(view, entryEntity, type, convertMode,
                "inbudsumamount", "oriinbudsumamount",
                "bdinamount", "oribdinamount");
    }

    /**
     * 处理给定的实体集合，计算并更新原币金额
     */
    public static void processEntityCollection(IFormView view, DynamicObjectCollection entryEntity, String type,
                                               String convertMode, String totalAmountField,
                                               String totalOriAmountField, String yearAmountField,
                                               String yearOriAmountField) {
        IDataModel dataModel = view.getModel();
        // 累计
        if (TOTAL.equals(type)) {
            // Every row is converted, but only rows whose pid is 0 add to the footer sum.
            BigDecimal oriAmountSum = BigDecimal.ZERO;
            for (int i = 0; i < entryEntity.size(); i++) {
                BigDecimal amount = entryEntity.get(i).getBigDecimal(totalAmountField);
                BigDecimal oriAmount = getOriCurrencyAmountByConvertMode(dataModel, convertMode, amount);
                // Writing by index i relies on the collection coming from this same model's
                // getEntryEntity, so their row orders match.
                dataModel.setValue(totalOriAmountField, oriAmount, i);
                // 子行不参与合计计算
                DynamicObject entity = entryEntity.get(i);
                long pid = entity.getLong("pid");
                if (pid == 0) {
                    oriAmountSum = oriAmountSum.add(oriAmount);
                }
            }
            // Without an original currency there is nothing to format the footer with, so the rows
            // keep their new values but no footer is set.
            DynamicObject oriCurrency = (DynamicObject) dataModel.getValue("oricurrency");
            if(oriCurrency == null){
                return;
            }
            // The grid is looked up by the entry type's name, so the entry and its grid control
            // share a key.
            EntryGrid grid = view.getControl(entryEntity.getDynamicObjectType().getName());
            // 底部合计数
            Map<String, String> floatBottomData = new HashMap<>(16);
            // The footer holds only the converted column, formatted for the original currency.
            floatBottomData.put(totalOriAmountField,CurrencyFormatUtil.getAfterFormatString(oriCurrency,oriAmountSum));
            grid.setFloatButtomData(floatBottomData);
            // 本年度
        } else if (YEAR.equals(type)) {
            // Same steps over the current-year fields; a type that is neither total nor year
            // changes nothing.
            BigDecimal oriAmountSum = BigDecimal.ZERO;
            for (int i = 0; i < entryEntity.size(); i++) {
                BigDecimal amount = entryEntity.get(i).getBigDecimal(yearAmountField);
                BigDecimal oriAmount = getOriCurrencyAmountByConvertMode(dataModel, convertMode, amount);
                dataModel.setValue(yearOriAmountField, oriAmount, i);
                // 子行不参与合计计算
                DynamicObject entity = entryEntity.get(i);
                long pid = entity.getLong("pid");
                if (pid == 0) {
                    oriAmountSum = oriAmountSum.add(oriAmount);
                }
            }
            DynamicObject oriCurrency = (DynamicObject) dataModel.getValue("oricurrency");
            if(oriCurrency == null){
                return;
            }
            EntryGrid grid = view.getControl(entryEntity.getDynamicObjectType().getName());
            // 底部合计数
            Map<String, String> floatBottomData = new HashMap<>(16);
            floatBottomData.put(yearOriAmountField,CurrencyFormatUtil.getAfterFormatString(oriCurrency,oriAmountSum));
            grid.setFloatButtomData(floatBottomData);
        }
    }

    /**
     * Reads the currencies, precision and rate from the model on every call, once per converted
     * row.
     */
    public static BigDecimal getOriCurrencyAmountByConvertMode(IDataModel model, String convertMode, BigDecimal amount) {
        // Zero or missing amounts give 0, so empty rows show 0 rather than blank.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        DynamicObject oriCurrency = model.getDataEntity().getDynamicObject("oricurrency");// 原币币种
        DynamicObject currency = model.getDataEntity().getDynamicObject("currencyfield");// 本位币
        if(currency == null || oriCurrency == null){
            return BigDecimal.ZERO;
        }
        int amtPrecision = oriCurrency.getInt("amtprecision");// 精度
        BigDecimal exchangeRate = model.getDataEntity().getBigDecimal("exchangerate");// 本位币转原币时的汇率
        // Unlike the caller's check, this one also rejects negative rates.
        if(exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) <= 0){
            return BigDecimal.ZERO;
        }
        // 直接汇率，金额*汇率 = 原币金额
        if(ConvertModeEnum.EXCVAL.getValue().equals(convertMode)){
            // Direct rate: 1000 × 0.14 gives 140.00, rounded half-up to amtprecision.
            return amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else if (ConvertModeEnum.INDIRECTEXRATE.getValue().equals(convertMode)){   // 间接汇率 原币金额 * 汇率 = 本位币金额，原币金额= 本位币金额/汇率
            // Indirect rate: 1000 / 7.1 is 140.845…, which rounds half-up at precision 2 to
            // 140.85.
            return amount.divide(exchangeRate,amtPrecision, RoundingMode.HALF_UP);
        }
        // A mode matching neither value, including null, yields zero.
        return BigDecimal.ZERO;
    }

}
