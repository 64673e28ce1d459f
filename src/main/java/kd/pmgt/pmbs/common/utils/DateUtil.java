/*
 * Date texts of the module: a short date "yyyy-MM-dd" and a date with time "yyyy-MM-dd HH:mm:ss".
 */
package kd.pmgt.pmbs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Formats and parses dates with two fixed patterns, building a new SimpleDateFormat on every call
 * so no formatter instance is shared between threads. Both parse methods go through one helper
 * that turns a ParseException into a KDBizException naming the text and the pattern; formatting
 * and parsing use the default time zone and lenient parsing.
 */
public class DateUtil {
    private static final String SHORT_DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String formatShortDate(Date date) {
        return new SimpleDateFormat(SHORT_DATE).format(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    public static Date parseShortDate(String text) {
        return parse(text, SHORT_DATE);
    }

    public static Date parseDate(String text) {
        return parse(text, DATE_TIME);
    }

    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(String.format("\"%s\" is not a date of the form %s.", text, pattern));
        }
    }
}
