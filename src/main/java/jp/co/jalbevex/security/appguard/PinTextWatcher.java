package jp.co.jalbevex.security.appguard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.function.IntSupplier;

import jp.co.jalbevex.security.capture.CaptureSurfaceView;

/**
 * Checks a lock's PIN entry once it is as long as the PIN: the right PIN unlocks; a wrong one is
 * counted, shown with msg_failedpass, may take a photo, and is cleared. Serves PassLock and
 * LockOverlay.
 */
public class PinTextWatcher implements TextWatcher {
    private final String pin;
    private final TextView alertText;
    private final CaptureSurfaceView surfaceView;
    private final IntSupplier countFailure;
    private final Runnable onRightPin;

    /** PassLock: the right PIN unlocks the package through the service and closes the lock. */
    public PinTextWatcher(PassLock passLock, String pin) {
        this(pin, passLock.alertText, passLock.surfaceView, () -> ++PassLock.failCount, () -> {
            if (passLock.guardService != null) {
                passLock.guardService.unlockPackage(passLock.enteredPackage);
            }
            passLock.finish();
        });
    }

    PinTextWatcher(String pin, TextView alertText, CaptureSurfaceView surfaceView,
                   IntSupplier countFailure, Runnable onRightPin) {
        this.pin = pin;
        this.alertText = alertText;
        this.surfaceView = surfaceView;
        this.countFailure = countFailure;
        this.onRightPin = onRightPin;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() < pin.length()) {
            return;
        }
        if (pin.equals(s.toString())) {
            onRightPin.run();
            return;
        }
        alertText.setText(alertText.getContext().getString(R.string.msg_failedpass, countFailure.getAsInt()));
        alertText.setVisibility(View.VISIBLE);
        surfaceView.captureIfEnabled();
        s.clear();
    }
}
