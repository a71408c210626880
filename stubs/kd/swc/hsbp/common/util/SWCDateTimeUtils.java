// Replacement of the salary base library: date formatting, parsing and day arithmetic.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Every call builds its own formatter, so the methods are thread-safe.
 */
public final class SWCDateTimeUtils {

    private static final String[] DEFAULT_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private SWCDateTimeUtils() {
    }

    /** Formats the date with the pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text.
     *
     * @throws ParseException when the text is null or matches neither pattern
     */
    public static Date parseDate(String text) throws ParseException {
        ParseException last = null;
        for (String pattern : DEFAULT_PATTERNS) {
            try {
                return parseDate(text, pattern);
            } catch (ParseException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Parses the text with the pattern; text after the matched part is ignored.
     *
     * @throws ParseException when the text is null or does not start with the pattern
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("Unparseable date: null", 0);
        }
        return new SimpleDateFormat(pattern).parse(text.trim());
    }

    /**
     * Cuts the date down to what the pattern shows (e.g. "yyyy-MM-dd" drops the time); null gives
     * null.
     */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }

    /** The start of the date's day; null gives null. */
    public static Date getDateWithoutTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Clears hours, minutes, seconds and milliseconds; null gives null. */
    public static Date getDateWithoutMinTs(Date date) {
        return getDateWithoutTime(date);
    }

    /** Adds the number of days (negative goes back); null gives null. */
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /**
     * True when the day of {@code first} is before the day of {@code second}; false if either is
     * null.
     */
    public static boolean dayBefore(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        return getDateWithoutTime(first).before(getDateWithoutTime(second));
    }
}
