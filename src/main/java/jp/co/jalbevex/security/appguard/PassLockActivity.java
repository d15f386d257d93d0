/*
 * Lock screen that exists only while the guard is active. On resume it sends FINGER_START to
 * GuardService, and on pause it sends FINGER_STOP, both scoped to this package. It finishes on the
 * service's LOCKCLOSE broadcast.
 */
package jp.co.jalbevex.security.appguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class PassLockActivity extends Activity {

    public static void launch(Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when starting from a service context; CLEAR_TOP removes any
        // activities stacked above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("jp.co.jalbevex.security.appguard", "jp.co.jalbevex.security.appguard.PassLockActivity");
        context.startActivity(intent);

    }

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered before the flag check, so onDestroy always has a registration to undo, even
        // after an early finish.
        IntentFilter filter = new IntentFilter("jp.co.jalbevex.security.appguard.ACTION_LOCKCLOSE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(lockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(lockReceiver, filter);
        }

        // Covers a launch that arrives after the guard was removed or unlocked.
        if (!MyApplication.isGuardActive()) {

            finish();
            return;

        }

        setContentView(R.layout.activity_overlay);

    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(lockReceiver);
        lockReceiver = null;

        super.onDestroy();

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pausing stops fingerprint scanning on the overlay; resuming starts it again.
        sendBroadcast(new Intent("jp.co.jalbevex.security.appguard.BROARDCAST_FINGER_STOP").setPackage(getPackageName()));

    }

    @Override
    protected void onResume() {

        super.onResume();

        sendBroadcast(new Intent("jp.co.jalbevex.security.appguard.BROARDCAST_FINGER_START").setPackage(getPackageName()));

    }

}
