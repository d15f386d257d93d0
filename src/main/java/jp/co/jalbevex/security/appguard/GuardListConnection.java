/*
 * Wires GuardList to AppGuardService. On connect it stores the service and the bound flag in
 * GuardList's fields and asks the service to reload its settings. It then builds the app list and
 * gives the list view a new adapter. On disconnect it clears the service reference and the flag.
 */
package jp.co.jalbevex.security.appguard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once AppGuardService is bound, starts its polling and lists the apps, ticking the guarded ones.
 */
public class GuardListConnection implements ServiceConnection {
    private final GuardList guardList;

    public GuardListConnection(GuardList guardList) {
        this.guardList = guardList;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        guardList.guardService = ((LocalBinder) binder).getService();
        guardList.bound = true;
        guardList.guardService.reloadSettings();

        guardList.loadApps();
        guardList.markGuarded(guardList.appItems);
        guardList.adapter = new AppListAdapter(guardList, R.layout.list_installed, guardList.appItems);
        guardList.listView.setAdapter(guardList.adapter);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the connection is lost, not on unbind, so guardService can turn
        // null while GuardList is still open.
        guardList.guardService = null;
        guardList.bound = false;
    }
}
