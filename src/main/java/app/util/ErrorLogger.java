package app.util;

import android.util.Log;

/** Logs the exceptions that the screens catch. */
public class ErrorLogger {
    public static void log(Throwable ex) {
        Log.e("App", String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d("App", message);
    }
}
