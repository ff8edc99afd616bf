package com.melletra.commons.lang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the policy's forms: "yyyy-MM-dd", or "yyyy-MM-dd'T'HH:mm" once minutes are given.
 */
public final class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
    private static final String RFC3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String USER_FORMAT = "MMM d, yyyy HH:mm";

    private DateUtils() {
    }

    /**
     * True when the text carries a time of day after its date, as in "2016-04-04T23:59".
     */
    public static boolean hasMinutes(String date) {
        return date != null && date.matches(".*T\\d{1,2}:\\d{2}.*");
    }

    /**
     * Parses a date, with or without its time of day, in the device's time zone.
     */
    public static Date createDate(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        final SimpleDateFormat format = new SimpleDateFormat(hasMinutes(date) ? DATE_TIME_FORMAT : DATE_FORMAT, Locale.US);
        format.setLenient(false);
        return format.parse(date);
    }

    /**
     * The date as a person reads it; an empty string for null.
     */
    public static String getUserDateString(Date date) {
        return date == null ? "" : new SimpleDateFormat(USER_FORMAT, Locale.US).format(date);
    }

    /**
     * The current time in UTC, as RFC 3339 writes it.
     */
    public static String nowRFC3339() {
        final SimpleDateFormat format = new SimpleDateFormat(RFC3339_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
