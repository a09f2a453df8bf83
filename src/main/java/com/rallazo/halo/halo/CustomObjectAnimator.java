package com.rallazo.halo.halo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

/**
 * Runs one animation at a time for a halo effect: starting a new one cancels the running one. The
 * bubble, badge and dismiss views have no parent and are drawn by the effect itself, so every frame
 * redraws the effect.
 */
class CustomObjectAnimator {
    private final HaloEffectBase mEffect;
    private ValueAnimator mAnimator;
    private Runnable mEndAction;

    CustomObjectAnimator(HaloEffectBase effect) {
        mEffect = effect;
    }

    void animate(ValueAnimator animator, TimeInterpolator interpolator,
                 ValueAnimator.AnimatorUpdateListener updateListener) {
        animate(animator, interpolator, updateListener, 0, null);
    }

    /**
     * The end action runs only when the animation finishes on its own, so it may start the next
     * animation on this animator.
     */
    void animate(ValueAnimator animator, TimeInterpolator interpolator,
                 ValueAnimator.AnimatorUpdateListener updateListener,
                 long startDelay, Runnable endAction) {
        cancel(true);
        mAnimator = animator;
        mEndAction = endAction;
        animator.setInterpolator(interpolator);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(a -> mEffect.invalidate());
        if (updateListener != null) animator.addUpdateListener(updateListener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (a != mAnimator) return;
                mAnimator = null;
                Runnable end = mEndAction;
                mEndAction = null;
                if (end != null) end.run();
            }
        });
        animator.start();
    }

    /**
     * Stops the running animation where it is. With dropEndAction false its end action still runs.
     */
    void cancel(boolean dropEndAction) {
        if (mAnimator == null) return;
        if (dropEndAction) mEndAction = null;
        mAnimator.cancel();
        mAnimator = null;
    }
}
