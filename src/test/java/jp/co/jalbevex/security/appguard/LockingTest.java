/*
 * Covers the accessibility-driven lock path: AppGuardService2 (the watcher) sees window changes
 * and sends ACTION_GUARD_START, and GuardService shows the PIN overlay. setUp stores PIN 1234,
 * installs Mail and Bank, guards Mail with expiry 0 and creates the watcher. Intents are handed
 * from one service to the next by hand: TestSupport.lastService finds the request that was sent,
 * and guard() starts GuardService with it. An unlock is visible as Mail's record changing to -1 in
 * guard_lst.
 */
package jp.co.jalbevex.security.appguard;

import android.accounts.AccountManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.FileOutputStream;

import jp.co.jalbevex.security.ssp.SSPView;

import static jp.co.jalbevex.security.appguard.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility service, the lock overlay, fingerprint and PIN reset. */
@RunWith(RobolectricTestRunner.class)
public class LockingTest {
    private static final String GUARD_START = "jp.co.jalbevex.security.appguard.ACTION_GUARD_START";
    private static final String MAIL = "com.example.mail";

    private AppGuardService2 watcher;

    @Before
    public void setUp() throws Exception {
        TestSupport.setPin("1234");
        TestSupport.installApp(MAIL, "Mail");
        TestSupport.installApp("com.example.bank", "Bank");
        try (FileOutputStream out = app().openFileOutput("guard_lst", 0)) {
            out.write((MAIL + ",0\n").getBytes());
        }
        watcher = Robolectric.buildService(AppGuardService2.class).create().get();
    }

    /**
     * Fakes a foreground switch with a window-state event; the class name is made up from the
     * package.
     */
    private void windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        watcher.onAccessibilityEvent(event);
    }

    /** Runs GuardService with the guard request the watcher sent, if any. */
    private ServiceController<GuardService> guard() {
        Intent start = TestSupport.lastService(GUARD_START);
        // Returns null when no request was sent, so callers that chain .get() fail with a
        // NullPointerException instead of a false assertion.
        return start == null ? null : Robolectric.buildService(GuardService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void guardedAppIsCoveredAndRightPinUnlocksIt() throws Exception {
        windowOf(MAIL);
        GuardService service = guard().get();
        assertEquals(1, TestSupport.overlayViews(service).size());
        View lock = TestSupport.overlayViews(service).get(0);
        // On this path the forgot-PIN link stays hidden; it shows only when the main screen is
        // locked.
        assertEquals(View.GONE, lock.findViewById(R.id.forgot).getVisibility());

        // Trace: "1111" is wrong, so the alert shows the count "Wrong PIN (1)" and the field is
        // cleared for the next try.
        TestSupport.typePin(lock, "1111");
        TextView alert = lock.findViewById(R.id.TextViewAlert);
        assertEquals("Wrong PIN (1)", alert.getText().toString());
        assertEquals("", ((TextView) lock.findViewById(R.id.EditText01)).getText().toString());

        TestSupport.typePin(lock, "1234");
        // The condition never becomes true, so idleUntil runs for as long as it allows, letting
        // posted unlock work finish.
        TestSupport.idleUntil(() -> false);
        assertTrue(TestSupport.overlayViews(service).isEmpty());
        assertEquals(MAIL + ",-1\n", TestSupport.readGuardList());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unguardedOrUnlaunchableWindowsAreNotCovered() {
        // Bank is not guarded and the nolauncher package has no launch intent, so neither window
        // triggers the lock.
        windowOf("com.example.bank");
        windowOf("com.example.nolauncher");
        assertNull(TestSupport.lastService(GUARD_START));
    }

    @Test
    public void resumingMainScreenWithPinCoversIt() throws Exception {
        // With a PIN stored, setting up AppGuard sends ACTION_START_LOCK; that intent is fed to a
        // new AppGuardService2, whose guard request then reaches GuardService.
        Robolectric.buildActivity(AppGuard.class).setup();
        Intent startLock = TestSupport.lastService("jp.co.jalbevex.security.appguard.ACTION_START_LOCK");
        Robolectric.buildService(AppGuardService2.class, startLock).create().startCommand(0, 1);
        GuardService service = guard().get();
        View lock = TestSupport.overlayViews(service).get(0);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.forgot).getVisibility());

        // Without a reset address, the click opens nothing. Once key_resetmail is set, it starts
        // AccountActivity and removes the overlay.
        lock.findViewById(R.id.forgot).performClick();
        assertNull("no reset account, nothing opens", shadowOf(app()).getNextStartedActivity());
        AppGuardUtils.getPreferences(app()).edit()
                .putString(app().getString(R.string.key_resetmail), "me@example.com").commit();
        lock.findViewById(R.id.forgot).performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestSupport.overlayViews(service).isEmpty());
    }

    @Test
    public void overlayShowsAdsRelaysOutAndGoesHome() {
        // Started directly with extra_ads true, bypassing the watcher; the ad container holds an
        // SSPView.
        Intent start = new Intent(app(), GuardService.class).setAction(GUARD_START)
                .putExtra("extra_package", MAIL).putExtra("extra_ads", true);
        ServiceController<GuardService> controller = Robolectric.buildService(GuardService.class, start)
                .create().startCommand(0, 1);
        View lock = TestSupport.overlayViews(app()).get(0);
        ViewGroup ads = lock.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof SSPView);
        // Laying out at 720x1280 checks that Button01 still gets a non-zero height beside the
        // banner.
        lock.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 720, 1280);
        assertTrue("the banner leaves the PIN pad room", lock.findViewById(R.id.Button01).getHeight() > 0);

        // RELAYOUT swaps in a new overlay view while keeping the count at one; each startCommand
        // uses the next start id.
        controller.withIntent(new Intent("jp.co.jalbevex.security.appguard.ACTION_GUARD_RELAYOUT")).startCommand(0, 2);
        assertEquals(1, TestSupport.overlayViews(app()).size());
        assertNotSame(lock, TestSupport.overlayViews(app()).get(0));

        // The home button starts a HOME activity and sends ACTION_GUARD_REMOVE; delivering it to
        // the same controller removes the overlay and stops the service.
        TestSupport.overlayViews(app()).get(0).findViewById(R.id.homeButton).performClick();
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Intent remove = TestSupport.lastService("jp.co.jalbevex.security.appguard.ACTION_GUARD_REMOVE");
        controller.withIntent(remove).startCommand(0, 3);
        assertTrue(TestSupport.overlayViews(app()).isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unlockedAppRelocksAfterDelayAndOnScreenOff() throws Exception {
        // With delay 0, leaving Mail for Bank ends the unlock, so coming back sends a guard
        // request. With the delay at "60", the same steps send none.
        watcher.unlockPackage(MAIL);
        windowOf("com.example.bank");
        windowOf(MAIL);
        assertNotNull("delay 0 relocks once the app is left", TestSupport.lastService(GUARD_START));

        AppGuardUtils.getPreferences(app()).edit().putString(app().getString(R.string.key_unlock_delay), "60").commit();
        AppGuardService2.sendSettingsUpdate(app());
        // The update intent is passed to the watcher by hand, since the service started by
        // sendSettingsUpdate is not this instance.
        watcher.onStartCommand(TestSupport.lastService("jp.co.jalbevex.security.appguard.ACTION_UPDATE_SETTING"), 0, 1);
        watcher.unlockPackage(MAIL);
        windowOf("com.example.bank");
        windowOf(MAIL);
        // This check relies on lastService no longer returning the request found above.
        assertNull("within 60 s it stays unlocked", TestSupport.lastService(GUARD_START));

        // The screen-off broadcast ends the unlock despite the 60-second delay, so Mail is guarded
        // again.
        windowOf("com.example.bank");
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idleUntil(() -> false);
        windowOf(MAIL);
        assertNotNull(TestSupport.lastService(GUARD_START));
    }

    @Test
    public void acceptedFingerprintUnlocks() throws Exception {
        AppGuardUtils.getPreferences(app()).edit().putBoolean(app().getString(R.string.key_fingerprint), true).commit();
        windowOf(MAIL);
        GuardService service = guard().get();
        // Hardware and one enrolled fingerprint are set before PassLockActivity is built, so it
        // can start listening.
        ShadowFingerprintManager fingerprints = Shadow.extract(service.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Intent lockActivity = shadowOf(app()).getNextStartedActivity();
        assertEquals(PassLockActivity.class.getName(), lockActivity.getComponent().getClassName());
        Robolectric.buildActivity(PassLockActivity.class, lockActivity).setup();
        TestSupport.idleUntil(() -> false);

        // The accepted fingerprint works like the right PIN: the overlay goes, Mail gets -1 and
        // the guard-active flag clears.
        fingerprints.authenticationSucceeds();
        TestSupport.idleUntil(() -> false);
        assertTrue(TestSupport.overlayViews(service).isEmpty());
        assertEquals(MAIL + ",-1\n", TestSupport.readGuardList());
        assertFalse(MyApplication.isGuardActive());
    }

    @Test
    public void accountActivityClearsPinOnlyOnConfirmedCredentials() throws Exception {
        AppGuardUtils.getPreferences(app()).edit()
                .putString(app().getString(R.string.key_resetmail), "me@example.com").commit();
        Robolectric.buildActivity(AccountActivity.class).setup();
        TestSupport.idleUntil(() -> false);
        assertEquals("1234", Settings.getPassword(app()));

        shadowOf(AccountManager.get(app())).addAuthenticator("com.google");
        AccountActivity confirmed = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TestSupport.idleUntil(confirmed::isFinishing);
        assertEquals("", Settings.getPassword(app()));
        assertTrue(confirmed.isFinishing());
    }
}
