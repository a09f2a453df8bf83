/*
 * Lists installed applications as AppInfo objects sorted by label, builds that list once and
 * caches it for the process. The remove and filter helpers change the list they are given in
 * place. Callers that filter should pass a copy, because removing from the returned list also
 * changes the cache.
 */
package com.rallazo.halo.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rallazo.halo.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageHelper {

    /**
     * Filled on the first getInstalledApps call and never rebuilt in this class, so apps installed
     * later are missing.
     */
    private static List<AppInfo> sInstalledApps;

    public static List<AppInfo> getInstalledApps(Context context) {
        if (sInstalledApps != null) return sInstalledApps;
        PackageManager pm = context.getPackageManager();
        List<AppInfo> installedApps = new ArrayList<>();
        for (ApplicationInfo packageInfo : pm.getInstalledApplications(0)) {
            installedApps.add(new AppInfo(packageInfo, pm));
        }
        // Case-insensitive ordering, so "alpha" sorts before "Beta".
        Collections.sort(installedApps, (lhs, rhs) -> lhs.appName.compareToIgnoreCase(rhs.appName));
        sInstalledApps = installedApps;
        return sInstalledApps;
    }

    public static void removeNoIntentApps(List<AppInfo> apps) {
        // Walking backwards keeps remove(i) from shifting entries that have not been visited yet.
        for (int i = apps.size() - 1; i >= 0; i--) {
            AppInfo appInfo = apps.get(i);
            if (appInfo.launchIntent == null) {
                apps.remove(i);
            }
        }
    }

    public static void filterApps(List<AppInfo> apps, String query) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            AppInfo appInfo = apps.get(i);
            // Both sides are trimmed and lowercased. An empty or blank query keeps every app,
            // because every name contains "".
            if (!appInfo.appName.trim().toLowerCase().contains(query.toLowerCase().trim())) {
                apps.remove(i);
            }
        }
    }

    public static void removeSystemApps(List<AppInfo> apps) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            AppInfo appInfo = apps.get(i);
            if (appInfo.systemApp) {
                apps.remove(i);
            }
        }
    }

    /**
     * Returns null when the package is not installed or has no label.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            CharSequence c = pm.getApplicationInfo(packageName, 0).loadLabel(pm);
            return c != null ? c.toString() : null;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

}
