package app.common.util;

/** Date and time formatting. */
public class DateUtils2 {
    /** "m:ss" or "h:mm:ss" for a length in seconds; empty when unknown. */
    public static String formatDuration(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
