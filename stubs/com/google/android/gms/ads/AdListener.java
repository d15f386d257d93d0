package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdListener: the callbacks the app overrides.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }
}
