/*
 * Reads an installed app's label, package name, launch intent and system flag once from the
 * PackageManager, at construction.
 */
package com.rallazo.halo.model;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Holds information about a installed app.
 */
public class AppInfo {

    public final String appName;
    public String packageName;
    public final Intent launchIntent;
    public final boolean systemApp;

    public AppInfo(ApplicationInfo applicationInfo, PackageManager pm) {
        this.appName = applicationInfo.loadLabel(pm).toString();
        this.packageName = applicationInfo.packageName;
        // Null for a package with no launcher activity, so callers must check it before starting
        // it.
        this.launchIntent = pm.getLaunchIntentForPackage(packageName);
        // True when the FLAG_SYSTEM bit is set in the application flags.
        this.systemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
