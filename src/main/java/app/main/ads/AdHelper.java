package app.main.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.appyet.context.ApplicationContext;
import com.world.football.news.latest.R;

/** Ads stand-in: there is no ad service here, so the ad slots stay empty (no height) and no banner loads. */
public class AdHelper {
    public enum AdBannerSize { LARGE_BANNER, RECTANGLE }

    /** The view of an ad slot in a list. */
    public static View createAdView(ApplicationContext appContext) {
        return LayoutInflater.from(appContext).inflate(R.layout.ad_view, null);
    }

    /** Would load a banner of this size into the container; there is none to load. */
    public void loadAd(RelativeLayout container, AdBannerSize size) {
    }
}
