/*
 * Stores the bound AppGuardService and the bound flag on PassLock when the connection opens, and
 * clears both when it is lost. PassLock can unlock through the service only while guardService is
 * non-null.
 */
package jp.co.jalbevex.security.appguard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives PassLock the bound AppGuardService, through which the right PIN unlocks the package.
 */
public class PassLockConnection implements ServiceConnection {
    private final PassLock passLock;

    public PassLockConnection(PassLock passLock) {
        this.passLock = passLock;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        passLock.guardService = ((LocalBinder) binder).getService();
        passLock.bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        passLock.guardService = null;
        passLock.bound = false;
    }
}
