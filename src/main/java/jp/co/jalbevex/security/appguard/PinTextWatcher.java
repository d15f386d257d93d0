package jp.co.jalbevex.security.appguard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Checks PassLock's entry once it is as long as the PIN: the right PIN unlocks the package through
 * the service and closes the lock; a wrong one is counted, shown and cleared.
 */
public class PinTextWatcher implements TextWatcher {
    private final PassLock passLock;
    private final String pin;

    public PinTextWatcher(PassLock passLock, String pin) {
        this.passLock = passLock;
        this.pin = pin;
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
            if (passLock.guardService != null) {
                passLock.guardService.unlockPackage(passLock.enteredPackage);
            }
            passLock.finish();
            return;
        }
        PassLock.failCount++;
        passLock.alertText.setText(passLock.getString(R.string.msg_failedpass, PassLock.failCount));
        passLock.alertText.setVisibility(View.VISIBLE);
        passLock.surfaceView.captureIfEnabled();
        s.clear();
    }
}
