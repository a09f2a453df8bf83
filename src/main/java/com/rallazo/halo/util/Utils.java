/*
 * Static helpers: tests on flag bits, the check for the halo's two permissions, recognising this
 * app's pinned notifications by tag, the overlay window type for each API level, a notification
 * identity hash, display rotation and drawable lookup by name.
 */
package com.rallazo.halo.util;

import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import com.rallazo.commons.AccessUtil;
import com.rallazo.halo.Constants;
import com.rallazo.halo.provider.PinnedApps;

import java.util.Objects;

public class Utils {

    public static boolean hasFloatingFlag(int flags) {
        return isFlag(flags, Constants.FLAG_FLOATING_WINDOW);
    }

    public static boolean isFlag(int flags, int flag) {
        // All bits of flag must be set: flags 0b0110 with flag 0b0010 gives true, with flag 0b1010
        // false. A zero flag always gives true.
        return (flags & flag) == flag;
    }

    public static boolean hasHaloPermissions() {
        return AccessUtil.hasNotificationAccess() && AccessUtil.hasOverlayPermission();
    }

    public static boolean isPinnedApp(StatusBarNotification sbn) {
        // Only the tag is checked; a constant on the left makes a null tag give false.
        return PinnedApps.PINNED_APP.equals(sbn.getTag()) || PinnedApps.APP_LAUNCHER.equals(sbn.getTag());
    }

    public static int getOverlayFlag() {
        // API 26 and later use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Equal for the posts of one notification (package, id and tag), 0 for none.
     */
    public static int getHash(StatusBarNotification sbn) {
        if (sbn == null) return 0;
        // Post time and content are left out, so each update of one notification hashes the same.
        // Different notifications can still collide in 32 bits.
        return Objects.hash(sbn.getPackageName(), sbn.getId(), sbn.getTag());
    }

    public static int getRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
    }

    /**
     * The id of the drawable with this name, -1 when there is none.
     */
    public static int getResourceIdFromName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier gives 0 for an unknown name, which becomes -1.
        return id == 0 ? -1 : id;
    }
}
