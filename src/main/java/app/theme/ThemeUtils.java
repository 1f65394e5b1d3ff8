package app.theme;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.world.football.news.latest.R;

/** Applies the app's dark or light theme to an activity. */
public class ThemeUtils {
    public static void applyTheme(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.setTheme(appContext.themeManager.isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
