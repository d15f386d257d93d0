/*
 * Queries the activities that answer a launcher intent and keeps one AppEntry per package, with
 * its label and scaled icon. Each entry is ticked when its package is in the guarded list. The
 * entries are returned sorted by label in the user's language. Everything runs on the loader's
 * background thread, keeping package manager and preference reads off the main thread.
 */
package jp.co.jalbevex.security.appguard.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.jalbevex.security.appguard.AppEntry;
import jp.co.jalbevex.security.appguard.AppGuardUtils;
import jp.co.jalbevex.security.appguard.AppLabelComparator;

/**
 * Loads the launchable apps for AppGuard, leaving out this app and the trusted packages. An app
 * is checked when it is in guard_lst. AppGuard starts each load with forceLoad.
 */
public class InstalledAppLoader extends AsyncTaskLoader<List<AppEntry>> {

    public InstalledAppLoader(Context context) {
        super(context);
    }

    @Override
    public List<AppEntry> loadInBackground() {
        final PackageManager pm = getContext().getPackageManager();
        // Read once per load, so a change to the guarded list made during loading is seen only on
        // the next load.
        final List<String> guarded = AppGuardUtils.loadGuardedPackageNames(getContext());
        final List<String> listed = new ArrayList<>();
        final List<AppEntry> entries = new ArrayList<>();

        final Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            final ApplicationInfo app = info.activityInfo.applicationInfo;
            // An app with several launcher activities is listed once, from its first activity.
            // listed.contains is a linear scan per activity.
            if (app.packageName.equals(getContext().getPackageName())
                    || AppGuardUtils.isTrustedPackage(app.packageName)
                    || listed.contains(app.packageName)) {
                continue;
            }
            listed.add(app.packageName);
            final AppEntry entry = new AppEntry(pm.getApplicationLabel(app).toString(),
                    app.packageName, AppGuardUtils.scaleIcon(pm.getApplicationIcon(app)));
            // The tick reflects the stored guarded list only. Unsaved ticks from an earlier list
            // are not carried over.
            entry.checked = guarded.contains(app.packageName);
            entries.add(entry);
        }
        Collections.sort(entries, new AppLabelComparator(getContext()));
        return entries;
    }
}
