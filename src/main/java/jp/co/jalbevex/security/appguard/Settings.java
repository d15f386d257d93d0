/*
 * Shows the preference screen from settings.xml. Static getters read each setting from
 * AppGuardUtils.getPreferences, falling back to a default. Setting the PIN opens
 * PasswordSetupDialog, and dismissing it tells AppGuardService2 the settings changed. The
 * reset-mail list is filled with the device's Google accounts. Number settings are stored as
 * strings and parsed on every read.
 */
package jp.co.jalbevex.security.appguard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * The settings screen (res/xml/settings.xml) and the getters that read its values from
 * AppGuardUtils.getPreferences. The defaults here are the ones in settings.xml, which
 * AppInitializer stores on the first launch.
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference(getString(R.string.key_pass)).setOnPreferenceClickListener(preference -> {
            Dialog passSetup = new PasswordSetupDialog(this, R.style.DialogTheme);
            // Sent on every dismissal, including one that stored no PIN.
            passSetup.setOnDismissListener(dialog -> AppGuardService2.sendSettingsUpdate(this));
            passSetup.show();
            // Returning true marks the click as handled, so the preference's own click action does
            // not run.
            return true;
        });

        // The PIN can be reset through one of the device's Google accounts.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        ListPreference resetMail = (ListPreference) findPreference(getString(R.string.key_resetmail));
        resetMail.setEntries(names);
        resetMail.setEntryValues(names);
        // Entries and values are both the account names, so the stored value is the name itself.
        // With no Google account the list is empty and the preference is disabled.
        resetMail.setEnabled(names.length > 0);
    }

    public static String getPassword(Context context) {
        // Empty string when no PIN has been stored.
        return AppGuardUtils.getPreferences(context).getString(context.getString(R.string.key_pass), "");
    }

    public static int getPassLength(Context context) {
        // A stored value that is not a whole number makes parseInt throw NumberFormatException.
        return Integer.parseInt(AppGuardUtils.getPreferences(context)
                .getString(context.getString(R.string.key_pass_length), "4"));
    }

    public static boolean isAppGuardEnabled(Context context) {
        return AppGuardUtils.getPreferences(context).getBoolean(context.getString(R.string.key_enable), true);
    }

    /**
     * Seconds an unlocked app stays unlocked once left; -1 keeps it unlocked until the screen
     * turns off.
     */
    public static long getUnlockDelay(Context context) {
        // Parsed on each call, e.g. a stored "30" gives 30. A non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(AppGuardUtils.getPreferences(context)
                .getString(context.getString(R.string.key_unlock_delay), "0"));
    }

    public static boolean isLockRecentEnabled(Context context) {
        return AppGuardUtils.getPreferences(context).getBoolean(context.getString(R.string.key_lock_recent), false);
    }

    public static boolean isFingerprintEnabled(Context context) {
        return AppGuardUtils.getPreferences(context).getBoolean(context.getString(R.string.key_fingerprint), false);
    }

    public static boolean isCaptureEnabled(Context context) {
        return AppGuardUtils.getPreferences(context).getBoolean(context.getString(R.string.key_capture), false);
    }

    public static boolean isShuffleEnabled(Context context) {
        return AppGuardUtils.getPreferences(context).getBoolean(context.getString(R.string.key_shuffle), false);
    }

    public static boolean isNotificationEnabled(Context context) {
        // Uses a literal key rather than a string resource, with notifications on by default.
        return AppGuardUtils.getPreferences(context).getBoolean("NOTIFICATION_ENABLED", true);
    }

    public static String getLastPackage(Context context) {
        return AppGuardUtils.getPreferences(context).getString("LAST_PACKAGE", null);
    }

    public static void setLastPackage(Context context, String packageName) {
        // apply writes to disk in the background. A read straight after still sees the new value
        // from memory.
        AppGuardUtils.getPreferences(context).edit().putString("LAST_PACKAGE", packageName).apply();
    }

    /**
     * The home activity that a home intent goes to, or null when none resolves.
     */
    public static ActivityInfo getHomeActivityInfo(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT. With several launchers and
        // none chosen as default, the result can be the system chooser rather than a launcher.
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo;
    }
}
