package jp.co.jalbevex.security.appguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off relocks every guarded app and forgets the foreground app; screen on checks the
 * foreground app at once.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    private final AppGuardService service;

    public ScreenStateReceiver(AppGuardService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.resetLockTimes();
            service.resetForeground(null);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            service.checkForegroundApp(intent, 0);
        }
    }
}
