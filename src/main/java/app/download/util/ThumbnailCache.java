package app.download.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

/** Whether Fresco already holds an image. */
public class ThumbnailCache {
    public static boolean isCached(Uri uri) {
        return Fresco.getImagePipeline().isInBitmapMemoryCache(uri);
    }
}
