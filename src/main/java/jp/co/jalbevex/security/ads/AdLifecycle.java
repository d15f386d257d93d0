/*
 * Holds at most one Google Mobile Ads banner in a static field, shared by every caller. The
 * showing screen calls attach to create and load it, then resume and pause with its own lifecycle,
 * and destroy when it goes away.
 */
package jp.co.jalbevex.security.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * The lock screen's one ad banner, following the screen's lifecycle.
 */
public class AdLifecycle {
    private static AdView banner;

    public static void initialize(Context context) {
        MobileAds.initialize(context, null);
    }

    public static void attach(Activity activity, ViewGroup container) {
        // Releases any banner from an earlier attach before the field is overwritten, so the old
        // one is not left loading or held.
        destroy();
        banner = new AdView(activity);
        banner.setAdUnitId("YOUR_AD_UNIT_ID_OTHER");
        banner.setAdSize(AdSize.BANNER);
        container.addView(banner);
        banner.loadAd(new AdRequest.Builder().build());
    }

    public static void resume() {
        if (banner != null) {
            banner.resume();
        }
    }

    public static void pause() {
        if (banner != null) {
            banner.pause();
        }
    }

    public static void destroy() {
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }
}
