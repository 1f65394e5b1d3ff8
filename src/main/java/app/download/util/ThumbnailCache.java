package app.download.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

/** Whether Fresco already holds an image, and keeping one in its disk cache. */
public class ThumbnailCache {
    public static boolean isCached(Uri uri) {
        return Fresco.getImagePipeline().isInBitmapMemoryCache(uri);
    }

    /** The name an image is kept under: the last segment of its address. */
    public static String getFileName(String uri) {
        return Uri.parse(uri).getLastPathSegment();
    }

    /** Keeps the image at uri in Fresco's disk cache (fileName identifies the caller's request). */
    public static void save(String fileName, String uri) {
        Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(uri), fileName);
    }
}
