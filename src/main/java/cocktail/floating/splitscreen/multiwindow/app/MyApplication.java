package cocktail.floating.splitscreen.multiwindow.app;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import adnetwork.BannerAd;

/**
 * The application. Puts the ad banner on a screen and pauses or resumes it.
 */
public class MyApplication extends Application {
    private static BannerAd banner;

    public static void loadAd(Activity activity, FrameLayout container, int placement) {
        banner = new BannerAd(activity, placement);
        container.addView(banner);
    }

    public static void pauseAds() {
        banner.pause();
    }

    public static void resumeAds() {
        banner.resume();
    }
}
