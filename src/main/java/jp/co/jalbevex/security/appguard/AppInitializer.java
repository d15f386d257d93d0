package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stores the defaults of res/xml/settings.xml on the first launch, so the Settings screen and the
 * Settings getters read the same values.
 */
public class AppInitializer {

    public AppInitializer(Context context) {
        // AppGuardUtils.getPreferences uses the default preferences file, which this fills.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }
}
