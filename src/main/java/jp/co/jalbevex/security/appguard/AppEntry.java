/*
 * Holds one app's label, package name and icon, plus a checked flag that starts false.
 * AppListAdapter shows these fields and saves the checked package names.
 */
package jp.co.jalbevex.security.appguard;

import android.graphics.drawable.Drawable;

public class AppEntry {
    public String label;
    public String packageName;
    public boolean checked;
    Drawable icon;
    public AppEntry(String label, String packageName, Drawable icon){
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.checked = false;
    }
}
