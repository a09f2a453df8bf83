/*
 * Keeps two overlays, the halo bubble and the pie trigger, in the window manager while the
 * notification listener runs, and relays notification events to a NotificationHub and the halo.
 * The hub filters posted and removed notifications, which are then queued and announced by a
 * private broadcast; HaloReceiver polls one queued entry per broadcast and forwards it. Whether
 * each overlay is shown lives in preferences. Most commands only write the preference, and
 * onSharedPreferenceChanged rebuilds the matching overlay.
 */
package com.rallazo.halo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import com.rallazo.halo.halo.Halo;
import com.rallazo.halo.helper.NotificationHub;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.RootCommandAsyncTask;
import com.rallazo.halo.pie.PieTrigger;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

public class UniqueControlsService extends NotificationListenerService
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String ACTION_LISTENER_CONNECTED = "listener_connected";
    private static final String ACTION_NOTIFICATION_POSTED = "notification_posted";
    private static final String ACTION_NOTIFICATION_REMOVED = "notification_removed";

    public static final String ACTION_UPDATE_NOTIFICATIONS = "update_notifications";
    public static final String ACTION_TOGGLE_HALO_STATE = "toggle_halo_state";
    public static final String ACTION_UPDATE_HALO_STATE = "update_halo_state";
    public static final String ACTION_TOGGLE_PIE_STATE = "toggle_pie_state";
    public static final String ACTION_UPDATE_PIE_STATE = "update_pie_state";
    public static final String ACTION_UPDATE_PIE_ITEMS = "update_pie_items";

    /**
     * Static handle to the running service, set in onCreate and cleared in onDestroy, so holders
     * must expect null.
     */
    public static UniqueControlsService INSTANCE;

    private Halo mHalo;
    private PieTrigger mPie;
    private NotificationHub mHub;

    private WindowManager mWindowManager;

    private HaloReceiver mHaloReceiver;
    private PieReceiver mPieReceiver;

    private boolean mHaloActive;
    private boolean mPieActive;

    // One entry per broadcast sent, taken in order when it arrives.
    private final Queue<StatusBarNotification> mPostedNotifications = new ConcurrentLinkedQueue<>();
    private final Queue<StatusBarNotification> mRemovedNotifications = new ConcurrentLinkedQueue<>();

    /**
     * These flags stop double registration; the unregister methods reset them even when
     * unregisterReceiver threw.
     */
    private boolean mHaloReceiverRegistered;
    private boolean mPieReceiverRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        mHub = new NotificationHub(this);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        PreferenceHelper.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
        mHaloReceiver = new HaloReceiver(this);
        registerHaloReceiver();
        mPieReceiver = new PieReceiver(this);
        registerPieReceiver();

        updateHaloState();
        updatePieState();

        Timber.d("halo service created");
    }

    /**
     * When enabled, an existing bubble is removed first because attachHalo returns early while
     * mHalo is set, so a fresh view is created each time.
     */
    private void updateHaloState() {
        mHaloActive = PreferenceHelper.isHaloEnabled(this);
        if (mHaloActive) {
            if (mHalo != null) detachHalo();
            attachHalo(true);
        } else {
            detachHalo();
        }
    }

    /**
     * If addView throws, detachHalo clears the partial state and the heads-up command below is
     * skipped. Both calls in this class pass true, so skipFirstStart is not reached from here.
     */
    private void attachHalo(boolean firstStart) {
        if (mHalo != null) return;
        mHalo = new Halo(this);
        if (!firstStart) mHalo.skipFirstStart();
        try {
            mWindowManager.addView(mHalo, mHalo.getWMParams());
        } catch (Exception e) {
            detachHalo();
            return;
        }

        // A root shell command turns off system heads-up notifications while the bubble is
        // attached; detachHalo writes 1 back.
        if (PreferenceHelper.shouldHideHeadsUpNotifications(this)) {
            new RootCommandAsyncTask(this, "settings put global heads_up_notifications_enabled 0")
                    .execute();
        }
    }

    /**
     * Also runs with no bubble attached: the view part is skipped, but the heads-up setting is
     * still written back to 1 whenever hiding is on. A removeView IllegalArgumentException for an
     * unattached view is only printed, and mHalo is cleared either way.
     */
    private void detachHalo() {
        if (mHalo != null) {
            mHalo.cleanUp();
            try {
                mWindowManager.removeView(mHalo);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mHalo = null;
        }
        if (PreferenceHelper.shouldHideHeadsUpNotifications(this)) {
            new RootCommandAsyncTask(this, "settings put global heads_up_notifications_enabled 1")
                    .execute();
        }
    }

    /**
     * Unlike updateHaloState, this ignores the preference and recreates the bubble
     * unconditionally.
     */
    public void restartHalo() {
        detachHalo();
        attachHalo(true);
    }

    /**
     * Covers the internal notification relay, the halo actions, and the public halo broadcasts.
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private void registerHaloReceiver() {
        if (mHaloReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LISTENER_CONNECTED);
        filter.addAction(ACTION_NOTIFICATION_POSTED);
        filter.addAction(ACTION_NOTIFICATION_REMOVED);
        filter.addAction(ACTION_TOGGLE_HALO_STATE);
        filter.addAction(ACTION_UPDATE_NOTIFICATIONS);
        filter.addAction(ACTION_UPDATE_HALO_STATE);

        filter.addAction(Constants.BROADCASTS.TURN_HALO_ON);
        filter.addAction(Constants.BROADCASTS.TURN_HALO_OFF);
        filter.addAction(Constants.BROADCASTS.TOGGLE_HALO);

        registerReceiver(mHaloReceiver, filter);
        mHaloReceiverRegistered = true;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Ignoring it lets onDestroy call this unconditionally.
     */
    private void unregisterHaloReceiver() {
        try {
            unregisterReceiver(mHaloReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        mHaloReceiverRegistered = false;
    }

    private void registerPieReceiver() {
        if (mPieReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();

        filter.addAction(Constants.BROADCASTS.TURN_PIE_ON);
        filter.addAction(Constants.BROADCASTS.TURN_PIE_OFF);
        filter.addAction(Constants.BROADCASTS.TOGGLE_PIE);

        filter.addAction(ACTION_UPDATE_PIE_STATE);
        filter.addAction(ACTION_TOGGLE_PIE_STATE);
        filter.addAction(ACTION_UPDATE_PIE_ITEMS);

        registerReceiver(mPieReceiver, filter);
        mPieReceiverRegistered = true;
    }

    private void unregisterPieReceiver() {
        try {
            unregisterReceiver(mPieReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        mPieReceiverRegistered = false;
    }

    /**
     * Same rebuild pattern as updateHaloState, with reorient false; reorientPie and
     * ACTION_UPDATE_PIE_ITEMS pass true instead.
     */
    private void updatePieState() {
        mPieActive = PreferenceHelper.isPieEnabled(this);
        if (mPieActive) {
            if (mPie != null) detachPie();
            attachPie(false);
        } else {
            detachPie();
        }
    }

    /**
     * On an addView failure, detachPie clears mPie so that a later attach can try again.
     */
    private void attachPie(boolean reorient) {
        if (mPie != null) return;
        mPie = new PieTrigger(this, reorient);
        try {
            mWindowManager.addView(mPie, mPie.getWMParams());
        } catch (Exception e) {
            detachPie();
        }
    }

    /**
     * detach runs on the trigger before its view is removed. A removeView failure for an
     * unattached view is ignored.
     */
    private void detachPie() {
        if (mPie == null) return;
        mPie.detach();
        try {
            mWindowManager.removeView(mPie);
        } catch (IllegalArgumentException ignored) {
        }
        mPie = null;
    }

    /**
     * Does nothing if the pie preference was off at the last updatePieState.
     */
    public void reorientPie() {
        if (!mPieActive) return;
        detachPie();
        attachPie(true);
    }

    public NotificationHub getHub() {
        return mHub;
    }

    /**
     * Only the two state keys are handled here. This is how preference writes from the receivers'
     * turn and toggle cases reach the overlays.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(PreferenceHelper.HALO_STATE)) {
            updateHaloState();
        } else if (key.equals(PreferenceHelper.PIE_STATE)) {
            updatePieState();
        }
    }

    /**
     * INSTANCE is cleared before teardown. The overlays are removed before the receivers and the
     * preference listener are unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
        mHub.cleanUp();
        detachHalo();
        detachPie();
        unregisterHaloReceiver();
        unregisterPieReceiver();
        PreferenceHelper.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        Timber.d("halo service destroyed");
    }

    @Override
    public void onListenerConnected() {
        sendBroadcast(new Intent(ACTION_LISTENER_CONNECTED));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!mHub.isValidNotification(sbn)) return;
        // The entry is queued before the broadcast is sent, so the receiver's poll for that
        // broadcast finds it. The concurrent queue lets the callback and the receiver run on
        // different threads.
        mPostedNotifications.add(sbn);
        sendBroadcast(new Intent(ACTION_NOTIFICATION_POSTED));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (!mHub.isValidNotification(sbn)) return;
        mRemovedNotifications.add(sbn);
        sendBroadcast(new Intent(ACTION_NOTIFICATION_REMOVED));
    }

    /**
     * Any exception from the cancel call is swallowed, so a failed dismiss does nothing visible.
     */
    public void dismissNotification(StatusBarNotification notification) {
        try {
            cancelNotification(notification.getKey());
        } catch (Exception ignored) {
        }
    }

    public void dismissAllNotifications() {
        try {
            cancelAllNotifications();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null instead of throwing when the active list cannot be read, so callers must check
     * for null.
     */
    public StatusBarNotification[] getAllNotifications() {
        try {
            return getActiveNotifications();
        } catch (Exception e) {
            return null;
        }
    }

    private static final class HaloReceiver extends BroadcastReceiver {

        /**
         * The weak reference does not keep the service alive while the receiver stays registered;
         * onReceive returns early once the service is gone.
         */
        private final WeakReference<UniqueControlsService> mHaloServiceWeakReference;

        private HaloReceiver(UniqueControlsService service) {
            mHaloServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UniqueControlsService service = mHaloServiceWeakReference.get();
            if (service == null) return;

            switch (intent.getAction()) {
                case ACTION_LISTENER_CONNECTED:
                    // Full reload once the listener connects, then the bubble shows the latest
                    // notification.
                    service.mHub.updateNotifications(true);
                    if (service.mHalo != null) {
                        service.mHalo.loadLastNotification();
                    }
                    break;
                case ACTION_UPDATE_NOTIFICATIONS:
                    // Settings are reloaded before the notification list is rebuilt.
                    service.mHub.updateSettings();
                    service.mHub.updateNotifications(true);
                    if (service.mHalo != null) {
                        service.mHalo.loadLastNotification();
                    }
                    break;
                case ACTION_NOTIFICATION_POSTED:
                    // Takes the oldest queued entry for this broadcast. poll yields null on an
                    // empty queue; that null still reaches the hub, but the halo is called only
                    // with a real notification.
                    StatusBarNotification posted = service.mPostedNotifications.poll();
                    service.mHub.onNotificationPosted(posted);
                    if (service.mHalo != null && posted != null) {
                        service.mHalo.onNotificationPosted(posted);
                    }
                    break;
                case ACTION_NOTIFICATION_REMOVED:
                    StatusBarNotification removed = service.mRemovedNotifications.poll();
                    service.mHub.onNotificationRemoved(removed);
                    if (service.mHalo != null && removed != null) {
                        service.mHalo.onNotificationRemoved(removed);
                    }
                    break;

                // These cases only write the preference. The bubble then changes through
                // onSharedPreferenceChanged, which reacts to the HALO_STATE key.
                case Constants.BROADCASTS.TURN_HALO_ON:
                    PreferenceHelper.setHaloEnabled(context, true);
                    break;
                case Constants.BROADCASTS.TURN_HALO_OFF:
                    PreferenceHelper.setHaloEnabled(context, false);
                    break;
                case Constants.BROADCASTS.TOGGLE_HALO:
                case ACTION_TOGGLE_HALO_STATE:
                    // Reads the stored flag and writes its inverse; nothing is attached here
                    // directly.
                    PreferenceHelper.setHaloEnabled(service, !PreferenceHelper.isHaloEnabled(service));
                    break;

                case ACTION_UPDATE_HALO_STATE:
                    service.updateHaloState();
                    break;
            }
        }
    }

    private static final class PieReceiver extends BroadcastReceiver {

        private final WeakReference<UniqueControlsService> mPieServiceWeakReference;

        private PieReceiver(UniqueControlsService service) {
            mPieServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UniqueControlsService service = mPieServiceWeakReference.get();
            if (service == null) return;

            switch (intent.getAction()) {
                case Constants.BROADCASTS.TURN_PIE_ON:
                    PreferenceHelper.setIsPieEnabled(context, true);
                    // Unlike the halo cases, this attaches or removes the trigger directly as well
                    // as through the preference. attachPie returns early if a trigger already
                    // exists, and detachPie does nothing when there is none.
                    service.attachPie(false);
                    break;
                case Constants.BROADCASTS.TURN_PIE_OFF:
                    PreferenceHelper.setIsPieEnabled(context, false);
                    service.detachPie();
                    break;
                case Constants.BROADCASTS.TOGGLE_PIE:
                case ACTION_TOGGLE_PIE_STATE:
                    PreferenceHelper.setIsPieEnabled(service, !PreferenceHelper.isPieEnabled(service));
                    break;

                case ACTION_UPDATE_PIE_STATE:
                    service.updatePieState();
                    break;
                case ACTION_UPDATE_PIE_ITEMS:
                    // Rebuilds with reorient true only if the pie was enabled at the last
                    // updatePieState.
                    if (service.mPieActive) {
                        service.detachPie();
                        service.attachPie(true);
                    }
                    break;
            }
        }
    }
}
