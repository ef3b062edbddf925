/*
 * Formats epoch milliseconds as local timestamps and truncates a time to the start of its local
 * day.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    public static String format(long timeMs) {
        return format(new Date(timeMs));
    }

    public static String format(Date date) {
        // A fresh SimpleDateFormat per call avoids sharing one across threads, as that class is
        // not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * 00:00 (local time) of the day that holds timeMs.
     */
    public static long toDayStart(long timeMs) {
        // Uses the device's default time zone, so the same instant can map to different day starts
        // in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
