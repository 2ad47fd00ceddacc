package tech.mirovel.dove.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tech.mirovel.dove.cache.LruCache;

/**
 * Time tools
 */
public final class TimestampUtil {
    /**
     * Default timestamp format
     */
    public final static String DEFAULT_FORMATTER_STRING = "yyyyMMddHHmmss";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * One SimpleDateFormat per pattern string is built once; each call gets its own clone, as the
     * instance is not thread-safe.
     */
    private static final LruCache<String, SimpleDateFormat> formatterCache = new LruCache<>(10);

    /**
     * Get a copy of the cached DateFormat for the given format in the local time zone
     *
     * @param formatter format
     * @return DateFormat
     */
    private static DateFormat getDateFormater(String formatter) {
        SimpleDateFormat dateFormat = formatterCache.get(formatter);
        if (dateFormat == null) {
            // The locale is fixed when the instance is first built, so a later change of default
            // locale does not reach cached patterns.
            dateFormat = new SimpleDateFormat(formatter, Locale.getDefault());
            formatterCache.put(formatter, dateFormat);
        }
        dateFormat = (SimpleDateFormat) dateFormat.clone();
        // The zone is set on every call because the default zone may have changed since the
        // cached instance was built.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat;
    }

    private static DateFormat getDateFormater(String formatter, String timeZoneID) {
        SimpleDateFormat dateFormat = formatterCache.get(formatter);
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(formatter, Locale.getDefault());
            formatterCache.put(formatter, dateFormat);
        }
        dateFormat = (SimpleDateFormat) dateFormat.clone();
        // An unknown zone ID gives GMT rather than an error.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        return dateFormat;
    }

    /**
     * Get a copy of the cached DateFormat for the default format
     *
     * @return DateFormat
     */
    public static DateFormat getDateFormater() {
        return getDateFormater(DEFAULT_FORMATTER_STRING);
    }

    /**
     * Get system time
     *
     * @return Timestamp string yyyyMMddHHmmss
     */
    public static String getTimeStamp() {
        return getDateFormater().format(new Date());
    }

    /**
     * Formats a timestamp string into a Java Date object in the local time zone
     *
     * @param date yyyyMMddHHmmss
     * @return Date
     * @throws ParseException if the string cannot be parsed
     */
    public static Date parserToDate(String date) throws ParseException {
        // Unlike the two-argument overload, a bad string throws ParseException here instead of
        // returning null.
        return getDateFormater().parse(date);
    }

    /**
     * Get the date in the local time zone with the default format yyyyMMddHHmmss
     *
     * @param date date
     * @return yyyyMMddHHmmss
     */
    public static String parserDateToString(Date date) {
        try {
            return getDateFormater().format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Get local time for the specified date format
     *
     * @param date          date
     * @param dateFormatter format
     * @return formatted string, or an empty string on failure
     */
    public static String parserDateToString(Date date, String dateFormatter) {
        try {
            DateFormat dateFormat = getDateFormater(dateFormatter);
            return dateFormat.format(date);
        } catch (Exception e) {
            // An invalid pattern also gives an empty string, since building the formatter throws
            // inside the try.
            return "";
        }
    }

    /**
     * Get time for the specified date format and specified time zone
     *
     * @param date          date
     * @param dateFormatter format
     * @param timeZoneId    time zone ID
     * @return formatted string, or an empty string on failure
     */
    public static String parserDateToString(Date date, String dateFormatter,  String timeZoneId) {
        try {
            DateFormat dateFormat = getDateFormater(dateFormatter, timeZoneId);
            return dateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Format the specified string into a Java Date object
     *
     * @param date          date
     * @param dateFormatter format
     * @return Date
     */
    public static Date parserToDate(String date, String dateFormatter) {
        try {
            DateFormat dateFormat = getDateFormater(dateFormatter);
            return dateFormat.parse(date);
        } catch (Exception e) {
            // Returns null for an unparsable string, an invalid pattern or a null input.
            return null;
        }
    }


    /**
     * Parses a date string, choosing yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss by its length
     *
     * @param date yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss
     * @return Date, or null if the string matches neither format
     */
    public static Date parserTimeStampAuto(String date) {
        try {
            // The patterns are 14 and 19 characters long, so length alone picks the format; any
            // other length or a null string gives null.
            if (date.length() == DEFAULT_FORMATTER_STRING.length()) {
                return parserToDate(date, DEFAULT_FORMATTER_STRING);
            } else if (date.length() == YYYY_MM_DD_HH_MM_SS.length()) {
                return parserToDate(date, YYYY_MM_DD_HH_MM_SS);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get system time
     *
     * @param dateFormatter format
     * @return string
     */
    public static String getTimeStamp(String dateFormatter) {
        // An invalid pattern throws IllegalArgumentException here, as nothing catches it.
        DateFormat dateFormat = getDateFormater(dateFormatter);
        return dateFormat.format(new Date());
    }

}
