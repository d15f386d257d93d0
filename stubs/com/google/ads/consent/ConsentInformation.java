package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK's ConsentInformation. It has no consent form, so the user is never
 * asked and the status stays UNKNOWN.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
