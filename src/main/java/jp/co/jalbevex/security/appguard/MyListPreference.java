/*
 * A list preference whose tap can be turned off: after setClickAllowed(false), onClick skips the
 * superclass, so no choice dialog opens. Clicks are allowed by default.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {

    private boolean clickAllowed = true;

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickAllowed(boolean allowed) {
        clickAllowed = allowed;
    }

    @Override
    protected void onClick() {
        if (clickAllowed) {
            super.onClick();
        }
    }
}
