/*
 * Copies a project's currency and exchange-rate settings from its approval record onto a
 * multi-currency form, and recalculates the form's exchange rate from its currencies, rate table,
 * date and conversion mode.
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
 * 资金来源币别辅助类.
 *
 */
public class FundSourceCurrencyHelper {
	
	/**
	 * 项目变更.
	 * @param model 表单数据模型.
	 */
	public static void projectChange(IDataModel model) {
		// Forms that are not multi-currency keep their own values, and nothing is copied.
		boolean multiCurrency = model.getDataEntity().getBoolean("multicurrency");
		if(!multiCurrency) {
			return;
		}
		//项目：
		DynamicObject project = model.getDataEntity().getDynamicObject("project");

		if(project == null) {
			return;
		}
		// The approval record is found by matching its pro field to the project's primary key. If
		// no approval exists, the form is left unchanged.
		QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
		// 项目立项
		DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});
		if(approval == null) {
			return;
		}
		// 如果是多币别，设置以下字段
		model.setValue("oricurrency", approval.get("oricurrency"));
		// The source field names differ here: the form's currency comes from the approval's
		// currencyfield. The exchange rate below is copied as stored, not recalculated.
		model.setValue("currency", approval.get("currencyfield"));		
		model.setValue("exratetable", approval.get("exratetable"));
		model.setValue("exchangedate", approval.get("exchangedate"));
		model.setValue("convertmode", approval.get("convertmode"));
		model.setValue("exchangerate", approval.get("exchangerate"));
	}
	
	/**
	 * 更新汇率.
	 * @param model 表单数据模型
	 */
	public static void updateExChangeRate(IDataModel model) {
		DynamicObject oriCurrency = model.getDataEntity().getDynamicObject("oricurrency");	
		DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
		DynamicObject exRateTable = model.getDataEntity().getDynamicObject("exratetable");
		Date exChangeDate = model.getDataEntity().getDate("exchangedate");
		String convertMode = model.getDataEntity().getString("convertmode");
		// If any one of the five inputs is missing, the rate is set to zero. This keeps the form
		// from holding a rate that was worked out for inputs that are now incomplete.
		if(currency == null || oriCurrency == null 
				|| exRateTable == null || exChangeDate == null || convertMode == null) {
			model.setValue("exchangerate", BigDecimal.ZERO);			
		}else {
			// The lookup takes the rate table id, then the currency id, then the original-currency
			// id, and then the conversion mode and the date.
			BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable.getLong("id"),
					currency.getLong("id"), oriCurrency.getLong("id"), convertMode, exChangeDate);
			model.setValue("exchangerate", exchangeRate);
		}
				
	}
}
