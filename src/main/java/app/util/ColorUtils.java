package app.util;

import android.graphics.Color;

/** Colour helpers. */
public class ColorUtils {
    /** White on dark colours, black on light ones (a hex colour such as "#1B5E20"). */
    public static int getContrastColor(String hexColor) {
        return getContrastColor(Color.parseColor(hexColor));
    }

    /** White on dark colours, black on light ones. */
    public static int getContrastColor(int c) {
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour made darker by the fraction given (0.2 = 20% darker). */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (float) (1 - fraction);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
