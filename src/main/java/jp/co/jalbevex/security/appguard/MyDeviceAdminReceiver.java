package jp.co.jalbevex.security.appguard;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver; while it is active the app cannot be uninstalled, which AppGuard warns of
 * when the Settings entry is unguarded.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
