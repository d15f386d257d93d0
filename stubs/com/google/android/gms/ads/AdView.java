package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view. It reaches no ad network: a load ends in
 * onAdFailedToLoad with the SDK's "no fill" code (3), and the view stays empty.
 */
public class AdView extends View {
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
