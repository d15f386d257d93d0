package jp.co.jalbevex.security.appguard;

import android.os.Binder;

/**
 * Hands the bound AppGuardService to GuardList and PassLock, which run in the same process.
 */
public class LocalBinder extends Binder {
    private final AppGuardService service;

    public LocalBinder(AppGuardService service) {
        this.service = service;
    }

    public AppGuardService getService() {
        return service;
    }
}
