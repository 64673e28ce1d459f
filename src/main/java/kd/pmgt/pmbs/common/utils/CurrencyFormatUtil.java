/*
 * Formats an amount for display in a currency: the currency's sign, then the amount rounded half up
 * to the currency's amtprecision with thousands separators, e.g. "¥1,234.50". Without a currency
 * the amount is shown with two decimals and no sign.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyFormatUtil {

    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        String sign = currency == null || currency.getString("sign") == null ? "" : currency.getString("sign");
        DecimalFormat format = new DecimalFormat(precision > 0 ? "#,##0." + "0".repeat(precision) : "#,##0");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return sign + format.format(amount == null ? BigDecimal.ZERO : amount);
    }
}
