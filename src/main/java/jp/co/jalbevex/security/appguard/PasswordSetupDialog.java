package jp.co.jalbevex.security.appguard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for a PIN and stores it under key_pass. Only a PIN of exactly Settings.getPassLength
 * digits is stored; anything else is refused with a message and the dialog stays open.
 */
public class PasswordSetupDialog extends Dialog {

    public PasswordSetupDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password);
        setTitle(getContext().getString(R.string.title_pass_dialog, Settings.getPassLength(getContext())));

        final EditText passwordField = (EditText) findViewById(R.id.editPassword);
        findViewById(R.id.buttonOk).setOnClickListener(v -> {
            String password = passwordField.getText().toString();
            int length = Settings.getPassLength(getContext());
            if (password.isEmpty()) {
                Toast.makeText(getContext(), R.string.msg_pass_empty, Toast.LENGTH_LONG).show();
            } else if (password.length() != length) {
                Toast.makeText(getContext(), getContext().getString(R.string.msg_pass_length, length),
                        Toast.LENGTH_LONG).show();
            } else {
                AppGuardUtils.getPreferences(getContext()).edit()
                        .putString(getContext().getString(R.string.key_pass), password).apply();
                dismiss();
            }
        });
    }
}
