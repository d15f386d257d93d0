package jp.co.jalbevex.security.appguard;

import android.view.View;

/**
 * Leaves the lock screen for the home screen; the app stays locked.
 */
public class HomeButtonListener implements View.OnClickListener {
    private final PassLock passLock;

    public HomeButtonListener(PassLock passLock) {
        this.passLock = passLock;
    }

    @Override
    public void onClick(View v) {
        AppGuardUtils.goToHome(passLock);
        passLock.finish();
    }
}
