/*
 * Holder for one installed app as shown in the hibernator lists, keeping its display label,
 * package name and icon exactly as given to the constructor.
 */
package exa.free.hibernator;

import android.graphics.drawable.Drawable;

public class AppEntry {
    private String packageName;
    private String label;
    private Drawable icon;

    public AppEntry(String label, String packageName, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
