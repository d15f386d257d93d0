/*
 * Runs an app-lock overlay as a started service that is driven only by intent actions. The static
 * helpers build explicit intents, and onStartCommand dispatches on the action to show, refresh,
 * close or stop. The overlay is created on the first start, reused by later starts, and released
 * on unlock or destroy. A receiver registered in onCreate passes fingerprint start and stop
 * broadcasts from PassLockActivity to the overlay. MyApplication's static guard flag is shared
 * with PassLockActivity, which finishes itself when the flag is false.
 */
package jp.co.jalbevex.security.appguard;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class GuardService extends Service implements MessageContext {

    /**
     * Sends no action, so onStartCommand does nothing; only a first start runs onCreate, which
     * registers the receiver and initializes ads.
     */
    public static void start(Context context) {

        Intent intent = new Intent(context, GuardService.class);
        context.startService(intent);

    }

    /**
     * packageName is the guarded app and decides below whether PassLockActivity is launched;
     * showAd is handed straight to the overlay's show.
     */
    public static void startGuard(Context context, String packageName, boolean showAd) {

        Intent intent = new Intent(context, GuardService.class);

        intent.setAction("jp.co.jalbevex.security.appguard.ACTION_GUARD_START");
        intent.putExtra("extra_package", packageName);
        intent.putExtra("extra_ads", showAd);

        context.startService(intent);

    }

    /**
     * Only stops the service, unlike remove, which also clears the guard flag, closes the overlay
     * and broadcasts ACTION_FINISH.
     */
    public static void requestStop(Context context) {

        Intent intent = new Intent(context, GuardService.class);
        intent.setAction("jp.co.jalbevex.security.appguard.ACTION_GUARD_STOP");
        context.startService(intent);

    }

    /**
     * Has an effect only while an overlay exists and is showing; otherwise it is ignored.
     */
    public static void requestRelayout(Context context) {

        Intent intent = new Intent(context, GuardService.class);
        intent.setAction("jp.co.jalbevex.security.appguard.ACTION_GUARD_RELAYOUT");
        context.startService(intent);

    }

    public static void requestRemove(Context context) {

        Intent intent = new Intent(context, GuardService.class);
        intent.setAction("jp.co.jalbevex.security.appguard.ACTION_GUARD_REMOVE");
        context.startService(intent);

    }

    /**
     * Null until the first start and reset to null on unlock and destroy; remove closes it but
     * keeps the instance.
     */
    private LockOverlay controller = null;

    /**
     * Fingerprint requests are dropped unless an overlay exists and is currently showing.
     */
    private BroadcastReceiver fingerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.co.jalbevex.security.appguard.BROARDCAST_FINGER_START".equals(action)) {
                if ((controller != null) && (controller.isShowing())) {
                    controller.startFingerprintAuth();
                }
            } else if ("jp.co.jalbevex.security.appguard.BROARDCAST_FINGER_STOP".equals(action)) {
                if ((controller != null) && (controller.isShowing())) {
                    controller.stopFingerprintAuth();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter("jp.co.jalbevex.security.appguard.BROARDCAST_FINGER_START");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("jp.co.jalbevex.security.appguard.BROARDCAST_FINGER_STOP");
        // From Android 13, NOT_EXPORTED limits delivery to this app's own broadcasts, which
        // matches PassLockActivity sending with setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(fingerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(fingerReceiver, filter);
        }

        // The empty listener means nothing waits for ad initialization to complete.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The overlay is closed before the receiver goes away, so no fingerprint call can reach a
        // closed overlay.
        if (controller != null) {
            controller.close();
            controller = null;
        }
        unregisterReceiver(fingerReceiver);

        fingerReceiver = null;

        // Scoped to this package; PassLockActivity finishes on it, so the lock activity does not
        // outlive the service.
        sendBroadcast(new Intent("jp.co.jalbevex.security.appguard.ACTION_LOCKCLOSE").setPackage(getPackageName()));

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one with no action falls through to return with nothing done.
        if (intent != null && intent.getAction() != null) {

            if ("jp.co.jalbevex.security.appguard.ACTION_GUARD_START".equals(intent.getAction())) {

                String packageName = intent.getStringExtra("extra_package");
                boolean showAd = intent.getBooleanExtra("extra_ads", false);

                // Repeated starts reuse one overlay and only re-show it with the new package and
                // ad choice.
                if (controller == null) {
                    controller = new LockOverlay(this);
                }
                controller.show(packageName, showAd);

                // Taken when the fingerprint setting is on, or on API 26+ when the guarded app is
                // the system settings package; for example, settings on API 26 with fingerprint
                // off still takes this path.
                if (Settings.isFingerprintEnabled(this)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "com.android.settings".equals(packageName))
                        ) {

                    // Banking packages keep the overlay but never get the lock activity.
                    if (!AppGuardUtils.isBankingPackage(packageName)) {

                        // Must be set before launch, because PassLockActivity.onCreate finishes at
                        // once while the flag is false.
                        MyApplication.setGuardActive(true);
                        PassLockActivity.launch(this);

                    }

                }

            } else if ("jp.co.jalbevex.security.appguard.ACTION_GUARD_REMOVE".equals(intent.getAction())) {

                // Cleared first, so a PassLockActivity started later finishes immediately.
                MyApplication.setGuardActive(false);

                if ((controller != null) && controller.isShowing()) {
                    controller.close();
                }
                sendBroadcast(new Intent("jp.co.jalbevex.security.appguard.ACTION_FINISH"));

                stopGuard();

            } else if ("jp.co.jalbevex.security.appguard.ACTION_GUARD_STOP".equals(intent.getAction())) {

                stopGuard();

            } else if ("jp.co.jalbevex.security.appguard.ACTION_GUARD_RELAYOUT".equals(intent.getAction())) {

                if ((controller != null) && controller.isShowing()) {
                    controller.refresh();
                }

            }

        }
        // After the process is killed the service is not recreated, so no null-intent restart
        // reaches the dispatch above.
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts the unlocked package, drops the overlay, clears the flag and stops; stopping
     * leads to onDestroy, whose LOCKCLOSE broadcast closes PassLockActivity.
     */
    @Override
    public void onUnlocked(String packageName) {

        Intent intent = new Intent("jp.co.jalbevex.security.appguard.ACTION_GUARD_UNLOCK");
        intent.putExtra("extra_package", packageName);
        sendBroadcast(intent);

        if (controller != null) {
            controller.close();
            controller = null;
        }

        MyApplication.setGuardActive(false);

        stopGuard();

    }

    /**
     * Every stop path goes through here.
     */
    private void stopGuard() {

        stopSelf();

    }

    @Override
    public Context getContext() {
        // Lets MessageContext users use the service itself as their Context.
        return this;
    }


}
