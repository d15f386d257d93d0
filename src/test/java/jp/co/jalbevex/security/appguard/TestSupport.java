package jp.co.jalbevex.security.appguard;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: installed apps, preferences, guard_lst and the overlay window. */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app with one launcher activity. */
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static void setPin(String pin) {
        AppGuardUtils.getPreferences(app()).edit().putString(app().getString(R.string.key_pass), pin).commit();
    }

    static String readGuardList() throws IOException {
        try (FileInputStream in = app().openFileInput("guard_lst")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, letting loaders finish in the background. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock overlays among the windows shown. */
    static List<View> overlayViews(Context context) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(WindowManager.class));
        return wm.getViews().stream().filter(v -> v.findViewById(R.id.TextViewAlert) != null)
                .collect(Collectors.toList());
    }

    /** Presses the overlay's (or PassLock's) digit keys; with no shuffle Button01 is 1 and Button00 is 0. */
    static void typePin(View root, String pin) {
        int[] keys = {R.id.Button00, R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04,
                R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09};
        for (char c : pin.toCharArray()) {
            root.findViewById(keys[c - '0']).performClick();
        }
    }

    /** The last service intent started with the given action; all started so far are taken. */
    static Intent lastService(String action) {
        Intent intent, last = null;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
