/*
 * Activity that lists the launchable installed apps, each with a checkmark, and saves the checked
 * ones as the guard list through a bound AppGuardService. It binds to the service in onStart;
 * guardService and bound are filled in through the connection object. loadApps builds the sorted
 * appItems, markGuarded checks the entries the service already guards, and onPause passes appItems
 * to applySelection, which writes the checked names back. onDestroy unbinds, and it also stops the
 * service when guarding is turned off.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps so the user can choose which ones to guard.
 */
public class GuardList extends BaseActivity {

    private final static String TAG = GuardList.class.getSimpleName();

    /**
     * Packages left out of the list
     */
    private static String[] selfPackages = new String[]{"jp.co.jalbevex.security.appguard"};

    /**
     * Shows appItems; row taps go to AppItemClickListener.
     */
    ListView listView;
    AppListAdapter adapter;

    /**
     * Null until the connection supplies the service and again after onDestroy; markGuarded and
     * applySelection skip their service work while it is null.
     */
    AppGuardService guardService = null;
    boolean bound = false;

    /**
     * Null until loadApps runs; onPause saves a selection only once the list exists.
     */
    ArrayList<AppEntry> appItems = null;

    private ServiceConnection connection = new GuardListConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guardlist);

        this.listView = ((ListView) findViewById(R.id.applist));
        this.listView.setOnItemClickListener(new AppItemClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView textInfo01 = (TextView) findViewById(R.id.TextInfo01);
        // The info text shows only when the stored password is exactly 4 characters long.
        String pinStr = Settings.getPassword(getApplication());
        int len = pinStr.length();
        if (len != 4) {
            textInfo01.setVisibility(View.GONE);
        } else {
            textInfo01.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(getApplicationContext(), AppGuardService.class);
        // BIND_AUTO_CREATE creates the service if needed, but binding alone doesn't call
        // onStartCommand, so polling doesn't start here.
        bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Saves the selection every time the activity leaves the front, not only on exit.
        if (this.appItems != null) {
            this.applySelection(this.appItems);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (this.bound) {
            unbindService(this.connection);
            this.guardService = null;
        }
        // Stops the service when guarding is off, because a bound-only service has no tick of its
        // own to stop itself.
        if (!Settings.isAppGuardEnabled(getApplication())) {
            stopService(new Intent(getApplicationContext(), AppGuardService.class));
        }
        this.appItems = null;
        super.onDestroy();
    }

    private boolean isSelfPackage(String packageName) {
        boolean selfPackage = false;

        // Compares against each entry in selfPackages.
        for (String pkg : selfPackages) {
            if (pkg.equals(packageName)) {
                selfPackage = true;
                break;
            }
        }

        return selfPackage;
    }

    /**
     * Builds a list of every installed app that has a launch intent and isn't this app, then sorts
     * it with AppLabelComparator. GET_UNINSTALLED_PACKAGES also reports apps that were uninstalled
     * with their data kept, but these have no launch intent and drop out.
     */
    final void loadApps() {
        List<ApplicationInfo> packages =
                getPackageManager().getInstalledApplications(
                        PackageManager.GET_UNINSTALLED_PACKAGES);

        //caching
        ArrayList<AppEntry> entries = new ArrayList<>();
        PackageManager packageManager =
                getPackageManager();

        for (ApplicationInfo info : packages) {
            if (!isSelfPackage(info.packageName)
                    && packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                String name;
                try {
                    name = packageManager.getApplicationLabel(info).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    name = "";
                }

                String pname = "";
                Drawable icon = null;

                try {
                    // The package name is set before the icon is loaded, so an icon failure still
                    // leaves the name and a null icon.
                    pname = info.packageName;
                    icon = packageManager.getApplicationIcon(info);
                } catch (Exception e) {
                }
                entries.add(new AppEntry(name, pname, icon));
            }
        }

        Collections.sort(entries, new AppLabelComparator(this));
        this.appItems = entries;
    }

    /**
     * Checks each entry whose package is on the service's list; guarded names not among the
     * entries are ignored. With no service yet, nothing is checked.
     */
    void markGuarded(ArrayList<AppEntry> src) {
        if (this.guardService != null) {
            List<String> guarded = this.guardService.getGuardList();
            for (String pkg : guarded) {
                for (AppEntry entry : src) {
                    if (entry.packageName.equals(pkg)) {
                        entry.checked = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects checked package names in list order; with no bound service the selection is
     * dropped, and setGuardList otherwise relocks every guarded app.
     */
    void applySelection(ArrayList<AppEntry> cache) {
        List<String> guarded = new ArrayList<>();
        for (AppEntry ci : cache) {
            if (ci.checked) {
                guarded.add(ci.packageName);
            }
        }

        if (this.guardService != null) {
            this.guardService.setGuardList(guarded);
        }
    }
}
