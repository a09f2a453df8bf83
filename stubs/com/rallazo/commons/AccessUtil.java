// Stand-in for the maker's own library com.rallazo.commons (not served): the app's access checks.
package com.rallazo.commons;

import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

public final class AccessUtil {

    private AccessUtil() {}

    /** True while this app is an enabled notification listener. */
    public static boolean hasNotificationAccess() {
        return NotificationManagerCompat.getEnabledListenerPackages(Commons.getContext())
                .contains(Commons.getContext().getPackageName());
    }

    /** True while this app may draw over other apps. */
    public static boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(Commons.getContext());
    }
}
