/*
 * Fills the multi-currency fields of an amount-adjustment form. projectChange copies the base
 * currency, original currency, rate table, rate date, conversion mode and rate from the project's
 * approval record. updateExChangeRate later recomputes the rate from the rate table using those
 * same fields. The rate copied from the approval therefore stands until updateExChangeRate runs.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 立项金额调整abstract编辑页的帮助类
 */

public class ApprovalAmtModifyCurrencyHelper {

    /**为多币种下的项目类型、联动更新各币种相关信息**/
    public static void projectChange(IDataModel model) {
        DynamicObject project = model.getDataEntity().getDynamicObject("project");
        if(project==null){
            return;
        }
        boolean multiCurrency = model.getDataEntity().getBoolean("multicurrency");
        if(!multiCurrency){//无须联动更新各币种相关信息
            return;
        }
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        // The approval is matched on its pro field; when none exists, the form's currency fields
        // keep their current values.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});//根据项目查询立项单
        if (approval == null) {
            return;
        }
        model.setValue("oricurrency", approval.get("oricurrency"));//原币币种
        // The approval keeps its base currency under currencyfield while this form uses currency,
        // so the value moves across names.
        model.setValue("currency", approval.get("currencyfield"));//本位币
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
        // Any missing input stores a zero rate instead of calling the rate service.
        if (currency == null || oriCurrency == null || exRateTable == null || exChangeDate == null||convertMode == null) {
            model.setValue("exchangerate",  BigDecimal.ZERO);
        }else {
            // The lookup is keyed by the rate-table, base-currency and original-currency ids plus
            // mode and date. Its result replaces any rate copied from the approval.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable.getLong("id"), currency.getLong("id"), oriCurrency.getLong("id"), convertMode, exChangeDate);
            model.setValue("exchangerate", exchangeRate);
        }
    }

}
