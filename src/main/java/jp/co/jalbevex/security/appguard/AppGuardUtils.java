/*
 * Static helpers shared across the app. Their main shared state is the private file guard_lst,
 * with one "packageName,expiresAt" line per guarded app. loadGuardList reads it and drops trusted
 * packages, saveGuardList writes records with their expiry, and saveGuardedPackages writes bare
 * names with expiry 0 and then asks AppGuardService2 to reload. Other helpers check the Android
 * version, check whether this app's accessibility service is enabled, fix an overlay's
 * orientation, shrink icons and open the app's private preferences.
 */
package jp.co.jalbevex.security.appguard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AppGuardUtils {
    /**
     * Matched exactly, and loadGuardList leaves these packages out even when the file lists them.
     */
    public static String[] trustedPackages = new String[]{
        "com.google.android.googlequicksearchbox",
        "jp.co.jalbevex.security.appguard"
    };
    /**
     * Exact-match list read by isBankingPackage.
     */
    public static String[] bankingPackages = new String[]{
            "UNKNOWN_PACKAGE",
            "jp.app.pairy",
            "jp.co.jibunbank.jibunmain",
            "jp.co.rakuten.kc.rakutencardapp.android",
            "jp.auone.wallet"
    };

    /**
     * Linear exact match; a null name gives false, since equals(null) is false for each entry.
     */
    static public boolean isTrustedPackage(String pkgname) {
        for (String s : trustedPackages) {
            if (s.equals(pkgname)) {
                return true;
            }
        }
        return false;
    }

    static public boolean isBankingPackage(String pkgname) {
        for (String s : bankingPackages) {
            if (s.equals(pkgname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads guard_lst from app-private storage, one "packageName,expiresAt" record per line. A
     * missing file or a read error returns whatever was read so far, possibly an empty list.
     */
    public static List<ExpiringRecord> loadGuardList(Context context) {

        List<ExpiringRecord> ret = new ArrayList<>();
        try {

            FileInputStream fis = context.openFileInput("guard_lst");
            InputStreamReader sr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(sr);

            String line;
            while ((line = br.readLine()) != null) {

                ExpiringRecord rec = new ExpiringRecord();
                // "pkg,120" gives package pkg and expiresAt 120. "pkg" or "pkg,x" gives expiresAt 0.
                // A line of only commas, e.g. ",,", splits to an empty array and is skipped. An
                // empty line yields an empty package name.
                String[] strings = line.split(",");

                if (strings.length >= 1) {
                    if (strings.length >= 2) {
                        try {
                            rec.expiresAt = Long.parseLong(strings[1]);
                        } catch (Exception e) {
                            rec.expiresAt = 0;
                        }
                    } else {
                        rec.expiresAt = 0;
                    }

                    // Trusted packages are filtered out here, so no caller of the loader ever sees
                    // them.
                    if (!isTrustedPackage(strings[0])) {
                        rec.packageName = strings[0];
                        ret.add(rec);
                    }
                }
            }

            br.close();
            sr.close();
            fis.close();
        } catch (IOException ignored) {}
        return ret;
    }

    /**
     * Returns the names only, in file order, and a package listed twice in the file appears twice.
     */
    public static List<String> loadGuardedPackageNames(Context context) {
        List<String> ret = new ArrayList<>();
        for (ExpiringRecord rec : loadGuardList(context)) {
            ret.add(rec.packageName);
        }
        return ret;
    }

    /**
     * Opens the home screen. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start
     * it.
     */
    public static void goToHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * Overwrites guard_lst completely, writing "pkg,expiresAt" so loadGuardList reads the same
     * records back: package pkg with expiry 120 becomes "pkg,120". It does not ask the service to
     * reload.
     */
    public static void saveGuardList(Context context, List<ExpiringRecord> data) {
        try (FileOutputStream fos = context.openFileOutput("guard_lst", Context.MODE_PRIVATE)) {
            OutputStreamWriter sw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(sw);
            for (ExpiringRecord item : data) {
                bw.write(item.packageName + "," + item.expiresAt);
                bw.newLine();
            }
            bw.close();
            sw.close();
            fos.close();
        } catch (IOException ignored) {}
    }

    /**
     * Replaces every record with expiry 0, dropping any expiry the file held.
     */
    public static void saveGuardedPackages(Context context, List<String> pkgList) {
        try (FileOutputStream fos = context.openFileOutput("guard_lst", Context.MODE_PRIVATE)) {
            OutputStreamWriter sw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(sw);
            for (String item : pkgList) {
                bw.write(item + ",0");
                bw.newLine();
            }
            bw.close();
            sw.close();
            fos.close();
        } catch (IOException ignored) {}

        // Sits after the try block, so the reload request is sent even when writing threw an
        // IOException.
        AppGuardService2.requestReloadLockedApps(context);
    }

    @SuppressLint("InlinedApi")
    public static void lockScreenOrientation(WindowManager windowManager, WindowManager.LayoutParams params) {
        // Below JELLY_BEAN_MR2 the current rotation is mapped to the matching fixed orientation,
        // so ROTATION_90 gives landscape. Later versions use SCREEN_ORIENTATION_LOCKED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } else {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
    }

    /**
     * Checks in two passes. First it searches the enabled-services setting for the substring
     * "<package>/<package>.AppGuardService2". If that fails and ACCESSIBILITY_ENABLED is 1, it
     * compares each colon-separated entry, ignoring case, with the full component name. A missing
     * ACCESSIBILITY_ENABLED counts as 0.
     */
    public static boolean isAccessibilityServiceEnabled(Context cx) {
        boolean foundPass1 = false;
        String accessibilityFeature = android.provider.Settings.Secure.getString(cx.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (accessibilityFeature != null && accessibilityFeature.contains(cx.getPackageName() + "/" + cx.getPackageName() + ".AppGuardService2")) {
            foundPass1 = true;
        }
        if (foundPass1) {
            return true;
        }
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = android.provider.Settings.Secure.getInt(cx.getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (android.provider.Settings.SettingNotFoundException ignored) {}
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = android.provider.Settings.Secure.getString(
                    cx.getContentResolver(),
                    android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String service = splitter.next();
                    if (service.equalsIgnoreCase("jp.co.jalbevex.security.appguard/jp.co.jalbevex.security.appguard.AppGuardService2")) {
                        return true;
                    }
                }
            }
        }
        // Always false here, because a match in the first pass has already returned true.
        return foundPass1;
    }

    static public boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Scales only BitmapDrawables wider or taller than 72 px, to exactly 72x72. Each axis scales
     * on its own, so a 144x96 bitmap uses factors 0.5 and 0.75 and loses its aspect ratio. Null
     * and other drawables come back unchanged.
     */
    static public Drawable scaleIcon(Drawable icon) {
        if (icon != null && icon instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            if (bitmap.getWidth() > 72 || bitmap.getHeight() > 72) {
                Matrix scaleMatrix = new Matrix();
                scaleMatrix.postScale(72.0f / bitmap.getWidth(), 72.0f / bitmap.getHeight());
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
                icon = new BitmapDrawable(scaledBitmap);
            }
        }
        return icon;
    }

    static public boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    static public void debugLog(String message) {
        // No-op.
    }

    static public SharedPreferences getPreferences(Context context)
    {
        // Opens the "<package>_preferences" file in private mode, the name the framework uses for
        // default shared preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
