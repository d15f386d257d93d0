package jp.co.jalbevex.security.appguard;

import android.content.Context;

/**
 * What LockOverlay reports to: onUnlocked(packageName) once the package is unlocked.
 */
public interface MessageContext {
    void onUnlocked(String packageName);

    Context getContext();
}
