/*
 * Shows a floating overlay card at the top of the screen for one status bar notification, with its
 * icon, app name, age, title, text, large image and an inline reply field whose text is sent
 * through the notification's remote input. show() inflates the card, adds this view to the
 * WindowManager, fills the views from the notification and, after the first layout, slides the
 * card down from above. animateAndDestroy() slides it back up and then calls destroy(), which
 * drops the view references and removes the window; mPendingDestruction and mDestroyed make later
 * calls and touches no-ops. Two SwipeHelpers, one horizontal and one vertical, both see every
 * touch event. onNotificationPosted and onNotificationRemoved refresh or close the card only when
 * the incoming notification hashes the same as the shown one.
 */
package com.rallazo.halo.halo.reply;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallazo.commons.ImageUtil;
import com.rallazo.commons.NotificationUtil;
import com.rallazo.commons.SdkUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.halo.Halo;
import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.util.Navigator;
import com.rallazo.halo.util.Utils;
import com.rallazo.materialistic.MaterialColorHelper;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class QuickReplyWindow extends FrameLayout implements TextWatcher {
    /**
     * Milliseconds, passed to ViewPropertyAnimator for both the slide-in and the slide-out.
     */
    private static final int ANIMATION_DURATION = 500;

    private final Halo mHalo;
    private final Context mContext;

    // Action reply
    private View mReplyWindow;
    private ImageView mAppIcon;
    private TextView mAppName;
    private TextView mInfo;
    private TextView mTitle;
    private TextView mSummary;
    private ImageView mImage;
    private View mTextInputContainer;
    private EditText mTextInput;
    private ImageButton mSendButton;

    private final WindowManager mWindowManager;
    /**
     * Set in show() only after the window was added, replaced by onNotificationPosted for a
     * matching hash, and nulled by destroy().
     */
    private StatusBarNotification mCurrentNotification;

    /**
     * Both helpers are fed every intercepted and handled touch event, so either one can claim a
     * swipe.
     */
    private final SwipeHelper mXSwipeHelper;
    private final SwipeHelper mYSwipeHelper;

    /**
     * Set when the exit animation starts, so repeated close requests (back, outside touch,
     * removal) start only one animation.
     */
    private boolean mPendingDestruction;
    private boolean mDestroyed;
    /**
     * Set at the end of a successful show() and never cleared in this class, so each window shows
     * at most one notification.
     */
    private boolean mShowing;

    public QuickReplyWindow(Halo halo) {
        super(halo.getContext());
        mHalo = halo;
        mContext = getContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final float densityScale = mContext.getResources().getDisplayMetrics().density;
        // Density and paging touch slop go to both helpers here and are recomputed in
        // onConfigurationChanged.
        final float pagingTouchSlop = ViewConfiguration.get(mContext)
                .getScaledPagingTouchSlop();
        // 0 swipes horizontally, 1 vertically
        mXSwipeHelper = new SwipeHelper(0, new SwipeHelperCallbackX(),
                densityScale, pagingTouchSlop);
        mYSwipeHelper = new SwipeHelper(1, new SwipeHelperCallbackY(),
                densityScale, pagingTouchSlop);
    }

    /**
     * Fills and attaches the card; the window must be added before mCurrentNotification is
     * assigned, so a failed add leaves mShowing false and the object destroyed.
     */
    public void show(final StatusBarNotification sbn) {
        if (mShowing) return;

        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false so the layout params come from this parent while the view is added
        // explicitly on the next line.
        mReplyWindow = layoutInflater.inflate(R.layout.halo_quick_reply_window, this, false);
        addView(mReplyWindow);
        // Tapping anywhere on the card opens the notification's content intent and then closes the
        // card.
        mReplyWindow.setOnClickListener(v -> {
            Navigator.launch(getContext(), sbn.getNotification().contentIntent);
            animateAndDestroy();
        });
        mAppIcon = mReplyWindow.findViewById(R.id.app_icon);
        mAppName = mReplyWindow.findViewById(R.id.app_name);
        mInfo = mReplyWindow.findViewById(R.id.info);
        mTitle = mReplyWindow.findViewById(R.id.title);
        mSummary = mReplyWindow.findViewById(R.id.summary);
        mImage = mReplyWindow.findViewById(R.id.image);
        mTextInputContainer = mReplyWindow.findViewById(R.id.text_input_container);
        mTextInput = mReplyWindow.findViewById(R.id.text_input);
        mTextInput.clearFocus();
        mTextInput.addTextChangedListener(this);
        mSendButton = mReplyWindow.findViewById(R.id.send_button);
        // The send button starts disabled at half opacity; onTextChanged enables it once the input
        // holds at least one character.
        mSendButton.setEnabled(false);
        mSendButton.setAlpha(0.5f);
        mSendButton.setOnClickListener(v -> {
            // The reply goes to the remote input extracted from the stored notification; the card
            // closes whether or not a notification was present.
            if (mCurrentNotification != null && mCurrentNotification.getNotification() != null) {
                NotificationUtil.sendReply
                        (NotificationUtil.extractRemote(mCurrentNotification), mTextInput.getText().toString());
            }
            animateAndDestroy();
        });

        mSendButton.setImageBitmap(ImageUtil.vectorDrawableToBitmap(R.drawable.ic_send));

        // Any exception from adding the overlay tears down the inflated views and returns before
        // the notification is stored.
        try {
            mWindowManager.addView(this, getWMParams());
        } catch (Exception ignore) {
            destroy();
            return;
        }

        mCurrentNotification = sbn;

        final int color = mCurrentNotification.getNotification().color;

        // From Nougat on, the small icon is read as an Icon object; earlier, the int resource id
        // belongs to the posting app, so it is resolved through that package's context.
        if (SdkUtil.isNougat()) {
            mAppIcon.setImageDrawable(mCurrentNotification.getNotification().getSmallIcon().loadDrawable(mContext));
        } else {
            Context packageContext;
            try {
                packageContext = mContext.createPackageContext(mCurrentNotification.getPackageName(), 0);
                mAppIcon.setImageDrawable(ContextCompat.getDrawable(packageContext,
                        mCurrentNotification.getNotification().icon));
            } catch (final PackageManager.NameNotFoundException exc) {
                exc.printStackTrace();
            }
        }

        // Tints the app icon with the notification's accent color, which also colors the app name
        // and the input bar below.
        mAppIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        final String appName = PackageHelper.getAppName(mContext, mCurrentNotification.getPackageName());
        mAppName.setText(appName == null ? "" : appName);

        mAppName.setTextColor(color);

        // The age text starts with a bullet separator so it can sit after the app name.
        mInfo.setText(getPostTimeText());

        mTitle.setText(NotificationUtil.getNotificationTitle(mCurrentNotification));

        mSummary.setText(getNotificationText());

        mImage.setImageBitmap(mCurrentNotification.getNotification().largeIcon);

        mTextInputContainer.setBackgroundColor(color);
        // Input text, hint and send icon colors are chosen by MaterialColorHelper against the
        // accent background so they stay readable.
        mTextInput.setTextColor(MaterialColorHelper.getPrimaryTextColorFor(mContext, color));
        mTextInput.setHintTextColor(MaterialColorHelper.getSecondaryTextColorFor(mContext, color));
        mSendButton.getDrawable().setColorFilter(
                MaterialColorHelper.getPrimaryTextColorFor(mContext, color), PorterDuff.Mode.SRC_IN);

        if (mShowing) return;

        // The slide-in waits for the first layout because the card's height is unknown before it;
        // the listener removes itself so it runs once, starting the card one full height above its
        // place and animating to 0 with a slight overshoot.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setTranslationY(-mReplyWindow.getHeight());
                animate()
                        .translationY(0)
                        .setDuration(ANIMATION_DURATION)
                        .setInterpolator(new OvershootInterpolator(0.75f))
                        .start();
            }
        });

        mShowing = true;
    }

    /**
     * Slides the card up by its own height plus the status bar height so it fully clears the top,
     * then hides and destroys it when the animation ends.
     */
    public void animateAndDestroy() {
        if (mPendingDestruction || mDestroyed) return;

        mPendingDestruction = true;
        animate().translationY(-mReplyWindow.getHeight()
                - mContext.getResources().getDimensionPixelSize(R.dimen.md_status_bar_height))
                .setDuration(ANIMATION_DURATION)
                .withEndAction(() -> {
                    setVisibility(View.GONE);
                    destroy();
                })
                .start();
    }

    /**
     * Nulls every view and the notification so nothing else is held, then removes the window;
     * exceptions from removeView are ignored, which covers show()'s failed-add path where the view
     * was never attached.
     */
    public void destroy() {
        if (mDestroyed) return;

        // Release references
        mReplyWindow.clearAnimation();
        mReplyWindow.removeCallbacks(null);
        mReplyWindow.setOnTouchListener(null);
        mTextInput.removeTextChangedListener(this);
        mAppIcon = null;
        mAppName = null;
        mInfo = null;
        mReplyWindow = null;
        mTitle = null;
        mSummary = null;
        mImage = null;
        mTextInputContainer = null;
        mTextInput = null;
        mSendButton = null;
        mCurrentNotification = null;

        try {
            mWindowManager.removeView(this);
        } catch (Exception ignore) {}

        mDestroyed = true;
    }

    /**
     * Only the same notification (matching Utils.getHash) is taken; the stored notification is
     * replaced but only the summary text is refreshed.
     */
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (mDestroyed || mPendingDestruction) return;
        if (Utils.getHash(sbn) != Utils.getHash(mCurrentNotification)) return;

        mCurrentNotification = sbn;

        mSummary.setText(getNotificationText());
    }

    /**
     * Removal of the shown notification closes the card with the exit animation.
     */
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (mDestroyed || mPendingDestruction) return;
        if (Utils.getHash(sbn) != Utils.getHash(mCurrentNotification)) return;

        animateAndDestroy();
    }

    /**
     * The whole window is the swipe target and the card is the moving content; any position may be
     * dismissed, with no constrained swipe and no fade-out.
     */
    private class SwipeHelperCallbackX implements SwipeHelper.Callback {
        @Override
        public View getChildAtPosition(MotionEvent ev) {
            return QuickReplyWindow.this;
        }

        @Override
        public View getChildContentView(View v) {
            return mReplyWindow;
        }

        @Override
        public void onBeginDrag(View v) {

        }

        /**
         * A horizontal dismissal also dismisses the notification through the halo's hub, then
         * tears down at once without the exit animation.
         */
        @Override
        public void onChildDismissed(int position, View v) {
            Timber.d("x on child dismissed");
            mHalo.mHub.dismissNotification(mCurrentNotification);
            destroy();
        }

        @Override
        public void onDragCancelled(View v) {

        }

        @Override
        public boolean canChildBeDismissed(int position, View v) {
            return true;
        }

        @Override
        public boolean isConstrainSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isFadeoutEnabled(int position) {
            return false;
        }
    }

    /**
     * Reuses the horizontal callbacks but allows dismissal only for position 1, and closing this
     * way leaves the notification in place.
     */
    private class SwipeHelperCallbackY extends SwipeHelperCallbackX {
        @Override
        public void onChildDismissed(int position, View v) {
            Timber.d("y on child dismissed");
            destroy();
        }

        @Override
        public boolean canChildBeDismissed(int position, View v) {
            return position == 1;
        }
    }

    /**
     * Picks the first non-empty source: messaging bundles' "text" values, then inbox text lines,
     * then EXTRA_TEXT via NotificationUtil; for example, messages "hi" and "bye" give "hi\nbye",
     * while an empty message list falls through to the lines.
     */
    private String getNotificationText() {
        final StringBuilder text = new StringBuilder();

        final Parcelable[] messages = mCurrentNotification.getNotification().extras.getParcelableArray
                (Notification.EXTRA_MESSAGES);

        if (messages != null && messages.length > 0) {
            for (int i = 0; i < messages.length; i++) {
                final Bundle msg = (Bundle) messages[i];
                text.append(msg.getCharSequence("text").toString());
                if (i != messages.length - 1) text.append("\n");
            }
        }

        if (text.length() == 0) {
            final CharSequence[] lines = mCurrentNotification.getNotification().extras.getCharSequenceArray
                    (Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    final CharSequence message = lines[i];
                    text.append(message.toString());
                    if (i != lines.length - 1) text.append("\n");
                }
            }
        }

        if (text.length() == 0) {
            text.append(NotificationUtil.getNotificationText(mCurrentNotification, Notification.EXTRA_TEXT));
        }

        return text.toString();
    }

    /**
     * Elapsed minutes are truncated, then stepped up to hours and days: 0 gives the now string, 45
     * gives minutes_ago with 45, 150 gives 2 hours, and 3000 gives 50 hours and so 2 days; exactly
     * 1 of a unit uses its singular string.
     */
    private String getPostTimeText() {
        long mins = TimeUnit.MILLISECONDS.toMinutes
                (System.currentTimeMillis() - mCurrentNotification.getPostTime());

        String timeAgo;

        if (mins >= 60) {
            // Dropped to hours from minutes
            final long hours = TimeUnit.MINUTES.toHours(mins);
            if (hours >= 24) {
                // Dropped to days from hours
                final long days = TimeUnit.HOURS.toDays(hours);
                timeAgo = days == 1 ? " • " + mContext.getString(R.string.one_day_go) :
                        " • " + mContext.getString(R.string.days_ago, days);
            } else {
                timeAgo = hours == 1 ? " • " + mContext.getString(R.string.one_hour_ago) :
                        " • " + mContext.getString(R.string.hours_ago, hours);
            }
        } else if (mins < 60 && mins != 0) {
            // Dropped to minutes from seconds
            if (mins == 1) {
                timeAgo = " • " + mContext.getString(R.string.one_minute_ago);
            } else {
                timeAgo = " • " + mContext.getString(R.string.minutes_ago, mins);
            }
        } else {
            timeAgo = " • " + mContext.getString(R.string.now);
        }

        return timeAgo;
    }

    /**
     * Density and paging slop can change with the configuration, so both helpers get fresh values.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        final float densityScale = getContext().getResources().getDisplayMetrics().density;
        mXSwipeHelper.setDensityScale(densityScale);
        mYSwipeHelper.setDensityScale(densityScale);
        final float pagingTouchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        mXSwipeHelper.setPagingTouchSlop(pagingTouchSlop);
        mYSwipeHelper.setPagingTouchSlop(pagingTouchSlop);
    }

    /**
     * The non-short-circuit |= lets both helpers see each event even after one has claimed it, and
     * any claim steals the gesture from child views such as the text field.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        if (!mDestroyed && !mPendingDestruction) {
            intercept |= mXSwipeHelper.onInterceptTouchEvent(ev);
            intercept |= mYSwipeHelper.onInterceptTouchEvent(ev);
        }
        intercept |= super.onInterceptTouchEvent(ev);
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // ACTION_OUTSIDE arrives because getWMParams sets FLAG_WATCH_OUTSIDE_TOUCH; a touch
        // anywhere else closes the card.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // We've received a touch outside our window bounds
            animateAndDestroy();
            return true;
        } else if (!mDestroyed && !mPendingDestruction) {
            handled |= mXSwipeHelper.onTouchEvent(ev);
            handled |= mYSwipeHelper.onTouchEvent(ev);
        }
        handled |= super.onTouchEvent(ev);
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up of the back key call animateAndDestroy; the second call is a no-op
        // because of the pending flag.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes the reply window
            animateAndDestroy();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The button is enabled and fully opaque only while the input is non-empty, so an empty reply
     * cannot be sent.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mSendButton.setAlpha(mTextInput.getText().length() > 0 ? 1 : 0.5f);
        mSendButton.setEnabled(mTextInput.getText().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Full-width, content-high window pinned to the top; FLAG_NOT_TOUCH_MODAL passes outside
     * touches to windows below, and without FLAG_NOT_FOCUSABLE the window can take keyboard input
     * and the back key.
     */
    private WindowManager.LayoutParams getWMParams() {
        final WindowManager.LayoutParams layoutParams = new WindowManager
                .LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Utils.getOverlayFlag(),
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;
        return layoutParams;
    }

}
