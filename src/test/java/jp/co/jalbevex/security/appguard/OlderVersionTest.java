/*
 * Tests the older lock path. AppGuardService polls running processes and opens the PassLock
 * activity for a guarded foreground app; GuardList ticks which apps are guarded, and PassLock
 * takes the PIN. setUp stores PIN 1234, guards Mail in guard_lst and creates the service. It then
 * registers the service's binder, so the app's bindService calls reach this instance. Each test
 * runs a poll with startCommand or drives one activity.
 */
package jp.co.jalbevex.security.appguard;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static jp.co.jalbevex.security.appguard.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's polling service, GuardList and PassLock. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {
    private static final String MAIL = "com.example.mail";

    private ServiceController<AppGuardService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.setPin("1234");
        try (FileOutputStream out = app().openFileOutput("guard_lst", 0)) {
            out.write((MAIL + ",0\n").getBytes());
        }
        // Only created here; a poll happens on each startCommand, with a rising start id.
        service = Robolectric.buildService(AppGuardService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AppGuardService.class), service.get().onBind(null));
    }

    @Test
    public void pollingOpensPassLockOnceForForegroundGuardedApp() {
        // The arguments are process name, pid and the packages running in that process.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(MAIL, 1, new String[]{MAIL});
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        // The first poll starts PassLock with the package in the "package" extra; a second poll
        // while Mail is still in front starts nothing.
        service.startCommand(0, 1);
        Intent lock = shadowOf(app()).getNextStartedActivity();
        assertEquals(PassLock.class.getName(), lock.getComponent().getClassName());
        assertEquals(MAIL, lock.getStringExtra("package"));

        service.startCommand(0, 2);
        assertNull("the same foreground app prompts once", shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pollingWithNoForegroundAppAndAnExemptAppGuardedKeepsRunning() {
        // The guard list is replaced in memory with Mail and an Amazon package; with this shared
        // process, the poll is expected to open no PassLock.
        service.get().setGuardList(Arrays.asList(MAIL, "jp.amazon.mShop.android"));
        ActivityManager.RunningAppProcessInfo shared =
                new ActivityManager.RunningAppProcessInfo(MAIL, 1, new String[]{MAIL, "com.example.bank"});
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(shared));

        service.startCommand(0, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void guardListShowsAppsAndSavesTickedOnesOnPause() throws Exception {
        TestSupport.installApp(MAIL, "Mail");
        TestSupport.installApp("com.example.bank", "Bank");
        // Mail is guarded, so its row at index 1 starts ticked; tapping Bank ticks it too, and
        // onPause writes both in list order with expiry 0.
        ActivityController<GuardList> controller = Robolectric.buildActivity(GuardList.class).setup();
        TestSupport.idleUntil(() -> false);

        ListView list = controller.get().findViewById(R.id.applist);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((AppEntry) list.getAdapter().getItem(1)).checked);
        shadowOf(list).performItemClick(0);
        controller.pause();
        assertEquals("com.example.bank,0\n" + MAIL + ",0\n", TestSupport.readGuardList());
    }

    @Test
    public void passLockCountsWrongPinAndUnlocksWithRightOne() throws Exception {
        Intent intent = new Intent(app(), PassLock.class).putExtra("package", MAIL);
        PassLock passLock = Robolectric.buildActivity(PassLock.class, intent).setup().get();
        TestSupport.idleUntil(() -> false);
        assertEquals(View.VISIBLE, passLock.findViewById(R.id.adContainer).getVisibility());
        // The digit buttons have view ids equal to their digits, so id 1 is the "1" key and the
        // loops below click by digit.
        assertTrue("the banner leaves the PIN pad room", passLock.findViewById(1).getHeight() > 0);

        // The wrong "5555" shows a "Wrong PIN (" alert and clears the field; the right "1234" sets
        // Mail to -1 and finishes.
        for (int digit : new int[]{5, 5, 5, 5}) {
            passLock.findViewById(digit).performClick();
        }
        TextView alert = passLock.findViewById(R.id.TextViewAlert);
        assertTrue(alert.getText().toString().startsWith("Wrong PIN ("));
        assertEquals("", ((EditText) passLock.findViewById(R.id.EditText01)).getText().toString());

        for (int digit : new int[]{1, 2, 3, 4}) {
            passLock.findViewById(digit).performClick();
        }
        assertEquals(MAIL + ",-1\n", TestSupport.readGuardList());
        assertTrue(passLock.isFinishing());
    }
}
