/*
 * Keeps an ordered list of pinned apps as StatusBarNotification objects built in-process. Each
 * carries the app's name, a resized icon, a colour picked by Palette and a PendingIntent that
 * launches the app; there may also be an entry that opens AppLauncherActivity. Preferences hold
 * only a Gson JSON list of package names, with the APP_LAUNCHER marker standing for the launcher
 * entry, and the constructor rebuilds the notifications from that list. pinApp, unpinApp and
 * movePinnedApp change memory and broadcast ACTION_UPDATE_NOTIFICATIONS, while savePinnedApps and
 * removeAll write preferences. The tag, PINNED_APP or APP_LAUNCHER, tells the two kinds apart when
 * saving.
 */
package com.rallazo.halo.provider;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.activities.AppLauncherActivity;
import com.rallazo.halo.helper.PreferenceHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinnedApps {

    public static final String PINNED_APP = "pinned_app";
    public static final String APP_LAUNCHER = "app_launcher";

    /**
     * The order in this list is the order that savePinnedApps writes.
     */
    private final List<StatusBarNotification> mPinnedApps = new ArrayList<>();
    private static PinnedApps sInstance;

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final Gson mGson;
    private final Type mGsonType;

    public static PinnedApps getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PinnedApps.class) {
                if (sInstance == null) {
                    sInstance = new PinnedApps(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private PinnedApps(Context context) {
        // note: context is app context
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mGson = new Gson();
        mGsonType = new TypeToken<List<String>>(){}.getType();
        createPinnedApps();
    }

    private void createPinnedApps() {
        mPinnedApps.clear();
        List<String> pinnedAppsList;
        try {
            // A parse failure is treated like having nothing stored, which leaves the list empty.
            pinnedAppsList = mGson.fromJson(PreferenceHelper.getPinnedApps(mContext), mGsonType);
        } catch (Exception e) {
            e.printStackTrace();
            pinnedAppsList = null;
        }
        // Gson's fromJson returns null for a null or empty string.
        if (pinnedAppsList == null) return;
        for (String packageName : pinnedAppsList) {
            StatusBarNotification notification = getNotification(packageName);
            // Packages that can no longer be built, such as uninstalled ones or ones without a
            // launch intent, are dropped without notice and disappear from preferences at the next
            // save.
            if (notification != null) {
                mPinnedApps.add(notification);
            }
        }
    }

    public void savePinnedApps() {
        List<String> packageNames = new ArrayList<>();
        for (StatusBarNotification notification : mPinnedApps) {
            // The launcher entry carries this app's own package name, so it is saved as the marker
            // instead. Saving the package name would reload it as an ordinary pinned entry for
            // this app.
            packageNames.add(notification.getTag().equals(APP_LAUNCHER)
                    ? APP_LAUNCHER
                    : notification.getPackageName());
        }
        PreferenceHelper.setPinnedApps(mContext, mGson.toJson(packageNames, mGsonType));
    }

    public void pinApp(String packageName) {
        StatusBarNotification notification = getNotification(packageName);
        if (notification == null) return;
        // New pins go to the front. Nothing checks for an existing entry, so pinning a package
        // twice lists it twice.
        mPinnedApps.add(0, notification);
        notifyHalo();
    }

    public void unpinApp(int position) {
        // Like movePinnedApp, this changes only memory; savePinnedApps must follow to keep the
        // change.
        mPinnedApps.remove(position);
        notifyHalo();
    }

    public void movePinnedApp(int from, int to) {
        Collections.swap(mPinnedApps, from, to);
        notifyHalo();
    }

    public void removeAll() {
        mPinnedApps.clear();
        // Saves at once, unlike unpinApp.
        savePinnedApps();
        notifyHalo();
    }


    public StatusBarNotification getPinnedApp(int position) {
        return mPinnedApps.get(position);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<StatusBarNotification> getPinnedApps() {
        return mPinnedApps;
    }

    public int getPinnedAppsCount() {
        return mPinnedApps.size();
    }

    private StatusBarNotification getNotification(String packageName) {
        if (packageName.equals(APP_LAUNCHER)) {
            return getAppLauncherNotification();
        }

        // The bitmap is null when the package is missing or its icon is not a BitmapDrawable.
        Bitmap bitmap = getApplicationIcon(packageName);
        int color;
        try {
            Palette palette = Palette.from(bitmap).generate();
            // Falls back to colorPrimary when no vibrant swatch is found or when palette
            // generation throws IllegalArgumentException.
            color = palette.getVibrantColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } catch (IllegalArgumentException e) {
            color = ContextCompat.getColor(mContext, R.color.colorPrimary);
        }

        try {
            String name = getApplicationName(packageName);
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            // Apps without a launch intent, including uninstalled ones, cannot be pinned.
            if (launchIntent == null) return null;
            PendingIntent launchPendingIntent = PendingIntent.getActivity(mContext, 0, launchIntent, 0);
            Notification notification =  new NotificationCompat.Builder(mContext)
                    .setContentText(mContext.getString(R.string.tap_to_launch))
                    .setContentTitle(name)
                    .setSmallIcon(R.drawable.halo_pinned_app)
                    .setColor(color)
                    .setContentIntent(launchPendingIntent)
                    .setOngoing(true)
                    .setTicker(name)
                    .build();

            // Set on the built notification's public largeIcon field; the value may be null.
            notification.largeIcon = bitmap;

            return getStatusBarNotification(notification, packageName, PINNED_APP);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    private StatusBarNotification getAppLauncherNotification() {
        try {
            Notification launcherNotification =  new NotificationCompat.Builder(mContext)
                    .setContentTitle(mContext.getString(R.string.app_launcher))
                    .setContentText(mContext.getString(R.string.tap_to_launch_app_launcher))
                    .setSmallIcon(R.drawable.halo_pinned_app)
                    .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    .setContentIntent(PendingIntent.getActivity(
                            mContext, 0, new Intent(mContext, AppLauncherActivity.class), 0))
                    .setOngoing(true)
                    .setTicker(mContext.getString(R.string.app_launcher))
                    .build();
            launcherNotification.largeIcon = getApplicationIcon(mContext.getPackageName());
            // Uses this app's own package and icon; only the APP_LAUNCHER tag marks the entry as
            // the launcher.
            return getStatusBarNotification(launcherNotification, mContext.getPackageName(), APP_LAUNCHER);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap getApplicationIcon(String packageName) {
        Bitmap bitmap;
        try {
            Bitmap appIcon = ((BitmapDrawable)
                    mPackageManager.getApplicationIcon(packageName)).getBitmap();
            // Draws the icon scaled into an app_icon_size square, centred on a transparent canvas
            // of the notification large-icon size. With sizes of 64 and 48 pixels, the inset is 8
            // and the target rectangle is (8, 8, 56, 56).
            int largeIconSize = mContext.getResources().getDimensionPixelSize(
                    android.R.dimen.notification_large_icon_width);
            int iconSize = mContext.getResources().getDimensionPixelSize(
                    android.R.dimen.app_icon_size);
            bitmap = Bitmap.createBitmap(largeIconSize, largeIconSize, appIcon.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            int inset = (largeIconSize - iconSize) / 2;
            canvas.drawBitmap(appIcon, null, new Rect(
                    inset, inset, iconSize + inset, iconSize + inset), null);
        } catch (PackageManager.NameNotFoundException | ClassCastException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private String getApplicationName(String packageName) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo =
                    mPackageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {}
        // Packages that are not found get the unknown string resource instead of a label.
        return (String) (applicationInfo != null ?
                mPackageManager.getApplicationLabel(applicationInfo) : mContext.getString(R.string.unknown));
    }

    private StatusBarNotification getStatusBarNotification(
            Notification n, String packageName, String tag) {
        // Fills the fields with fixed values: package and op package are both packageName, id, uid
        // and score are 0, the pid and user are this process's, and the post time is now.
        // savePinnedApps later reads the tag set here.
        return new StatusBarNotification(
                packageName, packageName, 0, tag,
                0, Process.myPid(), 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    private void notifyHalo() {
        mContext.sendBroadcast(new Intent(UniqueControlsService.ACTION_UPDATE_NOTIFICATIONS));
    }
}
