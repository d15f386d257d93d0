/*
 * Sorts AppEntry items by label with a Collator built once, for the first locale of the context's
 * configuration.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders apps by label as the user's language sorts words.
 */
public class AppLabelComparator implements Comparator<AppEntry> {
    private final Collator collator;

    public AppLabelComparator(Context context) {
        // Locale 0 is the user's first preferred language. A language change after construction is
        // not picked up by this instance.
        collator = Collator.getInstance(ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0));
    }

    @Override
    public int compare(AppEntry a, AppEntry b) {
        return collator.compare(a.label, b.label);
    }
}
