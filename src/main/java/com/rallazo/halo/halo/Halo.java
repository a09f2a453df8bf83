/*
 * Keeps a small touchable window the size of the bubble and a separate full-screen HaloEffect
 * overlay in step. Every position change goes through moveTo, which clamps the window to the
 * screen and gives the same x and y to the effect. Hub events pass through show, which records the
 * current notification, updates the effect and switches touchability. onTouchEvent sorts touches
 * into a tap, a direction swipe or a long-press drag, and only acts on release, after reset has
 * restored the effect. The effect is added when the halo attaches, and cleanUp removes it and
 * unregisters the unlock receiver.
 */
package com.rallazo.halo.halo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rallazo.commons.NotificationUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.halo.HaloEffectBase.Overlay;
import com.rallazo.halo.halo.reply.QuickReplyWindow;
import com.rallazo.halo.helper.NotificationHub;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.util.Navigator;
import com.rallazo.halo.util.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The halo bubble's touchable window. It shows the hub's notifications through a second,
 * full-screen window (HaloEffect) that draws the bubble and its ticker.
 * <p>
 * Tap: opens the notification floating, or in quick reply when it takes a reply. Swipe from the
 * bubble: left / right shows the previous / next notification, up dismisses it, far up clears all,
 * down silences pings for 30 minutes. Long press: shows the ticker with its actions; then dragging
 * moves the halo to a side and height, drops the notification onto the dismiss bubble, or lifts
 * over one of the ticker's actions to run it.
 */
@SuppressLint("ViewConstructor")
public class Halo extends FrameLayout {
    /**
     * Compared against SystemClock.elapsedRealtime, which keeps counting through deep sleep, so
     * the 30 minutes pass even while the screen is off.
     */
    private static final long SILENCE_TIME = TimeUnit.MINUTES.toMillis(30);

    public final NotificationHub mHub;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private final HaloEffect mEffect;
    private final int mSize;
    private final int mTouchSlop;

    /**
     * The notification on the bubble, or null when there is none; every touch action checks it
     * before touching the hub.
     */
    private StatusBarNotification mCurrent;
    private QuickReplyWindow mQuickReplyWindow;
    /**
     * Read only in onAttachedToWindow, so skipFirstStart must be called before the halo is
     * attached to suppress the intro.
     */
    private boolean mFirstStart = true;
    /**
     * Starts at 0, so pings are never silenced until the silence gesture sets it.
     */
    private long mSilencedUntil;

    /**
     * Raw touch-down point and window position at touch-down; a drag adds the raw deltas to mDownX
     * and mDownY, and a drop that goes back restores them.
     */
    private float mDownRawX;
    private float mDownRawY;
    private int mDownX;
    private int mDownY;
    /**
     * Set once the finger passes the touch slop and stays set for the gesture; it separates a tap
     * from a swipe.
     */
    private boolean mMoved;
    private boolean mDragging;
    private boolean mOverDismiss;
    /**
     * The gesture currently previewed while swiping; it runs only if the finger lifts with it
     * still chosen.
     */
    private Overlay mGesture = Overlay.NONE;
    /**
     * Posted on touch-down and removed on moving past the slop, on release and in cleanUp; if it
     * fires first, the touch becomes a drag.
     */
    private final Runnable mLongPress = this::startDrag;

    private final BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_USER_PRESENT arrives after the user unlocks; this ping still passes the
            // silence and Do Not Disturb checks.
            if (mCurrent != null && PreferenceHelper.shouldHaloPingOnUnlock(context)) ping(mCurrent);
        }
    };

    public Halo(UniqueControlsService service) {
        super(service);
        mHub = service.getHub();
        mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(service).getScaledTouchSlop();

        float scale = PreferenceHelper.getHaloSize(service);
        // The preference scales the base size, e.g. a 0.8 scale on a 60 px dimension gives a 48 px
        // square window.
        mSize = (int) (getResources().getDimensionPixelSize(R.dimen.halo_bubble_size) * scale);
        mEffect = new HaloEffect(service);
        mEffect.setHaloSize(scale);
        mEffect.updateResources();
        mEffect.setHaloAlpha(PreferenceHelper.getHaloInactiveAlpha(service));

        // FLAG_NOT_FOCUSABLE leaves key input with other apps, and FLAG_NOT_TOUCH_MODAL passes
        // touches outside this square to the windows behind.
        mParams = new WindowManager.LayoutParams(mSize, mSize, Utils.getOverlayFlag(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // The same origin as the effect's, so both share coordinates.
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        // updateWindow does nothing before attach, so this only fills mParams and positions the
        // effect.
        place();

        // Paired with unregisterReceiver in cleanUp; unregistering twice throws
        // IllegalArgumentException, so cleanUp must run only once.
        service.registerReceiver(mUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        loadLastNotification();
    }

    public WindowManager.LayoutParams getWMParams() {
        return mParams;
    }

    public void skipFirstStart() {
        mFirstStart = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The effect gets its own window with its own layout params; cleanUp removes it.
        mWindowManager.addView(mEffect, mEffect.getLayoutParams());
        if (mFirstStart) mEffect.intro();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display size changes on rotation, so the saved side and height are applied again and
        // clamped to the new bounds.
        place();
    }

    /**
     * Removes the effect window and everything the halo holds; the service removes the halo itself.
     */
    public void cleanUp() {
        // Removed first so that startDrag cannot run on a halo being torn down.
        removeCallbacks(mLongPress);
        getContext().unregisterReceiver(mUnlockReceiver);
        mEffect.mHaloTickerViewFactory.destroy();
        try {
            // Throws IllegalArgumentException when the halo was never attached, because the effect
            // is only added in onAttachedToWindow.
            mWindowManager.removeView(mEffect);
        } catch (IllegalArgumentException ignored) {
            // never attached
        }
        if (mQuickReplyWindow != null) mQuickReplyWindow.destroy();
    }

    /**
     * Shows the hub's newest notification, passing over pinned apps while there is another one.
     */
    public void loadLastNotification() {
        // The hub's first entry is the fallback, kept when every notification comes from a pinned
        // app; otherwise the first non-pinned one in list order wins.
        StatusBarNotification newest = mHub.getNotification(0);
        for (StatusBarNotification sbn : mHub.getNotifications()) {
            if (!Utils.isPinnedApp(sbn)) {
                newest = sbn;
                break;
            }
        }
        show(newest);
    }

    public void onNotificationPosted(StatusBarNotification sbn) {
        if (mQuickReplyWindow != null) mQuickReplyWindow.onNotificationPosted(sbn);
        // Shown before the ping, so the ping animates the new notification's ticker.
        show(sbn);
        ping(sbn);
    }

    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (mQuickReplyWindow != null) mQuickReplyWindow.onNotificationRemoved(sbn);
        // If the shown notification went away another is chosen; otherwise showing the same one
        // again refreshes the count on the badge.
        if (Utils.getHash(sbn) == Utils.getHash(mCurrent)) {
            loadLastNotification();
        } else {
            show(mCurrent);
        }
    }

    private void show(StatusBarNotification sbn) {
        mCurrent = sbn;
        mEffect.setNotification(sbn, mHub.getNonPersistentCount());
        // Ninja mode hides the bubble only when there is nothing to show; FLAG_NOT_TOUCHABLE then
        // lets touches on its square reach the apps behind.
        boolean hidden = sbn == null && PreferenceHelper.isHaloNinjaMode(getContext());
        mEffect.setBubbleHidden(hidden);
        if (hidden) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        updateWindow();
    }

    /**
     * Pings unless silenced or, while Do Not Disturb is respected, its filter holds it back.
     */
    private void ping(StatusBarNotification sbn) {
        if (SystemClock.elapsedRealtime() < mSilencedUntil) return;
        // The hub is consulted only when the Do Not Disturb preference is on.
        if (PreferenceHelper.shouldHaloRespectDoNotDisturbMode(getContext()) && !mHub.shouldHaloPing(sbn)) return;
        mEffect.ping(!PreferenceHelper.shouldHideHaloTicker(getContext()));
    }

    private void place() {
        // Integer.MAX_VALUE is clamped by moveTo to the right edge, width minus bubble size.
        moveTo(PreferenceHelper.isHaloLeft(getContext()) ? 0 : Integer.MAX_VALUE,
                PreferenceHelper.getHaloPositionY(getContext()));
    }

    /**
     * Moves the halo, kept on screen.
     */
    private void moveTo(int x, int y) {
        // E.g. width 1080 and size 150: x of Integer.MAX_VALUE becomes 930 and x of -20 becomes 0;
        // the outer max keeps 0 even if the bubble is wider than the screen.
        mParams.x = Math.max(0, Math.min(x, getResources().getDisplayMetrics().widthPixels - mSize));
        mParams.y = Math.max(0, Math.min(y, getResources().getDisplayMetrics().heightPixels - mSize));
        mEffect.setPosition(mParams.x, mParams.y);
        updateWindow();
    }

    private void updateWindow() {
        // updateViewLayout throws for a view that is not attached, so until then the params are
        // only stored.
        if (isAttachedToWindow()) mWindowManager.updateViewLayout(this, mParams);
    }

    private void haptic() {
        if (PreferenceHelper.isHaloHapticFeedbackEnabled(getContext())) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from the last touch-down; on ACTION_DOWN these are stale and go unused.
        float dx = ev.getRawX() - mDownRawX;
        float dy = ev.getRawY() - mDownRawY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = ev.getRawX();
                mDownRawY = ev.getRawY();
                mDownX = mParams.x;
                mDownY = mParams.y;
                mMoved = false;
                mEffect.setActive(true);
                // If the finger stays inside the slop for the long-press timeout, startDrag turns
                // the touch into a drag.
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // Once moved, the long press is cancelled for good, so a swipe can never turn into
                // a drag.
                if (!mMoved && Math.hypot(dx, dy) > mTouchSlop) {
                    mMoved = true;
                    removeCallbacks(mLongPress);
                }
                // While dragging no gesture is chosen, so a drag never runs a swipe action.
                if (mDragging) {
                    drag(dx, dy);
                } else if (mMoved && mCurrent != null) {
                    setGesture(getGesture(dx, dy));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
                // A cancel runs nothing: tap, dismiss, ticker action and gesture all require
                // ACTION_UP.
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                boolean tap = up && !mMoved && !mDragging;
                boolean dismiss = up && mOverDismiss;
                // Looked up before reset, because reset hides the content and getActionAt returns
                // null once the content alpha is 0.
                View action = up && mDragging && !dismiss ? mEffect.getActionAt(ev.getRawX(), ev.getRawY()) : null;
                // Kept here because reset sets mGesture back to NONE.
                Overlay gesture = up ? mGesture : Overlay.NONE;
                // Runs before reset so that mOverDismiss still holds its value.
                if (mDragging) drop(mOverDismiss || action != null);
                reset();
                // Dismiss comes before a ticker action, then a gesture, then a tap.
                if (mCurrent != null) {
                    if (dismiss) {
                        mHub.dismissNotification(mCurrent);
                    } else if (action != null) {
                        action.performClick();
                    } else if (gesture != Overlay.NONE) {
                        runGesture(gesture);
                    } else if (tap) {
                        open(mCurrent);
                    }
                }
                // brings the badge back, which overlays hide
                show(mCurrent);
                break;
        }
        return true;
    }

    private void reset() {
        // The hover is cleared only when it was set, sparing the dismiss bubble a needless
        // animation.
        if (mOverDismiss) mEffect.setDismissHover(false);
        mDragging = false;
        mOverDismiss = false;
        setGesture(Overlay.NONE);
        mEffect.showDismiss(false);
        mEffect.showContent(false);
        mEffect.setActive(false);
    }

    /**
     * A long press: the ticker shows with its actions, and the halo may now be dragged.
     */
    private void startDrag() {
        mDragging = true;
        haptic();
        // With nothing shown, a long press still lets the halo be moved, but shows no ticker or
        // dismiss bubble.
        if (mCurrent == null) return;
        mEffect.showContent(true);
        mEffect.showDismiss(true);
    }

    private void drag(float dx, float dy) {
        moveTo(mDownX + (int) dx, mDownY + (int) dy);
        // With no notification this is never true, so nothing can be dropped on the dismiss
        // bubble.
        boolean over = mCurrent != null && mEffect.isOverDismiss();
        // Acts only when the state flips, so haptic feedback fires once on entering the dismiss
        // bubble.
        if (over == mOverDismiss) return;
        mOverDismiss = over;
        mEffect.setDismissHover(over);
        if (over) haptic();
    }

    /**
     * Dropped onto the dismiss bubble or a ticker action (back) the halo goes back where it was;
     * anywhere else it snaps to the nearer side, which is saved with its height.
     */
    private void drop(boolean back) {
        if (back) {
            moveTo(mDownX, mDownY);
            return;
        }
        // Bubble centre against screen centre, e.g. width 1080, size 150, x 400: 475 < 540, so it
        // snaps left.
        boolean left = mParams.x + mSize / 2 < getResources().getDisplayMetrics().widthPixels / 2;
        moveTo(left ? 0 : Integer.MAX_VALUE, mParams.y);
        PreferenceHelper.setHaloLeft(getContext(), left);
        // The saved height is the value after clamping by moveTo.
        PreferenceHelper.setHaloPositionY(getContext(), mParams.y);
    }

    /**
     * Half a bubble from the touch-down picks a gesture by direction; up past two bubbles clears
     * all.
     */
    private Overlay getGesture(float dx, float dy) {
        // E.g. size 150 needs 75 px of travel; dx -100 and dy 40 give BACK_LEFT, dy -200 gives
        // DISMISS, dy -320 passes 300 and gives CLEAR_ALL; equal |dx| and |dy| count as vertical.
        if (Math.hypot(dx, dy) < mSize / 2f) return Overlay.NONE;
        if (Math.abs(dx) > Math.abs(dy)) return dx < 0 ? Overlay.BACK_LEFT : Overlay.BACK_RIGHT;
        if (dy > 0) return Overlay.SILENCE;
        return -dy > 2 * mSize ? Overlay.CLEAR_ALL : Overlay.DISMISS;
    }

    private void setGesture(Overlay gesture) {
        // Repeats are skipped so haptic feedback fires once per change.
        if (gesture == mGesture) return;
        mGesture = gesture;
        mEffect.showGesture(gesture, gesture == Overlay.NONE ? null : getResources().getString(getGestureText(gesture)));
        if (gesture != Overlay.NONE) haptic();
    }

    private static int getGestureText(Overlay gesture) {
        switch (gesture) {
            case BACK_LEFT:
                return R.string.halo_gesture_previous;
            case BACK_RIGHT:
                return R.string.halo_gesture_next;
            case DISMISS:
                return R.string.halo_gesture_dismiss;
            case CLEAR_ALL:
                return R.string.halo_gesture_clear_all;
            default:
                return R.string.halo_gesture_silence;
        }
    }

    private void runGesture(Overlay gesture) {
        switch (gesture) {
            case BACK_LEFT:
                browse(-1);
                break;
            case BACK_RIGHT:
                browse(1);
                break;
            case DISMISS:
                mHub.dismissNotification(mCurrent);
                break;
            case CLEAR_ALL:
                mHub.dismissAllNotifications();
                // Reloaded so the bubble shows whatever the hub holds after clearing.
                loadLastNotification();
                break;
            case SILENCE:
                // Only pings stop; show still updates the bubble while silenced.
                mSilencedUntil = SystemClock.elapsedRealtime() + SILENCE_TIME;
                break;
        }
    }

    /**
     * Shows the notification step places away in the hub's list, going round at its ends, with
     * its ticker.
     */
    private void browse(int step) {
        List<StatusBarNotification> notifications = mHub.getNotifications();
        int index = 0;
        for (int i = 0; i < notifications.size(); i++) {
            // If the current notification is not found, index stays 0; with equal hashes the last
            // match wins.
            if (Utils.getHash(notifications.get(i)) == Utils.getHash(mCurrent)) index = i;
        }
        int size = notifications.size();
        if (size == 0) return;
        // The double modulo keeps the index non-negative, e.g. index 0, step -1, size 3: -1 % 3 is
        // -1, plus 3 is 2, and 2 % 3 is 2, the last entry.
        show(notifications.get(((index + step) % size + size) % size));
        // Pings directly, without the silence and Do Not Disturb checks, since the user asked for
        // it.
        mEffect.ping(!PreferenceHelper.shouldHideHaloTicker(getContext()));
    }

    private void open(StatusBarNotification sbn) {
        if (NotificationUtil.canReply(sbn) && PreferenceHelper.openQuickReplyHalo(getContext())) {
            // Only one quick reply window is kept; the previous one is destroyed first.
            if (mQuickReplyWindow != null) mQuickReplyWindow.destroy();
            mQuickReplyWindow = new QuickReplyWindow(this);
            mQuickReplyWindow.show(sbn);
        } else {
            Navigator.launch(getContext(), sbn.getNotification().contentIntent);
        }
    }
}
