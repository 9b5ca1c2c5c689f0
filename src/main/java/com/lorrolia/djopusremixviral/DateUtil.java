/*
 * Formats and parses dates in one fixed pattern with the US locale, so the strings do not change
 * with the device language.
 */
package com.lorrolia.djopusremixviral;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates are stored as "yyyy-MM-dd HH:mm:ss" strings, so they sort and compare as strings.
 */
public final class DateUtil {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe.
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    public static String getCurrentDateString() {
        return formatDate(new Date());
    }

    /**
     * Returns null if the string is not in the stored format.
     */
    public static Date parseDate(String date) {
        try {
            // parse fails with ParseException only when no leading part matches; text after a
            // match is accepted.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
