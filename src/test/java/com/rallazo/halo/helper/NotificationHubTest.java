/*
 * Tests NotificationHub, taken from a real UniqueControlsService, mostly through
 * isValidNotification and shouldHaloPing. The pref helper writes a setting and then calls
 * updateSettings so the hub uses the new value. The tests cover which notifications pass under the
 * ongoing, priority, blacklist, group and messages-only settings, and which ones ping under each
 * interruption filter. Notifications are built as StatusBarNotifications and are not posted,
 * except where the active list or the hub's own state matters.
 */
package com.rallazo.halo.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.rallazo.halo.AppTesting;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.provider.NotificationBlacklist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHubTest {
    private Application mApp;
    private UniqueControlsService mService;
    private NotificationHub mHub;

    @Before
    public void setUp() {
        AppTesting.resetStatics();
        mApp = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(UniqueControlsService.class).create().get();
        mHub = mService.getHub();
    }

    private Notification.Builder n() {
        // Every notification gets a small icon and a content intent; removing the intent is enough
        // to make one invalid.
        return new Notification.Builder(mApp).setSmallIcon(R.drawable.ic_message)
                .setContentIntent(PendingIntent.getActivity(mApp, 0, new Intent(), 0));
    }

    private static Notification.Builder replyable(Notification.Builder b) {
        // The action has no icon and no intent; only its RemoteInput makes the notification
        // replyable.
        return b.addAction(new Notification.Action.Builder((Icon) null, "Reply", null)
                .addRemoteInput(new RemoteInput.Builder("answer").build()).build());
    }

    private StatusBarNotification sbn(String pkg, int id, Notification.Builder b) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), Process.myPid(), 0, b.build(),
                Process.myUserHandle(), 0);
    }

    private void pref(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceHelper.getPreferences(mApp).edit().putBoolean(key, (Boolean) value).apply();
        } else {
            PreferenceHelper.getPreferences(mApp).edit().putString(key, (String) value).apply();
        }
        // updateSettings is called after each write so the hub works with the new value.
        mHub.updateSettings();
    }

    @Test
    public void dropsMissingIntentOngoingBlacklistedAndOutOfPriority() {
        StatusBarNotification ongoing = sbn("a", 1, n().setOngoing(true));
        StatusBarNotification low = sbn("a", 2, n().setPriority(Notification.PRIORITY_LOW));
        StatusBarNotification high = sbn("a", 3, n().setPriority(Notification.PRIORITY_HIGH));
        StatusBarNotification blocked = sbn("com.example.blocked", 4, n());
        assertFalse(mHub.isValidNotification(sbn("a", 5, n().setContentIntent(null))));
        // With default settings, ongoing, low-priority and blacklist-candidate notifications all
        // pass.
        assertTrue(mHub.isValidNotification(ongoing) && mHub.isValidNotification(low) && mHub.isValidNotification(blocked));

        pref(PreferenceHelper.HALO_SHOW_ON_GOING_NOTIFICATIONS, false);
        assertFalse(mHub.isValidNotification(ongoing));

        // A range of 0 to 0 admits only PRIORITY_DEFAULT (0), so LOW (-1) and HIGH (1) fail while
        // the default-priority one still passes.
        pref(PreferenceHelper.HALO_NOTIFICATION_PRIORITY_MIN, "0");
        pref(PreferenceHelper.HALO_NOTIFICATION_PRIORITY_MAX, "0");
        assertFalse(mHub.isValidNotification(low));
        assertFalse(mHub.isValidNotification(high));
        assertTrue(mHub.isValidNotification(blocked));

        NotificationBlacklist.getInstance(mService).togglePackage("com.example.blocked");
        // The result is captured and the package is toggled back before the assert, so a failure
        // cannot leave the package blacklisted.
        boolean valid = mHub.isValidNotification(blocked);
        NotificationBlacklist.getInstance(mService).togglePackage("com.example.blocked");
        assertFalse(valid);
    }

    @Test
    public void groupStrategyKeepsSummariesMembersOrBothOnlyWhenAPackageHasSeveral() {
        StatusBarNotification summary = sbn("g", 1, n().setGroup("g").setGroupSummary(true));
        StatusBarNotification member = sbn("g", 2, n().setGroup("g"));
        // Only the member is active, so it is the package's single notification and passes.
        shadowOf(mService).addActiveNotification(member);
        assertTrue(mHub.isValidNotification(member));

        shadowOf(mService).addActiveNotification(summary);
        assertTrue(mHub.isValidNotification(summary));
        // Once the summary is also active, the default strategy keeps the summary and drops the
        // member; "2" reverses that and "0" keeps both.
        assertFalse(mHub.isValidNotification(member));
        pref(PreferenceHelper.HALO_GROUPED_NOTIFICATIONS_STRATEGY, "2");
        assertFalse(mHub.isValidNotification(summary));
        assertTrue(mHub.isValidNotification(member));
        pref(PreferenceHelper.HALO_GROUPED_NOTIFICATIONS_STRATEGY, "0");
        assertTrue(mHub.isValidNotification(summary) && mHub.isValidNotification(member));
    }

    @Test
    public void messagesOnlyKeepsReplyableAndOnceReplyableNotifications() {
        pref(PreferenceHelper.HALO_SHOW_ONLY_MESSAGES, true);
        // With messages only turned on, a notification without a RemoteInput action fails.
        assertFalse(mHub.isValidNotification(sbn("a", 1, n())));
        StatusBarNotification chat = sbn("a", 2, replyable(n()));
        assertTrue(mHub.isValidNotification(chat));

        shadowOf(mService).addActiveNotification(chat);
        // Posting the replyable notification to the hub makes it remember the package and id, so a
        // later non-replyable version with the same package and id still passes.
        mHub.onNotificationPosted(chat);
        assertEquals(1, mHub.getNotificationCount());
        assertTrue(mHub.isValidNotification(sbn("a", 2, n())));
    }

    @Test
    public void interruptionFilterDecidesWhichNotificationsPing() {
        StatusBarNotification plain = sbn("a", 1, n());
        StatusBarNotification high = sbn("a", 2, n().setPriority(Notification.PRIORITY_HIGH));
        StatusBarNotification alarm = sbn("a", 3, n().setCategory(Notification.CATEGORY_ALARM));
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // A new hub is built after the filter is set to NONE, so it starts with that filter
        // without needing a broadcast.
        assertFalse(new NotificationHub(mService).shouldHaloPing(plain));

        filter(manager, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // PRIORITY lets the high-priority notification ping but not the plain one; ALARMS lets
        // only the alarm-category one ping.
        assertTrue(mHub.shouldHaloPing(high));
        assertFalse(mHub.shouldHaloPing(plain));
        filter(manager, NotificationManager.INTERRUPTION_FILTER_ALARMS);
        assertTrue(mHub.shouldHaloPing(alarm));
        assertFalse(mHub.shouldHaloPing(high));
        filter(manager, NotificationManager.INTERRUPTION_FILTER_NONE);
        assertFalse(mHub.shouldHaloPing(alarm));
        filter(manager, NotificationManager.INTERRUPTION_FILTER_ALL);
        assertTrue(mHub.shouldHaloPing(plain));
    }

    /**
     * The change is broadcast and the main looper is idled, so the hub's receiver has run before
     * the next check.
     */
    private void filter(NotificationManager manager, int filter) {
        manager.setInterruptionFilter(filter);
        mApp.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
