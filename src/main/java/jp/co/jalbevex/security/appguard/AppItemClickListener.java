/*
 * Flips the checked flag of the tapped row's AppEntry, found by position in GuardList's adapter,
 * and redraws the list. Nothing is stored here.
 */
package jp.co.jalbevex.security.appguard;

import android.view.View;
import android.widget.AdapterView;

/**
 * Ticks or unticks the tapped app; GuardList saves the selection on pause.
 */
public class AppItemClickListener implements AdapterView.OnItemClickListener {
    private final GuardList guardList;

    public AppItemClickListener(GuardList guardList) {
        this.guardList = guardList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppEntry entry = guardList.adapter.getItem(position);
        entry.checked = !entry.checked;
        // The flag is changed on the data only, so the list must be redrawn to show it.
        guardList.adapter.notifyDataSetChanged();
    }
}
