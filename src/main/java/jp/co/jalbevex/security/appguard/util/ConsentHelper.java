package jp.co.jalbevex.security.appguard.util;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentHelper {

    /**
     * The user's ad consent as the consent SDK stores it.
     */
    public static ConsentStatus getConsentStatus(Context context) {
        return ConsentInformation.getInstance(context).getConsentStatus();
    }
}
