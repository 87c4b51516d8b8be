/*
 * Formats and parses ISO 8601 dates and UTC timestamps through two shared SimpleDateFormat
 * instances, and also converts loosely typed values and copies Date objects. SimpleDateFormat
 * keeps mutable state, so every method that touches the shared formatters is static synchronized
 * and they all serialise on the class lock.
 */
package com.jalvalia.android.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A class for utility functions relating to dates
 *
 */
public class DateUtils {

    public static final String TAG = "DateUtils";
    /**
     * ISO 8601 date pattern
     */
    public static final String ISO_8601_DATE = "yyyy-MM-dd";

    /**
     * ISO 8601 date time pattern
     */
    public static final String ISO_8601_TS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final DateFormat iso8601DateFormatter = new SimpleDateFormat(ISO_8601_DATE);
    /**
     * The 'Z' is a quoted literal, not a zone field, so the zone comes only from the UTC setting
     * applied below.
     */
    private static final DateFormat iso8601TimestampFormatter = new SimpleDateFormat(ISO_8601_TS);

    static {
        // Runs once at class load, before any caller can reach the formatters.
        iso8601DateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        iso8601TimestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Formats the date as an ISO 8601 timestamp in UTC.
     *
     * @param date the date to format
     *
     * @return the ISO 8601 timestamp string of the date
     */
    public static synchronized String format(Date date) {
        return iso8601TimestampFormatter.format(date);
    }


    /**
     * Parses the string representation of the date and returns an equivalent date object.
     *
     * @param date the string to parse
     * @return the date object based on the string representation
     * @throws ParseException if the string representation cannot be parsed to date
     */
    public static synchronized Date parseDate(String date) throws ParseException {
        return iso8601DateFormatter.parse(date);
    }

    /**
     * Parses the string representation of the timestamp and returns an equivalent date object.
     *
     * @param date the string to parse
     * @return the date object based on the string representation
     * @throws ParseException if the string representation cannot be parsed to date
     */
    public static synchronized Date parseTimestamp(String date) throws ParseException {
        return iso8601TimestampFormatter.parse(date);
    }

    /**
     * Converts the argument to a date by parsing its string form as a timestamp, falling back to
     * epoch milliseconds when the argument is a Long
     *
     * @param timestamp object to convert
     * @return the date object representation of the object, or null if it cannot be converted
     */
    public static Date checkAndConvert(Object timestamp) {
        try {
            // A null argument also throws here and lands in the catch, which returns null.
            return DateUtils.parseTimestamp(timestamp.toString());
        } catch (Exception e) {
            // Every value that is not a matching timestamp string is logged at error level,
            // including Long inputs that then succeed; for example, 0L fails to parse as the
            // string "0" and becomes new Date(0), the epoch.
            Log.e(TAG, e.getLocalizedMessage(), e);
            //attempt to parse as Long
            if(timestamp instanceof Long)
                return new Date(Long.valueOf(timestamp.toString()));
        }
        // Reached only for non-Long values that failed to parse.
        return null;
    }

    /**
     * Returns a copy of the date that is passed in
     *
     * @param date the date to copy
     * @return a copy of the date
     */
    public static Date copyDate(final Date date) {
        if (date == null) {
            return null;
        }
        // Date is mutable, so a fresh instance keeps callers from sharing state with the original.
        return new Date(date.getTime());
    }
}
