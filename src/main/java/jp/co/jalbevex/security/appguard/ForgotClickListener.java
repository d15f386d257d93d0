package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

/**
 * "Forgot?": opens AccountActivity to reset the PIN through the stored Google account. Without a
 * stored account nothing opens.
 */
public class ForgotClickListener implements View.OnClickListener {
    private final Context context;

    public ForgotClickListener(Context context) {
        this.context = context;
    }

    /** Whether a Google account for the PIN reset is stored. */
    static boolean canReset(Context context) {
        return !TextUtils.isEmpty(AppGuardUtils.getPreferences(context)
                .getString(context.getString(R.string.key_resetmail), null));
    }

    @Override
    public void onClick(View v) {
        if (canReset(context)) {
            context.startActivity(new Intent(context, AccountActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
