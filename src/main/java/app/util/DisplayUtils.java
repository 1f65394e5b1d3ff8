/*
 * Converts dp to pixels using the screen density.
 */
package app.util;

import android.content.Context;

/** Display unit helpers. */
public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        // At density 2.0, 8.25 dp gives 16.5, which Math.round makes 17.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
