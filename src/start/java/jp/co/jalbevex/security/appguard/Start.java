/*
 * Boots the app the way a device would and prints what its first screen shows, as indented lines.
 * The Robolectric runner creates the Application; the package manager then resolves the launcher
 * intent, whose activity class is loaded by name and driven through setup. The main looper is
 * drained repeatedly so that posted and background work can land. Then print walks the activity's
 * view tree, and afterwards the tree of the latest dialog if it is still showing.
 */
package jp.co.jalbevex.security.appguard;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app under Robolectric as Android does, MyApplication first, then
 * the manifest's launcher activity through create, start and resume, and prints what it shows.
 * Not a test: plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        System.out.println("Launcher activity: " + info.name);
        // Class.forName returns Class<?>, so the cast to an Activity subclass is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.name);
        // setup() runs create, start, postCreate, resume and makes the activity visible, in the
        // order Android uses.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // A fixed 100 rounds of idle plus a 20 ms sleep give background threads about two seconds
        // to post results that idle then runs; work slower than that will not show in the
        // printout.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("--- screen ---");
        print(activity.getWindow().getDecorView(), "");
        // getLatestDialog yields the most recently created dialog or null; isShowing leaves out
        // one that was already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Walks depth-first, indenting two spaces per level; a view that is INVISIBLE or GONE is
     * skipped together with its whole subtree. Text views print only when their text is non-empty,
     * and a ListView prints only its adapter's count.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ListView) {
            System.out.println(indent + "list of " + ((ListView) view).getAdapter().getCount() + " apps");
        }
        // ListView is itself a ViewGroup, so it is excluded here to keep its rows out of the
        // printout.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
