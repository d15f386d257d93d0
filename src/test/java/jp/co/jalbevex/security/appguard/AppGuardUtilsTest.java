/*
 * Tests AppGuardUtils' guard_lst reading and writing, its accessibility-settings check and icon
 * scaling, plus ExpiringRecord's expiry rule. guard_lst holds one "package,expiresAt" line per
 * app; the tests write raw text, load it into records, change a record and compare the saved text.
 */
package jp.co.jalbevex.security.appguard;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings.Secure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static jp.co.jalbevex.security.appguard.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library calls of AppGuardUtils, and the guard_lst record's expiry rule. */
@RunWith(RobolectricTestRunner.class)
public class AppGuardUtilsTest {

    @Test
    public void guardListParsingDropsTrustedAndDefaultsBadExpiry() throws Exception {
        // Mode 0 is private mode, so this replaces any existing guard_lst.
        try (FileOutputStream out = app().openFileOutput("guard_lst", 0)) {
            out.write("a,120\nb\nc,x\n,,\njp.co.jalbevex.security.appguard,0\n".getBytes());
        }
        // Five lines give three records: "a,120" keeps 120, "b" has no expiry and "c,x" has a bad
        // one, both becoming 0, while ",," and the app's own package are dropped.
        List<ExpiringRecord> records = AppGuardUtils.loadGuardList(app());
        assertEquals(3, records.size());
        assertEquals(120, records.get(0).expiresAt);
        assertEquals(0, records.get(1).expiresAt);
        assertEquals(0, records.get(2).expiresAt);

        // Saving writes each record back as package,expiry in list order, so b's -1 survives and
        // c's bad value comes back as 0.
        records.get(1).expiresAt = -1;
        AppGuardUtils.saveGuardList(app(), records);
        assertEquals("a,120\nb,-1\nc,0\n", TestSupport.readGuardList());
        // saveGuardedPackages rewrites the whole file with expiry 0 for each package, so a's 120
        // is lost.
        AppGuardUtils.saveGuardedPackages(app(), Arrays.asList("a", "b"));
        assertEquals("a,0\nb,0\n", TestSupport.readGuardList());
    }

    @Test
    public void recordExpiresUnlessUnlockedOrInFuture() {
        // A new record has expiresAt 0 and counts as expired; -1 never expires; a time one minute
        // ahead is not expired, and one a millisecond past is.
        ExpiringRecord record = new ExpiringRecord();
        assertTrue(record.isExpired());
        record.expiresAt = -1;
        assertFalse(record.isExpired());
        record.expiresAt = System.currentTimeMillis() + 60000;
        assertFalse(record.isExpired());
        record.expiresAt = System.currentTimeMillis() - 1;
        assertTrue(record.isExpired());
    }

    @Test
    public void accessibilityServiceFoundInEitherForm() {
        // The setting is a ':'-separated list of package/class entries. The upper-case entry only
        // matches while ACCESSIBILITY_ENABLED is 1, whereas the exact lower-case form matches even
        // with the flag at 0.
        assertFalse(AppGuardUtils.isAccessibilityServiceEnabled(app()));
        Secure.putString(app().getContentResolver(), Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Svc:JP.CO.JALBEVEX.SECURITY.APPGUARD/jp.co.jalbevex.security.appguard.AppGuardService2");
        assertFalse("the case-blind match needs accessibility on",
                AppGuardUtils.isAccessibilityServiceEnabled(app()));
        Secure.putInt(app().getContentResolver(), Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(AppGuardUtils.isAccessibilityServiceEnabled(app()));
        Secure.putString(app().getContentResolver(), Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "jp.co.jalbevex.security.appguard/jp.co.jalbevex.security.appguard.AppGuardService2");
        Secure.putInt(app().getContentResolver(), Secure.ACCESSIBILITY_ENABLED, 0);
        assertTrue(AppGuardUtils.isAccessibilityServiceEnabled(app()));
    }

    @Test
    public void scaleIconShrinksOnlyLargeBitmaps() {
        // A 144x96 bitmap comes back 72x72, so the aspect ratio is not kept; a 48x48 drawable is
        // returned as the same object.
        Drawable large = new BitmapDrawable(app().getResources(), Bitmap.createBitmap(144, 96, Bitmap.Config.ARGB_8888));
        Bitmap scaled = ((BitmapDrawable) AppGuardUtils.scaleIcon(large)).getBitmap();
        assertEquals(72, scaled.getWidth());
        assertEquals(72, scaled.getHeight());
        Drawable small = new BitmapDrawable(app().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        assertSame(small, AppGuardUtils.scaleIcon(small));
    }
}
