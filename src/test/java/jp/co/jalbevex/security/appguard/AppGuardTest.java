/*
 * Exercises the main AppGuard activity and the Settings screen through their views, preferences
 * and the guard_lst file. Tests install fake apps with TestSupport, click views or call handlers
 * directly, then check toasts, stored preferences, the file's text and the intents that were
 * started. startMain waits for the progress view to go away before returning, so tests that read
 * the app list or the switch see a finished screen. The first-launch test builds the activity
 * directly instead, to catch the PIN dialog.
 */
package jp.co.jalbevex.security.appguard;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.jalbevex.security.capture.CaptureListActivity;

import static jp.co.jalbevex.security.appguard.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, main screen, switch, first-launch PIN, drawer, Settings. */
@RunWith(RobolectricTestRunner.class)
public class AppGuardTest {

    /**
     * R.id.progress turning GONE is the signal that the app list finished loading; returning
     * earlier would let the list tests see an empty adapter.
     */
    private AppGuard startMain() throws InterruptedException {
        AppGuard activity = Robolectric.buildActivity(AppGuard.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void launchCreatesChannelAndCachesFrontCamera() {
        // Application.onCreate has already run before the test body, so the channel, the
        // unlock-delay default "0" and the camera flag (false, with no cameras) already exist.
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("channel_01"));
        // AppInitializer stored the Settings screen's defaults
        assertEquals("0", AppGuardUtils.getPreferences(app()).getString(app().getString(R.string.key_unlock_delay), null));
        assertFalse(MyApplication.hasFrontCamera(app()));

        // A front camera is registered at index 0, and the cached HAS_FRONT_CAMERA entry is
        // removed before onCreate is rerun, so the flag is computed afresh and reads true.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppGuardUtils.getPreferences(app()).edit().remove("HAS_FRONT_CAMERA").commit();
        app().onCreate();
        assertTrue(MyApplication.hasFrontCamera(app()));
    }

    @Test
    public void firstLaunchDialogStoresPinOfConfiguredLengthOnly() {
        // Built without startMain, since with no PIN stored the first-launch dialog is the latest
        // dialog, and the SetPin view stays visible while no PIN exists.
        AppGuard activity = Robolectric.buildActivity(AppGuard.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.editPassword);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SetPin).getVisibility());

        // Trace with the default length of 4: an empty field gives msg_pass_empty; "123" gives the
        // length message, stores nothing and keeps the dialog open; "1234" is stored and closes
        // it.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals(app().getString(R.string.msg_pass_empty), ShadowToast.getTextOfLatestToast());
        field.setText("123");
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals("The PIN must have 4 digits.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Settings.getPassword(app()));
        assertTrue(dialog.isShowing());

        field.setText("1234");
        dialog.findViewById(R.id.buttonOk).performClick();
        // Idling runs the dismissal and view updates that the click posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1234", Settings.getPassword(app()));
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.SetPin).getVisibility());
    }

    @Test
    public void listsLaunchableAppsAndTapRewritesGuardList() throws Exception {
        // Three apps go in but the list shows two: the Google search package is left out, and Bank
        // sits before Mail.
        TestSupport.installApp("com.example.mail", "Mail");
        TestSupport.installApp("com.example.bank", "Bank");
        TestSupport.installApp("com.google.android.googlequicksearchbox", "Google");
        AppGuard activity = startMain();

        ListView list = activity.findViewById(R.id.selectedlist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bank", ((AppEntry) list.getAdapter().getItem(0)).label);
        // Row 1 is Mail; the first tap writes it with expiry 0 and ticks the row, and the second
        // tap removes it, leaving the file empty.
        shadowOf(list).performItemClick(1);
        assertEquals("com.example.mail,0\n", TestSupport.readGuardList());
        assertTrue(((AppEntry) list.getAdapter().getItem(1)).checked);
        shadowOf(list).performItemClick(1);
        assertEquals("", TestSupport.readGuardList());
    }

    @Test
    public void unguardingSettingsWithDeviceAdminActiveWarns() throws Exception {
        // The Settings app is guarded and this app's admin receiver is active; the tap shows
        // google_app_alert, yet the file still ends empty, so the entry is removed anyway.
        TestSupport.installApp("com.android.settings", "Settings");
        AppGuardUtils.saveGuardedPackages(app(), java.util.Collections.singletonList("com.android.settings"));
        shadowOf(app().getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app(), MyDeviceAdminReceiver.class));
        AppGuard activity = startMain();

        ListView list = activity.findViewById(R.id.selectedlist);
        shadowOf(list).performItemClick(0);
        assertEquals(app().getString(R.string.google_app_alert), ShadowToast.getTextOfLatestToast());
        assertEquals("", TestSupport.readGuardList());
    }

    @Test
    public void emptyListShowsEmptyView() throws Exception {
        // With no apps installed by the test, the empty view replaces the list.
        AppGuard activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.selectedlist).getVisibility());
    }

    @Test
    public void switchFlipsLockingAndPushesSettings() throws Exception {
        // The switch starts with the enableservice label; one click turns locking off, swaps the
        // label and sends ACTION_UPDATE_SETTING.
        AppGuard activity = startMain();
        SwitchCompat switchView = activity.findViewById(R.id.enableService);
        assertEquals(app().getString(R.string.enableservice), switchView.getText().toString());

        switchView.performClick();
        assertFalse(Settings.isAppGuardEnabled(app()));
        assertEquals(app().getString(R.string.msg_maininfoalert), switchView.getText().toString());
        Intent update = TestSupport.lastService("jp.co.jalbevex.security.appguard.ACTION_UPDATE_SETTING");
        // The default of true makes an intent without the mbServiceEnable extra fail this check.
        assertFalse(update.getBooleanExtra("mbServiceEnable", true));
    }

    @Test
    public void drawerOpensSettingsAndCaptureOnlyWhenOn() throws Exception {
        // getNextStartedActivity consumes the intent it returns, so each check sees only what the
        // last selection started. The capture item is hidden, and choosing it with key_capture off
        // starts nothing and shows a toast; with the key on, it opens CaptureListActivity.
        AppGuard activity = startMain();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_capture).isVisible());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_manage));
        assertEquals(Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_capture));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app().getString(R.string.message_capturelist_toast), ShadowToast.getTextOfLatestToast());

        AppGuardUtils.getPreferences(app()).edit().putBoolean(app().getString(R.string.key_capture), true).commit();
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_capture));
        assertEquals(CaptureListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffFinishesMainScreen() throws Exception {
        AppGuard activity = startMain();
        // Finishing follows the broadcast asynchronously, hence the wait on isFinishing.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsScreenValuesReachTheGetters() {
        // The account is added before Settings is built, so the reset-mail list offers its address
        // as the first entry.
        shadowOf(android.accounts.AccountManager.get(app()))
                .addAccount(new android.accounts.Account("me@example.com", "com.google"));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        ((ListPreference) settings.findPreference(app().getString(R.string.key_unlock_delay))).setValue("30");
        ((ListPreference) settings.findPreference(app().getString(R.string.key_pass_length))).setValue("6");
        ListPreference resetMail = (ListPreference) settings.findPreference(app().getString(R.string.key_resetmail));
        assertEquals("me@example.com", resetMail.getEntries()[0]);
        resetMail.setValue("me@example.com");

        // The list preferences store strings, and the getters turn "30" and "6" into the ints 30
        // and 6.
        assertEquals(30, Settings.getUnlockDelay(app()));
        assertEquals(6, Settings.getPassLength(app()));
        assertEquals("me@example.com", AppGuardUtils.getPreferences(app())
                .getString(app().getString(R.string.key_resetmail), null));

        // Preference 0's click listener opens the PIN dialog; because the length was just set to
        // 6, the six-digit "123456" is accepted.
        settings.getPreferenceScreen().getPreference(0).getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference(app().getString(R.string.key_pass)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editPassword)).setText("123456");
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals("123456", Settings.getPassword(app()));
    }
}
