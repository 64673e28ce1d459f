/* Stand-in of the platform class, written from its callers in this project: base-data services: exchange rates. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

public class BaseDataServiceHelper {
    public static BigDecimal getExchangeRate(long exRateTableId, long sourceCurrencyId, long targetCurrencyId,
                                             String convertMode, Date date) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue E.");
    }
}
