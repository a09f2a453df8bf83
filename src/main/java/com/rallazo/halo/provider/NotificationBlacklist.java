/*
 * Single shared blacklist for notification packages, kept under its own preference key. After each
 * toggle has been saved by the base class, it broadcasts ACTION_UPDATE_NOTIFICATIONS.
 */
package com.rallazo.halo.provider;

import android.content.Context;
import android.content.Intent;

import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.model.AppInfo;

import java.util.List;

public class NotificationBlacklist extends BaseBlacklist {

    private static NotificationBlacklist sInstance;

    /**
     * The first caller's context creates the instance; contexts passed on later calls are ignored.
     */
    public static NotificationBlacklist getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationBlacklist(context);
        }
        return sInstance;
    }

    private NotificationBlacklist(Context context) {
        super(context);
    }

    @Override
    public void togglePackage(String packageName) {
        super.togglePackage(packageName);
        notifyHalo();
    }

    @Override
    public void toggleAll(List<AppInfo> appInfos, boolean addAll) {
        super.toggleAll(appInfos, addAll);
        notifyHalo();
    }

    /**
     * Sent from the application context held by the base class.
     */
    private void notifyHalo() {
        getContext().sendBroadcast(new Intent(UniqueControlsService.ACTION_UPDATE_NOTIFICATIONS));
    }

    @Override
    protected String getPrefKey() {
        return "notification_blacklist";
    }
}
