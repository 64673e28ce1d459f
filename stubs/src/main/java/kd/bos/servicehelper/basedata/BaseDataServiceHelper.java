/* Stand-in of the platform class, written from its callers in this project: base-data services:
 * exchange rates, read from the bd_exrate records that callers store (rate table, source and
 * target currency, effective date, and the direct rate excval and the indirect rate
 * indirectexrate, which the convert modes EXCVAL and INDIRECTEXRATE name). */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The rate of the latest record in force on the date; 0 when there is none (a decimal field's empty value). */
    public static BigDecimal getExchangeRate(long exRateTableId, long sourceCurrencyId, long targetCurrencyId,
                                             String convertMode, Date date) {
        if (!"EXCVAL".equals(convertMode) && !"INDIRECTEXRATE".equals(convertMode)) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("sourcecurrency", "=", sourceCurrencyId)
                .and("targetcurrency", "=", targetCurrencyId).and("effectdate", "<=", date);
        String field = convertMode.toLowerCase();
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", field, new QFilter[]{filter}, "effectdate desc", 1);
        return rates.isEmpty() ? BigDecimal.ZERO : rates.get(0).getBigDecimal(field);
    }
}
