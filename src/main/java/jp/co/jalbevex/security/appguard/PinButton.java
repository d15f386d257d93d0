package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One key of the PIN pad: 0-9 are digits, 10 clears the entry and 11 deletes one digit.
 */
public class PinButton {
    public final int number;
    private final int drawableId;

    public PinButton(Context context, int number, int drawableId) {
        this.number = number;
        this.drawableId = drawableId;
    }

    public Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, drawableId);
    }
}
