/*
 * Robolectric tests of the notification screens: the options fragment of
 * NotificationManagerActivity, and the NotificationBlacklistActivity list that edits the
 * NotificationBlacklist singleton. Apps are installed through AppTesting or the shadow package
 * manager. Where the hub's notification count must react to the blacklist, a UniqueControlsService
 * is created. Results are checked in preferences, in the action of the last broadcast and in the
 * blacklist itself.
 */
package com.rallazo.halo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;

import com.rallazo.halo.AppTesting;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.provider.NotificationBlacklist;
import com.rallazo.simpleadapter.SimpleAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Ui.reset();
    }

    /**
     * out is an optional one-element holder, so a caller that needs the activity (for example to
     * read the intent it started) gets it along with the fragment; passing null skips this.
     */
    private static PreferenceFragment openManager(NotificationManagerActivity[] out) {
        NotificationManagerActivity activity = Robolectric.buildActivity(NotificationManagerActivity.class).setup().get();
        Ui.idle();
        if (out != null) out[0] = activity;
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the action of the newest broadcast is returned; if nothing has been broadcast,
        // sent.get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void changedOptionsBroadcastTheirUpdates() {
        PreferenceFragment manager = openManager(null);
        // Toggling an option both stores it and broadcasts: the ongoing option sends
        // update_notifications, while the heads-up option sends update_halo_state.
        Ui.clickPreference(manager, "halo_show_on_going");
        assertFalse(PreferenceHelper.shouldShowOnGoingNotifications(mContext));
        assertEquals("update_notifications", lastBroadcast());

        Ui.clickPreference(manager, "halo_hide_heads_up");
        assertTrue(PreferenceHelper.shouldHideHeadsUpNotifications(mContext));
        assertEquals("update_halo_state", lastBroadcast());

        // Detaching and reattaching rebuilds the fragment's view; an unchanged count shows that
        // entries are neither lost nor duplicated when it is re-created.
        int shown = manager.getPreferenceScreen().getPreferenceCount();
        manager.getFragmentManager().beginTransaction().detach(manager).commitNow();
        manager.getFragmentManager().beginTransaction().attach(manager).commitNow();
        assertEquals(shown, manager.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void tappedAppIsBlacklistedAndTheHubDropsItsNotifications() {
        AppTesting.install("com.example.chat", "Chat", false);
        UniqueControlsService service = Robolectric.buildService(UniqueControlsService.class).create().get();
        Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                .build();
        shadowOf(service).addActiveNotification("com.example.chat", 1, notification);
        // updateNotifications(true) makes the hub re-read the active notifications, so the count
        // includes the one just added.
        service.getHub().updateNotifications(true);
        assertEquals(1, service.getHub().getNotificationCount());

        NotificationManagerActivity[] manager = new NotificationManagerActivity[1];
        Ui.clickPreference(openManager(manager), "notification_blacklist");
        Intent open = shadowOf(manager[0]).getNextStartedActivity();
        NotificationBlacklistActivity screen = Robolectric.buildActivity(NotificationBlacklistActivity.class, open).setup().get();
        Ui.clickRow(Ui.list(screen), "Chat", false);

        assertTrue(NotificationBlacklist.getInstance(mContext).isBlacklist("com.example.chat"));
        assertTrue(((CheckBox) Ui.list(screen).getChildAt(0).findViewById(R.id.is_enabled)).isChecked());
        // The count drops to 0 with no explicit update, so blacklisting reaches the running
        // service's hub.
        assertEquals(0, service.getHub().getNotificationCount());

        // tapped again while its row is on its way out: nothing happens
        View row = Ui.list(screen).getChildAt(0);
        ((SimpleAdapter<?, ?>) Ui.list(screen).getAdapter()).remove(0);
        // The removed row no longer has an adapter position; the package must stay blacklisted
        // rather than be toggled back.
        row.performClick();
        assertTrue(NotificationBlacklist.getInstance(mContext).isBlacklist("com.example.chat"));
    }

    @Test
    public void systemAppsShowOnlyOnRequestAndToggleAllTicksThenClearsAll() {
        AppTesting.install("com.example.chat", "Chat", false);
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        SpannableString styled = new SpannableString("System");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        system.applicationInfo.nonLocalizedLabel = styled;
        // FLAG_SYSTEM keeps this app out of the list until the show-system-apps menu item is
        // chosen, which adds exactly one row.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(mContext.getPackageManager()).installPackage(system);

        NotificationBlacklistActivity screen = Robolectric.buildActivity(NotificationBlacklistActivity.class).setup().get();
        Ui.idle();
        int shown = Ui.list(screen).getAdapter().getItemCount();
        shadowOf(screen).clickMenuItem(R.id.action_show_system_apps);
        assertTrue(PreferenceHelper.shouldShowSystemApps(mContext));
        assertEquals(shown + 1, Ui.list(screen).getAdapter().getItemCount());

        NotificationBlacklist blacklist = NotificationBlacklist.getInstance(mContext);
        // With Chat already blacklisted, the first toggle-all ticks every app instead of inverting
        // each one, and the second one clears them all.
        blacklist.togglePackage("com.example.chat");
        shadowOf(screen).clickMenuItem(R.id.action_toggle_all);
        assertTrue(blacklist.isBlacklist("com.example.chat") && blacklist.isBlacklist("com.example.system"));
        shadowOf(screen).clickMenuItem(R.id.action_toggle_all);
        assertFalse(blacklist.isBlacklist("com.example.chat") || blacklist.isBlacklist("com.example.system"));

        // Matching uses whole package names: example.c is not blacklisted, and toggling example
        // twice leaves the com.example.chat entry untouched.
        blacklist.togglePackage("com.example.chat");
        assertFalse(blacklist.isBlacklist("example.c"));
        blacklist.togglePackage("example");
        blacklist.togglePackage("example");
        assertTrue(blacklist.isBlacklist("com.example.chat"));
    }
}
