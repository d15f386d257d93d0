/*
 * Builds and manages a full-screen overlay window with a PIN pad, for one package at a time. show
 * removes any earlier window, inflates and wires the keys, text watcher, home, forgot and ad
 * views, then adds the window with an overlay type chosen by API level. close cancels fingerprint
 * listening and removes the window. packageName, showAd and the view are kept so refresh can
 * rebuild the same lock. A right PIN and a fingerprint match both call messageContext.onUnlocked,
 * and this class does not remove the window on success.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.jalbevex.security.capture.CaptureSurfaceView;
import jp.co.jalbevex.security.ssp.SSPView;

/**
 * The lock screen that GuardService lays over a guarded app: a window of R.layout.lock with the
 * PIN pad. The right PIN, or an accepted fingerprint, reports the package to
 * MessageContext.onUnlocked.
 */
public class LockOverlay {

    /**
     * Key slots in pad order: slot i gets the button at position i of the digit list, which may be
     * shuffled.
     */
    private static final int[] DIGIT_SLOTS = {
            R.id.Button01, R.id.Button02, R.id.Button03,
            R.id.Button04, R.id.Button05, R.id.Button06,
            R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button00
    };
    /**
     * Indexed by digit value, so DIGIT_DRAWABLES[d] is the image for digit d.
     */
    private static final int[] DIGIT_DRAWABLES = {
            R.drawable.btn_0, R.drawable.btn_1, R.drawable.btn_2, R.drawable.btn_3, R.drawable.btn_4,
            R.drawable.btn_5, R.drawable.btn_6, R.drawable.btn_7, R.drawable.btn_8, R.drawable.btn_9
    };

    private final MessageContext messageContext;
    private final Context context;
    private final WindowManager windowManager;
    private View view;
    private String packageName;
    private boolean showAd;
    /**
     * Wrong PINs counted for this instance. show and refresh never reset it, so the count in the
     * failure message keeps growing across rebuilds.
     */
    private int failCount = 0;
    /**
     * Non-null only while a fingerprint authentication is running.
     */
    private CancellationSignal fingerprintSignal;

    public LockOverlay(MessageContext messageContext) {
        this.messageContext = messageContext;
        this.context = messageContext.getContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows the lock for packageName, replacing one already shown. showAd puts an ad banner in the
     * ad slot.
     */
    public void show(String packageName, boolean showAd) {
        // Closing first removes an earlier window and cancels fingerprint listening, so this
        // instance never has two lock windows added.
        close();
        this.packageName = packageName;
        this.showAd = showAd;
        view = createView();

        // TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it. The newer type is
        // the one app overlays must use from O on.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        AppGuardUtils.lockScreenOrientation(windowManager, params);
        windowManager.addView(view, params);
    }

    public boolean isShowing() {
        return view != null;
    }

    public void close() {
        stopFingerprintAuth();
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }
    }

    /** Lays the lock out again, for the screen's new orientation. */
    public void refresh() {
        // Does nothing when no lock is shown. show calls close, which stops fingerprint listening,
        // so startFingerprintAuth must be called again after a refresh.
        if (view != null) {
            show(packageName, showAd);
        }
    }

    public void startFingerprintAuth() {
        final FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        // Returns without listening when the setting is off, the service is missing, or no sensor
        // or enrolled fingerprint exists.
        if (!Settings.isFingerprintEnabled(context) || fingerprintManager == null
                || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        // Cancels an earlier session so only one callback can report an unlock.
        stopFingerprintAuth();
        fingerprintSignal = new CancellationSignal();
        // Only success is handled. Failed or errored reads leave the PIN pad as the way in.
        fingerprintManager.authenticate(null, fingerprintSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        messageContext.onUnlocked(packageName);
                    }
                }, null);
    }

    public void stopFingerprintAuth() {
        if (fingerprintSignal != null) {
            fingerprintSignal.cancel();
            fingerprintSignal = null;
        }
    }

    private View createView() {
        final View root = LayoutInflater.from(context).inflate(R.layout.lock, null);
        final EditText passwordField = (EditText) root.findViewById(R.id.EditText01);
        final TextView alertText = (TextView) root.findViewById(R.id.TextViewAlert);
        final CaptureSurfaceView surfaceView = (CaptureSurfaceView) root.findViewById(R.id.surfaceView);
        alertText.setVisibility(View.INVISIBLE);

        // The PIN is read once per build, so a PIN changed while the lock is shown takes effect at
        // the next show or refresh. Each wrong entry increments failCount, and the new count goes
        // into the message.
        passwordField.addTextChangedListener(new PinTextWatcher(Settings.getPassword(context), alertText,
                surfaceView, () -> ++failCount, () -> messageContext.onUnlocked(packageName)));

        // Digits fill the ten digit keys, shuffled when set; CLR and DEL keep their places.
        final List<PinButton> digits = new ArrayList<>();
        // number % 10 maps 1..9 to digits 1..9 and 10 to digit 0 with btn_0. Unshuffled, the tenth
        // slot, Button00, gets 0.
        for (int number = 1; number <= 10; number++) {
            digits.add(new PinButton(context, number % 10, DIGIT_DRAWABLES[number % 10]));
        }
        if (Settings.isShuffleEnabled(context)) {
            Collections.shuffle(digits);
        }
        for (int slot = 0; slot < DIGIT_SLOTS.length; slot++) {
            final PinButton digit = digits.get(slot);
            // Appends the captured button's digit, not the slot index, so a shuffled pad still
            // types the digit shown on the key.
            bindKey(root, DIGIT_SLOTS[slot], digit, v -> passwordField.append(String.valueOf(digit.number)));
        }
        // CLR and DEL carry numbers 10 and 11 only for PinButton. Their listeners do not read
        // them.
        bindKey(root, R.id.ButtonCLR, new PinButton(context, 10, R.drawable.btn_clr), v -> passwordField.setText(""));
        bindKey(root, R.id.ButtonBS, new PinButton(context, 11, R.drawable.btn_del), v -> {
            final Editable text = passwordField.getText();
            // Skips an empty field, where delete(-1, 0) would throw.
            if (text.length() > 0) {
                text.delete(text.length() - 1, text.length());
            }
        });

        root.findViewById(R.id.homeButton).setOnClickListener(v -> {
            // Goes home and asks GuardService to remove the lock without calling onUnlocked, so
            // the package stays locked.
            AppGuardUtils.goToHome(context);
            GuardService.requestRemove(context);
        });

        // "Forgot?" only when this app itself is locked. The lock makes way for the account check.
        final View forgot = root.findViewById(R.id.forgot);
        forgot.setVisibility(context.getPackageName().equals(packageName) ? View.VISIBLE : View.GONE);
        final ForgotClickListener forgotListener = new ForgotClickListener(context);
        // canReset is checked before close, so a tap with no stored account leaves the lock in
        // place.
        forgot.setOnClickListener(v -> {
            if (ForgotClickListener.canReset(context)) {
                close();
                forgotListener.onClick(v);
            }
        });

        if (showAd) {
            final SSPView sspView = new SSPView(context, null);
            sspView.setAdEnable(true);
            final ViewGroup adContainer = (ViewGroup) root.findViewById(R.id.adContainer);
            adContainer.addView(sspView);
            // The ad slot becomes visible only here. Without showAd it keeps the layout's own
            // visibility.
            adContainer.setVisibility(View.VISIBLE);
        }
        return root;
    }

    /**
     * Sets the key's image and listener on the ImageButton with that id. The cast requires that
     * view to be an ImageButton.
     */
    private static void bindKey(View root, int id, PinButton key, View.OnClickListener listener) {
        final ImageButton button = (ImageButton) root.findViewById(id);
        button.setImageDrawable(key.getDrawable(root.getContext()));
        button.setOnClickListener(listener);
    }
}
