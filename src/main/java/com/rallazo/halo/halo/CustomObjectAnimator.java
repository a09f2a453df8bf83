package com.rallazo.halo.halo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.animation.TimeInterpolator;

// PLACEHOLDER: compile-only until the halo issue lands.
public class CustomObjectAnimator {
    public CustomObjectAnimator(HaloEffectBase effect) {}

    public void animate(Animator animator, TimeInterpolator interpolator, ValueAnimator.AnimatorUpdateListener listener) {}

    public void animate(Animator animator, TimeInterpolator interpolator, ValueAnimator.AnimatorUpdateListener listener,
                        long startDelay, Runnable endAction) {}

    public void cancel(boolean unlock) {}
}
