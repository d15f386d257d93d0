/*
 * Shows a list of AppEntry items as rows with a label, an icon and a switch, and saves the checked
 * packages as the guard list. The adapter keeps the caller's list and also hands it to
 * ArrayAdapter, so updateApps replaces the contents that both of them read.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<AppEntry> {

    private List<AppEntry> apps;
    private int layoutResId;
    private LayoutInflater inflater;

    public AppListAdapter(Context context, int textViewResourceId, List<AppEntry> objects) {
        super(context, textViewResourceId, objects);
        // Keeps the same list object given to super, so a change made through either one is seen
        // by both.
        this.apps = objects;
        inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = textViewResourceId;
    }

    void updateApps(List<AppEntry> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is passed in, and only inflates a new row otherwise.
        convertView = (convertView != null)
                ? convertView : inflater.inflate(layoutResId, null);

        TextView textView = (TextView)convertView.findViewById(R.id.apptext);
        ImageView icon = (ImageView)convertView.findViewById(R.id.icon);

        textView.setText(apps.get(position).label);
        icon.setImageDrawable(apps.get(position).icon);

        ((SwitchCompat)convertView.findViewById(R.id.check)).setChecked(apps.get(position).checked);

        return convertView;
    }

    /**
     * Collects the package names of checked entries in list order and saves them. This replaces
     * the whole guard file with expiry 0 and triggers a service reload.
     */
    void saveSelection() {
        List<String> ret = new ArrayList<>();
        for (AppEntry item : apps) {
            if (item.checked) {
                ret.add(item.packageName);
            }
        }
        AppGuardUtils.saveGuardedPackages(getContext(), ret);
        notifyDataSetChanged();
    }
}
