package com.vallera.podifi.android.lib.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting in the pattern the SDK uses for dates elsewhere (see ResourceUtils).
 */
public class DateUtils {

    /**
     * The 'Z' is literal text, not an offset, so the string reads as UTC only when the zone is GMT
     * or UTC.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Formats the date in the given time zone, for example "2015-03-07T14:05:09Z" in GMT.
     */
    public static String getDateAsString(Date date, TimeZone timeZone) {
        // A new format is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
