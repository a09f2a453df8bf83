/*
 * Runs the real UniqueControlsService with the halo turned on, posts StatusBarNotifications
 * straight into onNotificationPosted, and drives the Halo window with synthetic touch events. The
 * tests check what the HaloEffect, the window params, the broadcasts and the started activities
 * show. Time moves only when the main looper is idled for virtual milliseconds, which runs delayed
 * tasks and animations. Each notification action broadcasts its own title under the "ticker"
 * category, so sentActions can tell which ticker action a touch triggered. swipe and liftOnAction
 * build the touch sequences, and tickerShownAfter samples the ticker's alpha partway through its
 * animation.
 */
package com.rallazo.halo.halo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.rallazo.halo.AppTesting;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.activities.MainActivity;
import com.rallazo.halo.halo.reply.QuickReplyWindow;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The halo of the running service (720x1280 px, bubble 128 px at 0,50) driven by touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HaloTest {
    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int UP = MotionEvent.ACTION_UP;

    private Application mApp;
    private UniqueControlsService mService;
    private int mId;

    @Before
    public void setUp() {
        AppTesting.resetStatics();
        mApp = RuntimeEnvironment.getApplication();
        // Notifications below are posted under the app's own package, so that package gets an icon
        // here for the halo to show.
        shadowOf(mApp.getPackageManager()).setApplicationIcon(mApp.getPackageName(), mApp.getDrawable(R.drawable.halo_pinned_app));
        // The halo is turned on before the service is created, and the short idle lets the service
        // put up its halo windows.
        PreferenceHelper.setHaloEnabled(mApp, true);
        mService = Robolectric.buildService(UniqueControlsService.class).create().get();
        idle(100);
    }

    private static void idle(long millis) {
        // idleFor advances the virtual clock by millis and runs every task that falls due within
        // it, animations included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void pref(String key, Object value) {
        // A Boolean is stored as a boolean; any other value is cast to String, so passing another
        // type throws ClassCastException.
        if (value instanceof Boolean) {
            PreferenceHelper.getPreferences(mApp).edit().putBoolean(key, (Boolean) value).apply();
        } else {
            PreferenceHelper.getPreferences(mApp).edit().putString(key, (String) value).apply();
        }
    }

    private String tickerTitle() {
        return ((TextView) AppTesting.window(HaloEffect.class).mHaloContentContainer.findViewById(R.id.title)).getText().toString();
    }

    /**
     * A notification with plain actions that broadcast their titles.
     */
    private Notification.Builder builder(String title, String... actions) {
        // ++mId gives every content intent its own request code and "id" extra, so a test can tell
        // which notification a tap opened; post(Builder) also uses the latest mId as the
        // notification id.
        Notification.Builder b = new Notification.Builder(mApp).setSmallIcon(R.drawable.ic_message).setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(mApp, ++mId, new Intent(mApp, MainActivity.class).putExtra("id", mId), 0));
        for (String action : actions) {
            // Every action uses request code 0, but each has its own action string, so the
            // PendingIntents stay separate.
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(mApp, R.drawable.ic_send), action,
                    PendingIntent.getBroadcast(mApp, 0, new Intent(action).addCategory("ticker"), 0)).build());
        }
        return b;
    }

    /**
     * Posts to the service without idling.
     */
    private StatusBarNotification post(String title, boolean replyable, String... actions) {
        Notification.Builder b = builder(title, actions);
        if (replyable) {
            // The "answer" RemoteInput on the "reply" broadcast is what the quick reply test reads
            // back from the sent intent.
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(mApp, R.drawable.ic_send), "Reply",
                    PendingIntent.getBroadcast(mApp, 0, new Intent("reply"), 0))
                    .addRemoteInput(new RemoteInput.Builder("answer").build()).build());
        }
        return post(b);
    }

    private StatusBarNotification post(Notification.Builder b) {
        StatusBarNotification sbn = new StatusBarNotification(mApp.getPackageName(), mApp.getPackageName(), mId, null,
                Process.myUid(), Process.myPid(), 0, b.build(), Process.myUserHandle(), System.currentTimeMillis());
        // The notification is added to the shadow's active list before the callback, so
        // getActiveNotifications already contains it while the service handles the post.
        shadowOf(mService).addActiveNotification(sbn);
        mService.onNotificationPosted(sbn);
        return sbn;
    }

    private ViewGroup tickerActions() {
        return AppTesting.window(HaloEffect.class).mHaloContentContainer.findViewById(R.id.action_container);
    }

    /**
     * Long-presses the halo, then drags to the ticker's action at index and lifts there.
     */
    private void liftOnAction(Halo halo, int index) {
        touch(halo, DOWN, 0, 0);
        // Waiting 100 ms past the long-press timeout turns the touch into a drag before any move.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        View action = tickerActions().getChildAt(index);
        int[] at = new int[2];
        // The action's centre on screen is the lift point; the halo gets it as a halfway move and
        // then the full move.
        action.getLocationOnScreen(at);
        float x = at[0] + action.getWidth() / 2f;
        float y = at[1] + action.getHeight() / 2f;
        touch(halo, MOVE, x / 2, y / 2);
        touch(halo, MOVE, x, y);
        touch(halo, UP, x, y);
        // The idle lets the halo's return animation and the action's broadcast complete before the
        // asserts.
        idle(1000);
    }

    private List<String> sentActions() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (intent.hasCategory("ticker")) sent.add(intent.getAction());
        }
        return sent;
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, so every event looks like the start of a fresh
        // gesture in time and only its action and position differ.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * From 0,0 to dx,dy in two moves, after a long press when drag is true.
     */
    private static void swipe(View view, float dx, float dy, boolean drag) {
        touch(view, DOWN, 0, 0);
        // Without the wait, the same moves count as a swipe and not a drag.
        if (drag) idle(ViewConfiguration.getLongPressTimeout() + 100);
        // The first move covers a quarter of the distance, giving a two-step path to the end
        // point.
        touch(view, MOVE, dx / 4, dy / 4);
        touch(view, MOVE, dx, dy);
        touch(view, UP, dx, dy);
        idle(1000);
    }

    /**
     * Idling runs animations to their end, so the ticker is looked at a second in.
     */
    private boolean tickerShownAfter(Runnable action) {
        // A one-element array lets the delayed lambda hand its reading back.
        float[] alpha = new float[1];
        action.run();
        // The alpha is sampled 1000 ms in, because running the whole 5000 ms would let the ticker
        // fade out again before it is read.
        new Handler(Looper.getMainLooper()).postDelayed(() -> alpha[0] = AppTesting.window(HaloEffect.class).getHaloContentAlpha(), 1000);
        idle(5000);
        // Only a fully opaque ticker at the sample time counts as shown.
        return alpha[0] == 1f;
    }

    @Test
    public void postedNotificationShowsTapOpensItAndDropOnDismissDismissesIt() {
        post("Anna", false);
        idle(100);
        Halo halo = AppTesting.window(Halo.class);
        HaloEffect effect = AppTesting.window(HaloEffect.class);
        assertNotNull(effect.mHaloIcon.getDrawable());
        // One pending notification gives the badge the number 1.
        assertEquals("1", effect.mHaloNumber.getText().toString());
        assertEquals("Anna", tickerTitle());

        // A swipe of zero length is a tap, which starts the content intent with the floating flag
        // set.
        swipe(halo, 0, 0, false);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(mId, started.getIntExtra("id", 0));
        assertTrue(Utils.hasFloatingFlag(started.getFlags()));

        // onto the dismiss bubble, centred two bubbles above the bottom
        swipe(halo, 360 - 64, 1280 - 256 - 50, true);
        assertEquals(0, mService.getActiveNotifications().length);
        // After the dismiss, the halo is back at its starting height of 50.
        assertEquals(50, halo.getWMParams().y);
    }

    @Test
    public void quickReplySendsTypedTextThroughRemoteInputOnlyWhenTyped() {
        post("Anna", true);
        idle(100);
        swipe(AppTesting.window(Halo.class), 0, 0, false);
        QuickReplyWindow window = AppTesting.window(QuickReplyWindow.class);
        View send = window.findViewById(R.id.send_button);
        EditText input = window.findViewById(R.id.text_input);
        // Send is enabled only while the input holds text, and it is disabled again once the text
        // is cleared.
        assertFalse(send.isEnabled());
        input.setText("On my way");
        assertTrue(send.isEnabled());
        input.setText("");
        assertFalse(send.isEnabled());

        input.setText("On my way");
        send.performClick();
        idle(1000);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The last broadcast sent must be the reply, carrying the typed text under the "answer"
        // key.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("reply", reply.getAction());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(reply).getCharSequence("answer").toString());
        assertNull(AppTesting.window(QuickReplyWindow.class));
    }

    @Test
    public void quickReplyClosesOnSwipeUpOrRemovalAndSideSwipeAlsoDismisses() {
        StatusBarNotification sbn = post("Anna", true);
        idle(100);
        Halo halo = AppTesting.window(Halo.class);
        swipe(halo, 0, 0, false);
        // Swiping the reply window up closes it without dismissing the notification.
        swipe(AppTesting.window(QuickReplyWindow.class), 0, -400, false);
        assertNull(AppTesting.window(QuickReplyWindow.class));

        swipe(halo, 0, 0, false);
        // Only the service is told of the removal; the shadow list still holds the notification,
        // hence the count of 1, while the window still closes.
        mService.onNotificationRemoved(sbn);
        idle(1000);
        assertNull(AppTesting.window(QuickReplyWindow.class));
        assertEquals(1, mService.getActiveNotifications().length);

        swipe(halo, 0, 0, false);
        // A sideways swipe of 500 px closes the window and also dismisses the notification.
        swipe(AppTesting.window(QuickReplyWindow.class), 500, 0, false);
        assertNull(AppTesting.window(QuickReplyWindow.class));
        assertEquals(0, mService.getActiveNotifications().length);
    }

    @Test
    public void pingShowsTickerUnlessDoNotDisturbHiddenTickerOrSilenced() {
        assertTrue(tickerShownAfter(() -> post("Anna", false)));
        // A USER_PRESENT broadcast shows the ticker even without a new post.
        assertTrue(tickerShownAfter(() -> mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT))));

        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // The manager accepts an interruption filter change only once notification policy access
        // is granted.
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        mApp.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        assertFalse(tickerShownAfter(() -> post("Ben", false)));
        // With the do-not-disturb setting off, the ticker shows again even though the filter is
        // still NONE.
        pref(PreferenceHelper.HALO_RESPECT_DO_NOT_DISTURB_MODE, false);
        assertTrue(tickerShownAfter(() -> post("Carl", false)));

        pref(PreferenceHelper.HALO_HIDE_TICKER, true);
        assertFalse(tickerShownAfter(() -> post("Dora", false)));
        pref(PreferenceHelper.HALO_HIDE_TICKER, false);

        // A downward swipe of 100 px leaves later posts without the ticker.
        swipe(AppTesting.window(Halo.class), 0, 100, false);
        assertFalse(tickerShownAfter(() -> post("Emil", false)));
    }

    @Test
    public void swipesBrowseRoundDismissAndClearAll() {
        post("Anna", false);
        post("Ben", false);
        idle(100);
        Halo halo = AppTesting.window(Halo.class);
        // The newest post, Ben, is shown first; right swipes step to the older one and wrap round,
        // and a left swipe steps back.
        assertEquals("Ben", tickerTitle());
        swipe(halo, 100, 0, false);
        assertEquals("Anna", tickerTitle());
        swipe(halo, 100, 0, false);
        assertEquals("Ben", tickerTitle());
        swipe(halo, -100, 0, false);
        assertEquals("Anna", tickerTitle());

        // A 100 px upward swipe dismisses only the shown notification, Anna, so Ben remains.
        swipe(halo, 0, -100, false);
        assertEquals(1, mService.getActiveNotifications().length);
        assertEquals("Ben", mService.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));

        // The longer 300 px upward swipe clears all the notifications, leaving the halo with no
        // icon.
        swipe(halo, 0, -300, false);
        assertEquals(0, mService.getActiveNotifications().length);
        assertNull(AppTesting.window(HaloEffect.class).mHaloIcon.getDrawable());
    }

    @Test
    public void removalsInQuickSuccessionEachReachTheHalo() {
        StatusBarNotification anna = post("Anna", false);
        StatusBarNotification ben = post("Ben", false);
        idle(100);
        // The two removals come right after dismissAllNotifications with no idle between them, yet
        // the emptied halo shows both were handled.
        mService.dismissAllNotifications();
        mService.onNotificationRemoved(ben);
        mService.onNotificationRemoved(anna);
        idle(1000);
        assertNull(AppTesting.window(HaloEffect.class).mHaloIcon.getDrawable());
    }

    @Test
    public void dragSnapsToNearerSideAndSavesSideAndHeight() {
        // The drag moves the halo's centre from x 64 to 564, past the 360 px middle, so it snaps
        // right to 720 - 128; its top moves from 50 to 450.
        swipe(AppTesting.window(Halo.class), 500, 400, true);
        Halo halo = AppTesting.window(Halo.class);
        assertEquals(720 - 128, halo.getWMParams().x);
        assertEquals(450, halo.getWMParams().y);

        // After the halo is rebuilt it comes up at the same side and height, which shows both were
        // saved.
        mService.restartHalo();
        idle(100);
        halo = AppTesting.window(Halo.class);
        assertEquals(720 - 128, halo.getWMParams().x);
        assertEquals(450, halo.getWMParams().y);
    }

    @Test
    public void liftOverATickerActionSendsThatActionAndTheHaloGoesBack() {
        post("Anna", false, "Archive", "Forward");
        idle(100);
        Halo halo = AppTesting.window(Halo.class);
        liftOnAction(halo, 1);
        assertEquals(Collections.singletonList("Forward"), sentActions());
        // After the action is sent, the halo returns to its starting spot at 0,50.
        assertEquals(0, halo.getWMParams().x);
        assertEquals(50, halo.getWMParams().y);

        // A media-style notification's "Pause" action at index 0 is added to the earlier "Forward"
        // in the broadcast list.
        post(builder("Song", "Pause").setStyle(new Notification.MediaStyle()));
        idle(100);
        liftOnAction(halo, 0);
        assertEquals(Arrays.asList("Forward", "Pause"), sentActions());
    }

    @Test
    public void fourPlainActionsShowThreeAndTheServiceGoesOn() {
        post("Anna", false, "One", "Two", "Three", "Four");
        idle(100);
        ViewGroup actions = tickerActions();
        // The third action row is visible and shows "Three".
        assertEquals(View.VISIBLE, actions.getChildAt(2).getVisibility());
        assertEquals("Three", ((TextView) actions.getChildAt(2)).getText().toString());
        // A later post still updates the ticker, so the four-action notification did not stop the
        // service.
        post("Ben", false);
        idle(100);
        assertEquals("Ben", tickerTitle());
    }

    @Test
    public void ninjaModeSizeAndInactiveAlpha() {
        pref(PreferenceHelper.HALO_NINJA_MODE, true);
        // A size factor of 0.5 halves the 128 px bubble to 64 px, and an inactive alpha of 40
        // becomes 0.4.
        pref(PreferenceHelper.HALO_SIZE, "0.5");
        pref(PreferenceHelper.HALO_INACTIVE_ALPHA, "40");
        mService.restartHalo();
        idle(100);
        Halo halo = AppTesting.window(Halo.class);
        HaloEffect effect = AppTesting.window(HaloEffect.class);
        assertEquals(64, halo.getWMParams().width);
        // With ninja mode and nothing pending, the bubble is invisible and the window lets touches
        // through.
        assertEquals(0f, effect.mHaloBubble.getAlpha(), 0);
        assertTrue(Utils.isFlag(halo.getWMParams().flags, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));

        post("Anna", false);
        idle(5000);
        // Once a notification is pending, the bubble is opaque and touchable again.
        assertEquals(1f, effect.mHaloBubble.getAlpha(), 0);
        assertFalse(Utils.isFlag(halo.getWMParams().flags, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        assertEquals(0.4f, effect.getHaloAlpha(), 0.001);
    }
}
