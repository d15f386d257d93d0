/*
 * Full-screen PIN entry screen. AppGuardService.launchPassLock opens it with a "package" extra;
 * when opened without that extra, it shows a Forgot option. onCreate builds a 12-button keypad
 * whose ten digits can be shuffled, and each button's view id holds its key code so onClick can
 * append, clear or delete characters in passwordField. Text changes in that field go to
 * PinTextWatcher together with the stored password. The activity binds to the service on each
 * resume and unbinds on stop, swallows the back, camera and search keys, and forwards lifecycle
 * steps to AdLifecycle.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.jalbevex.security.ads.AdLifecycle;
import jp.co.jalbevex.security.capture.CaptureSurfaceView;

public class PassLock extends BaseActivity implements View.OnClickListener {

    /**
     * Filled in through PassLockConnection; bound is cleared and the service unbound in onStop.
     */
    AppGuardService guardService = null;
    boolean bound = false;

    EditText passwordField;
    TextView alertText;
    ImageView forgotIcon;

    /**
     * Static, so the count outlives each PassLock instance; before Ice Cream Sandwich, onResume
     * shows an alert once it reaches 3.
     */
    static int failCount = 0;
    static int buttonCursor = 0;

    ViewGroup adContainer;
    CaptureSurfaceView surfaceView;

    /**
     * Package being unlocked; empty when the screen was opened without a "package" extra.
     */
    String enteredPackage = "";

    private ServiceConnection connection = new PassLockConnection(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, otherwise Android throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // get rid of the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lock);

        // Skipped on Samsung devices from KitKat on
        String manufacturer = Build.MANUFACTURER;
        // A null manufacturer skips the ad task as well.
        if (manufacturer != null) {
            if (!manufacturer.toLowerCase().equals("samsung")
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                new ShowAdTask(this).execute();
            }
        }

        this.surfaceView =
                (CaptureSurfaceView) findViewById(R.id.surfaceView);

        ImageButton homeButton = (ImageButton) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new HomeButtonListener(this));
        this.enteredPackage = "";

        this.alertText = (TextView) findViewById(R.id.TextViewAlert);
        // Hidden until the pre-ICS failure alert in onResume shows it.
        this.alertText.setVisibility(View.INVISIBLE);

        // PIN entry
        this.passwordField = (EditText) findViewById(R.id.EditText01);
        // Read once, so a password changed while this instance is alive is not seen by its
        // watcher.
        final String password = Settings.getPassword(getApplicationContext());
        this.passwordField.addTextChangedListener(new PinTextWatcher(this, password));

        // Digit buttons, optionally shuffled
        List<PinButton> buttonList = new ArrayList<>();
        buttonList.add(new PinButton(this, 1, R.drawable.btn_1));
        buttonList.add(new PinButton(this, 2, R.drawable.btn_2));
        buttonList.add(new PinButton(this, 3, R.drawable.btn_3));
        buttonList.add(new PinButton(this, 4, R.drawable.btn_4));
        buttonList.add(new PinButton(this, 5, R.drawable.btn_5));
        buttonList.add(new PinButton(this, 6, R.drawable.btn_6));
        buttonList.add(new PinButton(this, 7, R.drawable.btn_7));
        buttonList.add(new PinButton(this, 8, R.drawable.btn_8));
        buttonList.add(new PinButton(this, 9, R.drawable.btn_9));
        buttonList.add(new PinButton(this, 0, R.drawable.btn_0));
        // Only the ten digits are shuffled; clear and delete are appended afterward, so they
        // always sit at list positions 10 and 11.
        if (Settings.isShuffleEnabled(getApplicationContext())) {
            Collections.shuffle(buttonList);
        }
        buttonList.add(new PinButton(this, 10, R.drawable.btn_clr));
        buttonList.add(new PinButton(this, 11, R.drawable.btn_del));

        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        param.weight = 1;

        // Button01 to Button09 form the top three rows, followed by the bottom row of CLR, 00 and
        // BS.
        ImageButton[] imageButtons = {
                (ImageButton) findViewById(R.id.Button01),
                (ImageButton) findViewById(R.id.Button02),
                (ImageButton) findViewById(R.id.Button03),
                (ImageButton) findViewById(R.id.Button04),
                (ImageButton) findViewById(R.id.Button05),
                (ImageButton) findViewById(R.id.Button06),
                (ImageButton) findViewById(R.id.Button07),
                (ImageButton) findViewById(R.id.Button08),
                (ImageButton) findViewById(R.id.Button09),
                (ImageButton) findViewById(R.id.ButtonCLR),
                (ImageButton) findViewById(R.id.Button00),
                (ImageButton) findViewById(R.id.ButtonBS)
        };

        // Each of the first nine slots takes list entries 0 to 8, and its view id is set to that
        // digit so onClick can read the digit from the id. Unshuffled, Button01 shows 1 and
        // Button09 shows 9.
        for (int index = 0; index < 9; ++index) {
            imageButtons[index].setId(buttonList.get(index).number);
            imageButtons[index].setImageDrawable(buttonList.get(index).getDrawable(getApplicationContext()));
            imageButtons[index].setOnClickListener(this);
        }
        // Clear always takes the bottom-left slot with id 10.
        imageButtons[9].setId(10);
        imageButtons[9].setImageDrawable(buttonList.get(10).getDrawable(getApplicationContext()));
        imageButtons[9].setOnClickListener(this);

        // The bottom-middle slot gets the tenth digit, list entry 9, which is 0 when the digits
        // are unshuffled.
        imageButtons[10].setId(buttonList.get(9).number);
        imageButtons[10].setImageDrawable(buttonList.get(9).getDrawable(getApplicationContext()));
        imageButtons[10].setOnClickListener(this);

        // Delete always takes the bottom-right slot with id 11.
        imageButtons[11].setId(11);
        imageButtons[11].setImageDrawable(buttonList.get(11).getDrawable(getApplicationContext()));
        imageButtons[11].setOnClickListener(this);

        // Forgot?
        this.forgotIcon = (ImageView) findViewById(R.id.forgot);
        forgotIcon.setOnClickListener(new ForgotClickListener(this));

        // Ads are initialized before the banner is attached, and attached only when the layout has
        // a container.
        AdLifecycle.initialize(getApplicationContext());
        // AD
        ViewGroup container = (ViewGroup) findViewById(R.id.adContainer);
        if (container != null) {
            AdLifecycle.attach(this, container);
        }
    }

    @Override
    protected void onResume() {

        // Binds on every resume; onStop unbinds.
        Intent connect = new Intent(this, AppGuardService.class);
        bindService(connect, connection, Context.BIND_AUTO_CREATE);

        // A "package" extra means launchPassLock opened the screen for a guarded app, so the
        // Forgot option is hidden.
        if (getIntent() != null && getIntent().hasExtra("package")) {
            this.enteredPackage = getIntent().getExtras().getString("package");
            // Locking another app: hide "Forgot?"
            this.forgotIcon.setVisibility(View.GONE);

        } else {
            this.enteredPackage = "";
            this.forgotIcon.setVisibility(View.VISIBLE);
        }

        // The failure alert appears only below Ice Cream Sandwich, and only after 3 or more
        // failures.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (failCount >= 3) {
                String alert =
                        getApplicationContext().getString(
                                R.string.msg_failedpass,
                                failCount);

                this.alertText.setText(alert);
                this.alertText.setVisibility(View.VISIBLE);
            }
        }

        super.onResume();

        AdLifecycle.resume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so the next onResume reads the package from the newest
        // launch, not the first.
        this.setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (this.bound) {
            this.bound = false;
            unbindService(this.connection);
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        AdLifecycle.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        AdLifecycle.destroy();

        super.onDestroy();

        if (this.adContainer != null) {
            this.adContainer.setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes key-down events for back, camera and search so they cannot leave or cover the
        // lock screen; other keys pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Ids 0 to 9 append that digit, 10 clears the field, and 11 removes the last character;
        // for example, "123" becomes "12". Any other id changes nothing.
        String appendChar = "";

        switch (v.getId()) {
            case 0:
                appendChar = "0";
                break;
            case 1:
                appendChar = "1";
                break;
            case 2:
                appendChar = "2";
                break;
            case 3:
                appendChar = "3";
                break;
            case 4:
                appendChar = "4";
                break;
            case 5:
                appendChar = "5";
                break;
            case 6:
                appendChar = "6";
                break;
            case 7:
                appendChar = "7";
                break;
            case 8:
                appendChar = "8";
                break;
            case 9:
                appendChar = "9";
                break;
            // clr
            case 10:
                this.passwordField.setText("");
                break;
            // del
            case 11:
                String current = this.passwordField.getText().toString();
                // Delete on an empty field does nothing.
                if (current.length() > 0) {
                    this.passwordField.setText(current.toCharArray(), 0, current.length() - 1);
                }
                break;
        }

        // Only digit keys set appendChar, so clear and delete never append.
        if (appendChar.length() > 0) {
            this.passwordField.append(appendChar);
        }
    }
}
