package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view. It reaches no ad network: a load ends in
 * onAdFailedToLoad with the SDK's "no fill" code (3), and the view stays empty,
 * measured as large as its AdSize, like the banner it stands for.
 */
public class AdView extends View {
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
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
