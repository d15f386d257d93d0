/*
 * Sets up the process at start and holds a process-wide guard flag. onCreate runs AppInitializer,
 * creates a notification channel on API 26+, and checks the cameras once, caching the answer in
 * preferences under HAS_FRONT_CAMERA for hasFrontCamera to read. The flag is static, so it is
 * false again whenever the process restarts.
 */
package jp.co.jalbevex.security.appguard;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

public class MyApplication extends Application {

    /**
     * Public and also written directly; GuardService and PassLockActivity use the setter and
     * getter below.
     */
    public static boolean guardActive = false;

    public static boolean hasFrontCamera(Context context) {

        SharedPreferences preferences = AppGuardUtils.getPreferences(context);
        // Returns false below API 14 and also while the key is absent, so it answers false until
        // onCreate has stored the check.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && preferences.getBoolean("HAS_FRONT_CAMERA", false);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Built only for its side effects; the instance is not kept.
        new AppInitializer(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// The user-visible name of the channel.
            CharSequence name = getString(R.string.notify_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel;
            // Creating a channel whose id already exists updates it rather than adding another, so
            // running this on every start is allowed.
            mChannel = new NotificationChannel("channel_01", name, importance);
            mChannel.setDescription(getString(R.string.notify_description));
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        SharedPreferences preferences = AppGuardUtils.getPreferences(getApplicationContext());
        // Once stored, the key persists, so the camera check runs only the first time.
        if (!preferences.contains("HAS_FRONT_CAMERA")) {

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            boolean hasFrontCamera = false;

            // Stops at the first front-facing camera; a device with no cameras stores false.
            for (int index = 0; index < Camera.getNumberOfCameras(); index++) {

                Camera.getCameraInfo(index, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCamera = true;
                    break;
                }

            }

            // commit writes synchronously, so the value is stored before onCreate returns.
            preferences.edit()
                    .putBoolean("HAS_FRONT_CAMERA", hasFrontCamera)
                    .commit();

        }

    }

    public static void setGuardActive(boolean active) {

        MyApplication.guardActive = active;

    }

    public static boolean isGuardActive() {
        return guardActive;
    }

}
