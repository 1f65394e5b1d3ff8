package app.util;

import android.graphics.Color;

/** Colour helpers. */
public class ColorUtils {
    /** White on dark colours, black on light ones (a hex colour such as "#1B5E20"). */
    public static int getContrastColor(String hexColor) {
        int c = Color.parseColor(hexColor);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
