package jp.co.jalbevex.security.appguard;

import android.content.Context;

/**
 * What LockOverlay reports to: showMessage(packageName) once the package is unlocked.
 */
public interface MessageContext {
    void showMessage(String packageName);

    Context getContext();
}
