/*
 * Two formatters: a fixed UTC pattern whose text sorts like the time it stands for, and a pattern
 * the caller supplies, in the device's locale and time zone.
 */
package app.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times for storage and for the server. format(long) gives fixed-width UTC text, so the
 * text sorts in time order (the report store orders rows by it).
 */
public class TimestampFormatter {
    private static final String SORTABLE_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String format(long timestampMillis) {
        // A new formatter on each call because SimpleDateFormat is not thread-safe; e.g. 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat sdf = new SimpleDateFormat(SORTABLE_UTC_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timestampMillis));
    }

    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
