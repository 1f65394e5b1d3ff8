package app.helper;

import android.content.Context;
import android.text.TextUtils;

import com.world.football.news.latest.R;

/** Names of modules as the screens show them. */
public class NameUtils {
    /** A screen title: the module's name, or the app's name for a module without one. */
    public static String getTitle(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name.trim();
    }

    /** A tile's name. */
    public static String getDisplayName(Context context, String name) {
        return name == null ? "" : name.trim();
    }
}
