/*
 * Hosts an AdMob banner inside a LinearLayout, and loads it only if setAdEnable(true) was called
 * before the view is attached to a window. On attach, loadAd builds an AdView and picks the ad
 * unit from the country_detect string resource. It also adds non-personalized extras when the
 * stored consent says so, and forwards ad clicks to an optional OnAdClickListener. On detach the
 * AdView is torn down and the listener dropped, so the listener must be set again if the view is
 * reattached.
 */
package jp.co.jalbevex.security.ssp;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import jp.co.jalbevex.security.appguard.AppGuardUtils;
import jp.co.jalbevex.security.appguard.R;
import jp.co.jalbevex.security.appguard.util.ConsentHelper;

public class SSPView extends LinearLayout {
    private AdView adView;
    private OnAdClickListener adClickListener;
    private boolean adEnable;

    /* ------------------------------------------------------------------------ */
    // コンストラクタ
    /* ------------------------------------------------------------------------ */
    public SSPView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* ------------------------------------------------------------------------ */
    // アタッチ時
    /* ------------------------------------------------------------------------ */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // adEnable is read only here, so calling setAdEnable after the view is attached has no
        // effect until the next attach.
        if(!adEnable) {
            return;
        }
        loadAd(getContext());
    }

    /* ------------------------------------------------------------------------ */
    // デタッチ時
    /* ------------------------------------------------------------------------ */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The AdView is unhooked, destroyed, removed and nulled so that the next attach builds a
        // fresh one in loadAd and no stale banner stays in the layout.
        if(adView!=null) {
            adView.setAdListener(null);
            adView.destroy();
            removeView(adView);
            adView = null;
        }
        adClickListener = null;
    }

    /**
     * Must be called before attachment to matter; the flag survives detach, so a reattached view
     * loads again.
     */
    public void setAdEnable(boolean enabled) {
        adEnable = enabled;
    }

    /* ------------------------------------------------------------------------ */
    // 広告クリック時に、通知を受け取るリスナーをセット
    /* ------------------------------------------------------------------------ */
    public void setOnAdClickListener(OnAdClickListener listener) {
        this.adClickListener = listener;
    }

    /* ------------------------------------------------------------------------ */
    // 広告の読み込み
    /* ------------------------------------------------------------------------ */
    private void loadAd(Context context) {
        // Each call creates and adds a new AdView; the cleanup on detach keeps attach and detach
        // pairs to one AdView at a time.
        adView = new AdView(context);
        // Only the exact value "jpn" selects the Japan unit; any other value, including "JPN",
        // falls to the other unit.
        if(context.getString(R.string.country_detect).equals("jpn")) {
            adView.setAdUnitId("YOUR_AD_UNIT_ID_JPN"); // # for JAPAN >
        }else{
            adView.setAdUnitId("YOUR_AD_UNIT_ID_OTHER"); // # for OTHER >
        }
        adView.setAdSize(AdSize.BANNER);
        addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();
        // 同意状況が非パーソナライズの場合は、npa=1 を付けてリクエスト
        if(ConsentStatus.NON_PERSONALIZED.equals(ConsentHelper.getConsentStatus(getContext()))){
            AppGuardUtils.debugLog(
                "パーソナライズ不可"
            );
            // Only NON_PERSONALIZED adds this bundle; any other status, including a null result,
            // sends a default request.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        final AdRequest adRequest = builder.build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onAdClicked() {
                // The field is read at click time, so a listener set after loading still gets
                // notified, and after detach clicks are not forwarded.
                if(adClickListener!=null){
                    adClickListener.onAdClicked();
                }
            }
        });
        try {
            adView.loadAd(adRequest);
        }catch(Exception e){
        }
    }

    /* ------------------------------------------------------------------------ */
    // 広告クリック時に、通知を受け取るリスナーのインターフェース
    /* ------------------------------------------------------------------------ */
    public interface OnAdClickListener {
        void onAdClicked();
    }
}
