/*
 * Drags a child picked by the Callback along X when swipeDirection is 0, and along Y for any other
 * value. onInterceptTouchEvent follows the gesture from ACTION_DOWN and claims it past the slop.
 * onTouchEvent then moves the child's content view, optionally fading it. On release it either
 * animates the view off and reports onChildDismissed, or animates it back and reports
 * onDragCancelled. One VelocityTracker serves every gesture and is cleared at each touch-down.
 */
package com.rallazo.halo.halo.reply;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * Swipes a view along one axis: a far enough drag or a fling dismisses it, anything else snaps it
 * back. The callbacks' position is the swipe's direction: 1 toward the top or left, 0 toward the
 * bottom or right.
 */
public class SwipeHelper implements Gefingerpoken {
    private static final int X = 0;
    /**
     * Scaled by mDensityScale, e.g. at density 2.75 a fling needs more than 275 px per second.
     */
    private static final float ESCAPE_VELOCITY_DP = 100f; // dp per second
    /**
     * E.g. a view 400 px wide must be moved more than 160 px to be dismissed without a fling.
     */
    private static final float DISMISS_FRACTION = 0.4f;
    private static final int ANIMATION_DURATION = 150;

    private final int mSwipeDirection;
    private final Callback mCallback;
    private float mDensityScale;
    private float mPagingTouchSlop;

    /**
     * Cleared on every ACTION_DOWN so that velocities from earlier gestures do not mix in.
     */
    private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();
    /**
     * Rebased when the drag starts by the view's current translation, so a view still offset
     * carries on from where it is.
     */
    private float mInitialTouchPos;
    private float mInitialPerpendicularPos;
    private boolean mDragging;
    /**
     * mCurrView is the hit child handed to the callbacks; mCurrAnimView is its content view, the
     * one actually moved and faded.
     */
    private View mCurrView;
    private View mCurrAnimView;

    public SwipeHelper(int swipeDirection, Callback callback, float densityScale, float pagingTouchSlop) {
        mSwipeDirection = swipeDirection;
        mCallback = callback;
        mDensityScale = densityScale;
        mPagingTouchSlop = pagingTouchSlop;
    }

    public void setDensityScale(float densityScale) {
        mDensityScale = densityScale;
    }

    public void setPagingTouchSlop(float pagingTouchSlop) {
        mPagingTouchSlop = pagingTouchSlop;
    }

    private float getPos(MotionEvent ev) {
        return mSwipeDirection == X ? ev.getRawX() : ev.getRawY();
    }

    private float getPerpendicularPos(MotionEvent ev) {
        return mSwipeDirection == X ? ev.getRawY() : ev.getRawX();
    }

    private float getTranslation(View v) {
        return mSwipeDirection == X ? v.getTranslationX() : v.getTranslationY();
    }

    private void setTranslation(View v, float translation) {
        if (mSwipeDirection == X) v.setTranslationX(translation);
        else v.setTranslationY(translation);
    }

    private float getSize(View v) {
        return mSwipeDirection == X ? v.getWidth() : v.getHeight();
    }

    /**
     * E.g. translation -50 gives 1 and 50 gives 0; exactly 0 counts as 0.
     */
    private static int getPosition(float translation) {
        return translation < 0 ? 1 : 0;
    }

    /**
     * Claims the gesture once it moves past the paging touch slop along this helper's axis and
     * more along it than across it, so two helpers on one view never both claim it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(ev);
                mCurrView = mCallback.getChildAtPosition(ev);
                mCurrAnimView = mCurrView == null ? null : mCallback.getChildContentView(mCurrView);
                mInitialTouchPos = getPos(ev);
                mInitialPerpendicularPos = getPerpendicularPos(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrView != null && !mDragging) {
                    mVelocityTracker.addMovement(ev);
                    float delta = getPos(ev) - mInitialTouchPos;
                    float perpendicular = getPerpendicularPos(ev) - mInitialPerpendicularPos;
                    // E.g. slop 24: delta 30 across 10 claims the drag, delta 30 across 35 does
                    // not.
                    if (Math.abs(delta) > mPagingTouchSlop && Math.abs(delta) > Math.abs(perpendicular)) {
                        mDragging = true;
                        mCallback.onBeginDrag(mCurrView);
                        mInitialTouchPos = getPos(ev) - getTranslation(mCurrAnimView);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mCurrView = null;
                mCurrAnimView = null;
                break;
        }
        // Returning true makes the parent send the rest of the gesture to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a claimed drag the event goes to the intercept logic so a drag can start here;
        // with no child hit it returns false and the touch goes elsewhere.
        if (!mDragging) {
            if (mCallback.getChildAtPosition(ev) == null) return false;
            onInterceptTouchEvent(ev);
            return true;
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float delta = getPos(ev) - mInitialTouchPos;
                // A direction that cannot dismiss moves only a tenth as far when constrained.
                if (mCallback.isConstrainSwipeEnabled()
                        && !mCallback.canChildBeDismissed(getPosition(delta), mCurrView)) {
                    // E.g. with constraint on, a 200 px drag toward a direction that cannot
                    // dismiss moves the view 20 px.
                    delta /= 10;
                }
                setTranslation(mCurrAnimView, delta);
                if (mCallback.isFadeoutEnabled(getPosition(delta))) {
                    float size = getSize(mCurrAnimView);
                    // E.g. size 400 and delta 100 give alpha 0.75; past the size it stays 0, and a
                    // size of 0 skips the division.
                    mCurrAnimView.setAlpha(size == 0 ? 1 : Math.max(0, 1 - Math.abs(delta) / size));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives pixels per second, the unit of the escape velocity times density.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mSwipeDirection == X
                        ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
                float translation = getTranslation(mCurrAnimView);
                // The direction comes from the final translation, not from the velocity.
                int position = getPosition(translation);
                boolean farEnough = Math.abs(translation) > DISMISS_FRACTION * getSize(mCurrAnimView);
                // A fling only counts when it points the same way as the view was moved.
                boolean fling = Math.abs(velocity) > ESCAPE_VELOCITY_DP * mDensityScale
                        && (velocity < 0) == (translation < 0);
                // A cancel always snaps back.
                boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mCallback.canChildBeDismissed(position, mCurrView) && (farEnough || fling);
                if (dismiss) {
                    dismissChild(position, mCurrView, mCurrAnimView, translation);
                } else {
                    snapChild(mCurrView, mCurrAnimView);
                }
                mDragging = false;
                mCurrView = null;
                mCurrAnimView = null;
                break;
        }
        return true;
    }

    private void dismissChild(int position, View view, View animView, float translation) {
        // Moves at least the view's full size, so it leaves its bounds before onChildDismissed
        // runs at the end.
        float target = Math.signum(translation) * Math.max(getSize(animView), Math.abs(translation));
        (mSwipeDirection == X ? animView.animate().translationX(target) : animView.animate().translationY(target))
                .setDuration(ANIMATION_DURATION)
                .withEndAction(() -> mCallback.onChildDismissed(position, view))
                .start();
    }

    private void snapChild(View view, View animView) {
        (mSwipeDirection == X ? animView.animate().translationX(0) : animView.animate().translationY(0))
                .alpha(1)
                .setDuration(ANIMATION_DURATION)
                .start();
        // Reported at once, not when the snap animation ends.
        mCallback.onDragCancelled(view);
    }

    /**
     * Position arguments are 1 for top or left and 0 for bottom or right, as getPosition gives.
     */
    public interface Callback {
        View getChildAtPosition(MotionEvent ev);

        View getChildContentView(View v);

        void onBeginDrag(View v);

        void onChildDismissed(int position, View v);

        void onDragCancelled(View v);

        boolean canChildBeDismissed(int position, View v);

        boolean isConstrainSwipeEnabled();

        boolean isFadeoutEnabled(int position);
    }
}
