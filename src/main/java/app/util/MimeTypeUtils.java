package app.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** The MIME type of a file by its extension. */
public class MimeTypeUtils {
    /** "audio/mpeg" for "a/b.mp3"; null when the extension is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
