/*
 * Keeps a filtered, ordered list of status-bar notifications for the halo, rebuilt from the
 * service on each post, removal or dismiss-all. The constructor loads the user's settings,
 * registers a receiver for interruption-filter changes, reads the current filter and builds the
 * first list, in that order. isValidNotification decides which notifications enter the list, using
 * the cached settings and the reply IDs gathered during updates. shouldHaloPing uses the cached
 * filter, and cleanUp must be called to unregister the receiver.
 */
package com.rallazo.halo.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.rallazo.commons.NotificationUtil;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.provider.NotificationBlacklist;
import com.rallazo.halo.provider.PinnedApps;
import com.rallazo.halo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages notifications
 */
public class NotificationHub {

    /**
     * Values compared with mGroupStrategy: 0 keeps summaries and members, 1 drops group members
     * and 2 drops group summaries.
     */
    private static final int GROUPED_NOTIFICATIONS_STRATEGY_BOTH = 0;
    static final int GROUPED_NOTIFICATIONS_STRATEGY_SUMMARY = 1;
    private static final int GROUPED_NOTIFICATIONS_STRATEGY_GROUP_MEMBERS = 2;

    /**
     * Cleared and refilled in place by updateNotifications; getNotifications hands out this same
     * list, so callers see later rebuilds.
     */
    private final List<StatusBarNotification> mNotifications = new ArrayList<>();
    /**
     * Hashes of replyable notifications, recorded only when collectReplies is true; this class
     * adds entries but never removes them.
     */
    private final List<Integer> mReplyIds = new ArrayList<>();
    private final UniqueControlsService mService;
    private final PinnedApps mPinnedApps;
    /**
     * Read when the hub is created, then again on each filter-change broadcast.
     */
    private int mInterruptionFilter;
    /**
     * Stops registerReceivers from registering the same receiver twice.
     */
    private boolean mReceiverRegistered;
    private boolean mShowOnlyMessages;
    private boolean mShowOnGoing;
    private int mMinPriority;
    private int mMaxPriority;
    private int mGroupStrategy;
    private final BroadcastReceiver mInterruptionFilterReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setInterruptionFilter();
                }
            };

    /**
     * Settings are loaded before the first updateNotifications because isValidNotification reads
     * them. The receiver is registered before the filter is read, so a change right after the read
     * is still picked up.
     */
    public NotificationHub(UniqueControlsService service) {
        mService = service;
        mPinnedApps = PinnedApps.getInstance(mService);
        updateSettings();
        registerReceivers();
        setInterruptionFilter();
        updateNotifications(true);
    }

    public void cleanUp() {
        unregisterReceivers();
    }

    private void registerReceivers() {
        if (mReceiverRegistered) {
            return;
        }
        mService.registerReceiver(
                mInterruptionFilterReceiver,
                new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        mReceiverRegistered = true;
    }

    /**
     * The flag is reset even when unregistering threw because nothing was registered.
     */
    private void unregisterReceivers() {
        try {
            mService.unregisterReceiver(mInterruptionFilterReceiver);
        } catch (IllegalArgumentException ignored) {
            // not yet registered
        }
        mReceiverRegistered = false;
    }

    public List<StatusBarNotification> getNotifications() {
        return mNotifications;
    }

    /**
     * Out-of-range indexes give null instead of throwing; with three entries, index 3 or -1
     * returns null.
     */
    public StatusBarNotification getNotification(int index) {
        if (mNotifications.isEmpty()) return null;
        if (index < 0 || index > mNotifications.size() - 1) return null;
        return mNotifications.get(index);
    }

    public void onNotificationPosted(StatusBarNotification notification) {
        updateNotifications(true);
    }

    public void onNotificationRemoved(StatusBarNotification notification) {
        updateNotifications(false);
    }

    /**
     * Clears first, so an early return below leaves an empty list rather than stale entries. Posts
     * pass true and removals pass false, so reply IDs are gathered only when something arrives.
     */
    public void updateNotifications(boolean collectReplies) {
        mNotifications.clear();
        if (mService == null) return;
        StatusBarNotification[] notifications = mService.getAllNotifications();
        if (notifications == null) return;
        for (StatusBarNotification notification : notifications) {
            if (isValidNotification(notification)) {
                mNotifications.add(notification);
                if (collectReplies) {
                    int id = Utils.getHash(notification);
                    if (mShowOnlyMessages && NotificationUtil.canReply(notification)
                            && !mReplyIds.contains(id)) {
                        mReplyIds.add(id);
                    }
                }
            }
        }
        // Pinned apps skip isValidNotification. Reversing then puts them first, in reverse order;
        // for example, notifications [A,B] with pinned [P1,P2] become [P2,P1,B,A].
        mNotifications.addAll(mPinnedApps.getPinnedApps());
        Collections.reverse(mNotifications);
    }

    public int getNotificationCount() {
        return mNotifications.size();
    }

    /**
     * Pinned entries are counted by their own isOngoing value too, so this and getPersistentCount
     * always add up to getNotificationCount.
     */
    public int getNonPersistentCount() {
        int count = 0;
        for (int i = 0; i < mNotifications.size(); i++) {
            if (!mNotifications.get(i).isOngoing()) {
                count++;
            }
        }
        return count;
    }

    public int getPersistentCount() {
        int count = 0;
        for (int i = 0; i < mNotifications.size(); i++) {
            if (mNotifications.get(i).isOngoing()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a list of a package's notifications
     *
     * @param packageName The package's name
     */
    private List<StatusBarNotification> getPackageNotifications(String packageName) {
        // Scans the service's full set on each call, and isValidNotification calls it for every
        // grouped notification.
        if (mService == null) return Collections.emptyList();
        List<StatusBarNotification> notifs = new ArrayList<>();
        StatusBarNotification[] sbns = mService.getAllNotifications();
        if (sbns == null) return notifs;
        for (StatusBarNotification notification : sbns) {
            if (notification == null) continue;
            if (notification.getPackageName() == null) continue;
            if (notification.getNotification() == null) continue;
            if (!notification.getPackageName().equals(packageName)) continue;
            notifs.add(notification);
        }
        return notifs;
    }

    /**
     * Priority mode pings only at PRIORITY_HIGH or above (MAX passes, DEFAULT does not). Alarms
     * mode pings only for CATEGORY_ALARM, none never pings, and any other filter value always
     * pings.
     */
    public boolean shouldHaloPing(StatusBarNotification notification) {
        switch (mInterruptionFilter) {
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                return notification.getNotification().priority >= Notification.PRIORITY_HIGH;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                String category = NotificationCompat.getCategory(notification.getNotification());
                return category != null && category.equals(Notification.CATEGORY_ALARM);
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return false;
            default:
                return true;
        }
    }

    public void dismissNotification(StatusBarNotification notification) {
        if (mService == null) return;
        mService.dismissNotification(notification);
    }

    /**
     * The list is emptied even when there is no service; otherwise it is rebuilt after the
     * dismiss-all request, without gathering replies.
     */
    public void dismissAllNotifications() {
        mNotifications.clear();
        if (mService == null) return;
        mService.dismissAllNotifications();
        updateNotifications(false);
    }

    public boolean isValidNotification(StatusBarNotification notif) {
        if (notif == null) return false;

        // Check if we have a package name
        if (notif.getPackageName() == null) return false;

        Notification n = notif.getNotification();
        if (n == null) return false;

        // With no pending intent it can never be valid
        if (n.contentIntent == null) return false;

        // Remove ongoing notifications if this is enabled
        if (notif.isOngoing() && !mShowOnGoing) return false;

        // The blacklist is looked up again for every notification checked.
        if (NotificationBlacklist.getInstance(mService).isBlacklist(notif.getPackageName())) {
            return false;
        }

        // Check for valid grouped notification if we need to
        if (NotificationCompat.getGroup(n) != null
                && getPackageNotifications(notif.getPackageName()).size() > 1) {
            // Reached only when the package has more than one notification, so a lone grouped
            // notification is kept under every strategy.
            if (mGroupStrategy != GROUPED_NOTIFICATIONS_STRATEGY_BOTH) {
                boolean isSummary = NotificationCompat.isGroupSummary(n);
                // Check if group summaries acceptable
                if (isSummary
                        && mGroupStrategy
                        == GROUPED_NOTIFICATIONS_STRATEGY_GROUP_MEMBERS) {
                    return false;
                }
                // Check if group members acceptable
                else if (!isSummary
                        && mGroupStrategy
                        == GROUPED_NOTIFICATIONS_STRATEGY_SUMMARY) {
                    return false;
                }
            }
        }

        // Check for priority
        if (notif.getNotification().priority < mMinPriority
                || notif.getNotification().priority > mMaxPriority) return false;

        // In messages-only mode a notification passes if it can reply now or if its hash was
        // recorded earlier as replyable. With the mode off, this line always returns true.
        return !(mShowOnlyMessages
                && !NotificationUtil.canReply(notif)
                && !mReplyIds.contains(Utils.getHash(notif)));
    }

    /**
     * Loads the users halo notification appearance settings
     */
    public void updateSettings() {
        // Only refreshes the cached fields. The list follows new settings only after the next
        // updateNotifications call.
        setShowOnGoingNotifications();
        setNotificationPriorities();
        setGroupedNotificationsStrategy();
        setShowOnlyMessages();
    }

    /**
     * Load the user preference for showing on going notifications
     */
    private void setShowOnGoingNotifications() {
        // Without a service these setters leave the field at its previous value, which is false or
        // 0 on first construction.
        if (mService == null) return;
        mShowOnGoing = PreferenceHelper.shouldShowOnGoingNotifications(mService);
    }

    /**
     * Load the user preference for showing messages only
     */
    private void setShowOnlyMessages() {
        if (mService == null) return;
        mShowOnlyMessages = PreferenceHelper.showOnlyMessagesInHalo(mService);
    }

    /**
     * Loads the user preferences for the minimum and maximum notification priority
     */
    private void setNotificationPriorities() {
        if (mService == null) return;
        mMinPriority = PreferenceHelper.getHaloMinNotificationPriority(mService);
        mMaxPriority = PreferenceHelper.getHaloMaxNotificationPriority(mService);
    }

    /**
     * Load the grouped notifications strategy the user wishes to use
     */
    private void setGroupedNotificationsStrategy() {
        if (mService == null) return;
        mGroupStrategy = PreferenceHelper.getHaloGroupedNotificationStrategy(mService);
    }

    /**
     * Load the interruption filter set in the current zen mode settings
     */
    private void setInterruptionFilter() {
        if (mService == null) return;
        NotificationManager notificationManager =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cached for shouldHaloPing; the broadcast receiver rereads it whenever the filter
        // changes.
        mInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
    }
}
