package app.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Dates, times and durations as the screens show them. */
public class DateUtils2 {
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** The time of day, in the zone given (the device's when null). */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        java.text.DateFormat f = DateFormat.getTimeFormat(context);
        f.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return f.format(date);
    }

    /** The date, in the zone given (the device's when null). */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        java.text.DateFormat f = DateFormat.getDateFormat(context);
        f.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return f.format(date);
    }

    /** "m:ss" or "h:mm:ss" for a length in seconds; empty when unknown. */
    public static String formatDuration(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
