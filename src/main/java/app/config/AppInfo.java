/*
 * Plain holder pairing an app's icon with its display name and package name.
 */
package app.config;

import android.graphics.drawable.Drawable;

public final class AppInfo {
    public Drawable icon;
    public String name;
    public String packageName;
}
