package com.rallazo.halo.halo;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.rallazo.halo.R;
import com.rallazo.halo.helper.PreferenceHelper;

/**
 * The halo's full-screen overlay, which takes no touches: it draws the bubble with its badge at the
 * halo window's position, the dismiss bubble at the bottom while dragging, and the ticker beside
 * the bubble, which stays where it opened while the bubble is held.
 */
@SuppressLint("ViewConstructor")
class HaloEffect extends HaloEffectBase {
    private static final int ANIMATION_TIME = 300;
    /** How long a ping shows the bubble fully and the ticker. */
    private static final int TICKER_TIME = 3000;

    private final CustomObjectAnimator mBubbleAnimator = new CustomObjectAnimator(this);
    private final CustomObjectAnimator mContentAlphaAnimator = new CustomObjectAnimator(this);
    private final CustomObjectAnimator mContentYAnimator = new CustomObjectAnimator(this);
    private final CustomObjectAnimator mDismissAnimator = new CustomObjectAnimator(this);

    HaloEffect(Context context) {
        super(context);
        mHaloContentView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mHaloGestureText.setVisibility(GONE);
        mDismissContainer.setVisibility(GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ticker's width follows the screen size, known only now.
        post(this::updateResources);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeContentX();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDismissContainer.getVisibility() == VISIBLE) {
            drawAt(canvas, mDismissContainer, getDismissX(), getDismissY());
        }
        drawAt(canvas, mHaloBubble, getHaloX(), getHaloY());
        // The badge sits on the bubble's top corner that faces the screen.
        drawAt(canvas, mHaloNumberView, isLeft()
                ? getHaloX() + mHaloBubble.getMeasuredWidth() - mHaloNumberView.getMeasuredWidth()
                : getHaloX(), getHaloY());
    }

    /**
     * The views drawn here have no parent, so their own alpha is applied here.
     */
    private static void drawAt(Canvas canvas, View view, int x, int y) {
        if (view.getAlpha() == 0) return;
        int count = view.getAlpha() < 1
                ? canvas.saveLayerAlpha(null, (int) (view.getAlpha() * 255)) : canvas.save();
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restoreToCount(count);
    }

    private boolean isLeft() {
        return getHaloX() + mHaloBubble.getMeasuredWidth() / 2
                < getResources().getDisplayMetrics().widthPixels / 2;
    }

    private void placeContentX() {
        // Held, the ticker stays where it opened, so that its actions can be reached.
        if (isHaloContentExpanded()) return;
        mHaloContentView.setX(isLeft() ? getHaloX() + mHaloBubble.getMeasuredWidth()
                : getHaloX() - mHaloContentView.getWidth());
    }

    private int getDismissX() {
        return (getWidth() - mDismissContainer.getMeasuredWidth()) / 2;
    }

    private int getDismissY() {
        return getHeight() - 2 * mDismissContainer.getMeasuredHeight();
    }

    /**
     * Moves the bubble, and the ticker with it, to the halo window's position.
     */
    void setPosition(int x, int y) {
        setHaloX(x);
        setHaloY(y);
        placeContentX();
        if (!isHaloContentExpanded()) setHaloContentY(y);
        invalidate();
    }

    /**
     * Shows the notification's round icon, the badge (its number, else the count, else its type)
     * and its ticker, ready for a ping or a hold. Without a notification icon and badge go.
     */
    void setNotification(StatusBarNotification sbn, int count) {
        if (sbn == null) {
            mHaloIcon.setImageDrawable(null);
            animateHaloBatch(0, 0, ANIMATION_TIME, 0, MessageType.DEFAULT);
        } else {
            mHaloIcon.setImageBitmap(HaloHelper.createRoundIcon(getContext(), sbn));
            int number = sbn.getNotification().number;
            animateHaloBatch(count, number > 0 ? number : -1, -1, 0, sbn);
            View ticker = mHaloTickerViewFactory.createNotificationView(sbn);
            if (ticker.getParent() != mHaloContentContainer) {
                mHaloContentContainer.removeAllViews();
                mHaloContentContainer.addView(ticker);
            }
        }
        invalidate();
    }

    /**
     * Ninja mode: the bubble and its badge are hidden.
     */
    void setBubbleHidden(boolean hidden) {
        mHaloBubble.setAlpha(hidden ? 0f : 1f);
        mHaloNumberView.setAlpha(hidden ? 0f : getHaloAlpha());
        invalidate();
    }

    /**
     * The first start's intro: the bubble pops up.
     */
    void intro() {
        mBubbleAnimator.animate(ObjectAnimator.ofFloat(this, "haloScale", 0f, 1f).setDuration(2 * ANIMATION_TIME),
                new OvershootInterpolator(), null);
    }

    /**
     * The bubble pulses and shows fully for a while, with the ticker sliding in beside it when
     * ticker is true, then both rest again.
     */
    void ping(boolean ticker) {
        mBubbleAnimator.animate(ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("haloAlpha", 1f),
                PropertyValuesHolder.ofFloat("haloScale", 1f, 1.25f, 1f)).setDuration(ANIMATION_TIME),
                new DecelerateInterpolator(), null, 0, () -> rest(TICKER_TIME));
        if (!ticker) return;
        mContentYAnimator.animate(ObjectAnimator.ofInt(this, "haloContentY",
                getHaloY() + mHaloBubble.getMeasuredHeight() / 2, getHaloY()).setDuration(ANIMATION_TIME),
                new DecelerateInterpolator(), null);
        mContentAlphaAnimator.animate(ObjectAnimator.ofFloat(this, "haloContentAlpha", 1f).setDuration(ANIMATION_TIME),
                new DecelerateInterpolator(), null, 0,
                () -> mContentAlphaAnimator.animate(ObjectAnimator.ofFloat(this, "haloContentAlpha", 0f)
                        .setDuration(ANIMATION_TIME), new AccelerateInterpolator(), null, TICKER_TIME, null));
    }

    private void rest(long delay) {
        mBubbleAnimator.animate(ObjectAnimator.ofFloat(this, "haloAlpha",
                PreferenceHelper.getHaloInactiveAlpha(getContext())).setDuration(ANIMATION_TIME),
                new AccelerateInterpolator(), null, delay, null);
    }

    /**
     * Touched, the bubble shows fully at once; released, it fades back to the inactive alpha.
     */
    void setActive(boolean active) {
        if (active) {
            mBubbleAnimator.cancel(true);
            setHaloScale(1f);
            setHaloAlpha(1f);
            invalidate();
        } else {
            rest(0);
        }
    }

    /**
     * Shows the ticker expanded, with its actions, while the bubble is held, or hides it.
     */
    void showContent(boolean show) {
        setHaloContentExpanded(show);
        setContentShown(show);
        placeContentX();
    }

    /**
     * The ticker's visible action view under a point on the screen, or null.
     */
    View getActionAt(float rawX, float rawY) {
        ViewGroup actions = mHaloContentContainer.findViewById(R.id.action_container);
        if (actions == null || !actions.isShown() || getHaloContentAlpha() == 0) return null;
        int[] at = new int[2];
        for (int i = 0; i < actions.getChildCount(); i++) {
            View action = actions.getChildAt(i);
            action.getLocationOnScreen(at);
            if (action.getVisibility() == VISIBLE && rawX >= at[0] && rawX < at[0] + action.getWidth()
                    && rawY >= at[1] && rawY < at[1] + action.getHeight()) return action;
        }
        return null;
    }

    /**
     * Shows a gesture's overlay on the bubble and its word under the ticker; NONE takes both away.
     */
    void showGesture(Overlay overlay, String word) {
        setHaloOverlay(overlay, 1f);
        mHaloGestureText.setText(word);
        mHaloGestureText.setVisibility(word == null ? GONE : VISIBLE);
        updateResources();
        setContentShown(word != null);
    }

    private void setContentShown(boolean shown) {
        mContentAlphaAnimator.cancel(true);
        mContentYAnimator.cancel(true);
        setHaloContentY(getHaloY());
        setHaloContentAlpha(shown ? 1f : 0f);
    }

    void showDismiss(boolean show) {
        mDismissContainer.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            mDismissAnimator.animate(ObjectAnimator.ofFloat(this, "dismissScale", 0f, 1f).setDuration(ANIMATION_TIME),
                    new OvershootInterpolator(), null);
        }
        invalidate();
    }

    /**
     * Over the dismiss bubble, it grows and the bubble shows the trash overlay.
     */
    void setDismissHover(boolean hover) {
        setHaloOverlay(hover ? Overlay.TRASH : Overlay.NONE, 1f);
        mDismissAnimator.animate(ObjectAnimator.ofFloat(this, "dismissScale", hover ? 1.3f : 1f).setDuration(100),
                new DecelerateInterpolator(), null);
    }

    /**
     * True while the bubble's centre is within one bubble size of the dismiss bubble's centre.
     */
    boolean isOverDismiss() {
        int size = mHaloBubble.getMeasuredWidth();
        return Math.hypot(getHaloX() + size / 2f - getDismissX() - mDismissContainer.getMeasuredWidth() / 2f,
                getHaloY() + size / 2f - getDismissY() - mDismissContainer.getMeasuredHeight() / 2f) < size;
    }
}
