/*
 * Converts the budget-summary tree entry's base-currency amounts into original-currency columns
 * and aligns its currency settings with the project's approval. updateOriCurrencyAmount walks
 * treeentryentity once. For each row it converts the budget, vi change and si change amounts
 * through getOriCurrencyAmountByConvertMode, writes them back by index and totals top-level rows
 * for the footer. projectChange copies settings from the approval and updateExChangeRate replaces
 * the rate from the rate table. Both feed the exchangerate field every conversion reads.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.enums.pmas.ConvertModeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * 预算汇总表编辑页的帮助类
 */

public class BudgetCurrencyHelper {

    /**
     * 计算更新单据中的原币币种金额-1.预算金额 2.vi变更金额 3.si变更金额
     */
    public static void updateOriCurrencyAmount(IFormView view) {
        IDataModel model = view.getModel();
        boolean multiCurrency = model.getDataEntity().getBoolean("multicurrency");
        if(!multiCurrency){
            return;
        }
        // A zero or missing rate leaves every original-currency column and the footer as they
        // were.
        BigDecimal exchangeRate = model.getDataEntity().getBigDecimal("exchangerate");// 本位币转原币时的汇率
        if(exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        String convertMode = model.getDataEntity().getString("convertmode");// 折算方式
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        // Three running sums, one per footer column, built in the same pass.
        BigDecimal oriAmountSum = BigDecimal.ZERO;
        BigDecimal oriViChangeAmountSum = BigDecimal.ZERO;
        BigDecimal oriSiChangeAmountSum = BigDecimal.ZERO;
        for (int i = 0; i < entryEntity.size(); i++) {
            BigDecimal amount =  entryEntity.get(i).getBigDecimal("budgetamount");
            BigDecimal viChangeAmount =  entryEntity.get(i).getBigDecimal("vichangeamount");
            BigDecimal siChangeAmount =  entryEntity.get(i).getBigDecimal("sichangeamount");
            // Each amount converts on its own, so a row with only a budget amount gets zeros in
            // both change columns.
            BigDecimal oriAmount = getOriCurrencyAmountByConvertMode(model, convertMode, amount);
            BigDecimal oriViChangeAmount = getOriCurrencyAmountByConvertMode(model, convertMode, viChangeAmount);
            BigDecimal oriSiChangeAmount = getOriCurrencyAmountByConvertMode(model, convertMode, siChangeAmount);
            model.setValue("oribudgetamount",oriAmount,i);
            model.setValue("orivichangeamount",oriViChangeAmount,i);
            model.setValue("orisichangeamount",oriSiChangeAmount,i);
            // 子行不参与合计计算
            DynamicObject entity = entryEntity.get(i);
            long pid = entity.getLong("pid");
            if (pid == 0) {
                oriAmountSum = oriAmountSum.add(oriAmount);
                oriViChangeAmountSum = oriViChangeAmountSum.add(oriViChangeAmount);
                oriSiChangeAmountSum = oriSiChangeAmountSum.add(oriSiChangeAmount);
            }
        }
        // Without the original currency there is no footer format, so the rows keep their values
        // but no footer is set.
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        if(oriCurrency == null){
            return;
        }
        EntryGrid grid = view.getControl("treeentryentity");
        // 底部合计数
        Map<String, String> floatBottomData = new HashMap<>(16);
        // With a direct rate of 0.5, top-level budget amounts 200 and 300 give a footer of 250.
        // Child rows are converted but not added.
        floatBottomData.put("oribudgetamount",CurrencyFormatUtil.getAfterFormatString(oriCurrency,oriAmountSum));
        floatBottomData.put("orivichangeamount",CurrencyFormatUtil.getAfterFormatString(oriCurrency,oriViChangeAmountSum));
        floatBottomData.put("orisichangeamount",CurrencyFormatUtil.getAfterFormatString(oriCurrency,oriSiChangeAmountSum));
        grid.setFloatButtomData(floatBottomData);
    }

    /**
     * The base currency is read from currency here, not currencyfield. Only its presence is
     * checked; its value is never used.
     */
    public static BigDecimal getOriCurrencyAmountByConvertMode(IDataModel model, String convertMode, BigDecimal amount) {
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        DynamicObject currency = model.getDataEntity().getDynamicObject("currency");// 本位币
        DynamicObject oriCurrency = model.getDataEntity().getDynamicObject("oricurrency");// 原币币种
        if(currency == null || oriCurrency == null){
            return BigDecimal.ZERO;
        }
        int amtPrecision = oriCurrency.getInt("amtprecision");// 精度
        BigDecimal exchangeRate = model.getDataEntity().getBigDecimal("exchangerate");// 本位币转原币时的汇率
        if(exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) <= 0){
            return BigDecimal.ZERO;
        }
        // 直接汇率，金额*汇率 = 原币金额
        if(ConvertModeEnum.EXCVAL.getValue().equals(convertMode)){
            // Direct rate: 250 × 0.2 gives 50.00, rounded half-up to amtprecision.
            return amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else if (ConvertModeEnum.INDIRECTEXRATE.getValue().equals(convertMode)){   // 间接汇率 原币金额 * 汇率 = 本位币金额，原币金额= 本位币金额/汇率
            // Indirect rate: 250 / 3 at precision 2 rounds half-up to 83.33.
            return amount.divide(exchangeRate,amtPrecision, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**为多币种下的项目类型、联动更新各币种相关信息**/
    public static void projectChange(IDataModel model) {
        // Multi-currency is checked before the project, so a single-currency form never queries
        // the approval.
        boolean multiCurrency = model.getDataEntity().getBoolean("multicurrency");
        if(!multiCurrency){//无须联动更新各币种相关信息
            return;
        }
        DynamicObject project = model.getDataEntity().getDynamicObject("project");
        if(project==null){
            return;
        }
        // The approval is matched on its pro field; if none exists, the currency fields keep their
        // values.
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});//根据项目查询立项单
        if (approval == null) {
            return;
        }
        // The approval's currencyfield goes into this form's currency, and its stored rate is
        // copied without a fresh lookup.
        model.setValue("currency", approval.get("currencyfield"));//本位币
        model.setValue("oricurrency", approval.get("oricurrency"));//原币币种
        model.setValue("exratetable", approval.get("exratetable"));//汇率表
        model.setValue("exchangedate", approval.get("exchangedate"));//汇率日期
        model.setValue("convertmode", approval.get("convertmode"));//折算方式
        model.setValue("exchangerate", approval.get("exchangerate"));//汇率
    }

    /** 从汇率表中取汇率 **/
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject currency = model.getDataEntity().getDynamicObject("currency");//本位币
        DynamicObject oriCurrency = model.getDataEntity().getDynamicObject("oricurrency");//原币币种
        DynamicObject exRateTable = model.getDataEntity().getDynamicObject("exratetable");//汇率表
        Date exChangeDate = model.getDataEntity().getDate("exchangedate");//汇率日期
        String convertMode = model.getDataEntity().getString("convertmode");//折算方式
        // Any missing input stores a zero rate, which makes updateOriCurrencyAmount return early.
        if (currency == null || oriCurrency == null || exRateTable == null || exChangeDate == null||convertMode == null) {
            model.setValue("exchangerate",  BigDecimal.ZERO);
        }else {
            // The looked-up rate replaces whatever projectChange copied.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable.getLong("id"), currency.getLong("id"), oriCurrency.getLong("id"), convertMode, exChangeDate);
            model.setValue("exchangerate", exchangeRate);
        }
    }
}
