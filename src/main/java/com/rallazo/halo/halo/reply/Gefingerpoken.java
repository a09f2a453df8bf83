package com.rallazo.halo.halo.reply;

import android.view.MotionEvent;

/*
 * Simple fingerpoken-like interface for plugging touches into a View.
 */
public interface Gefingerpoken {
    /**
     * Same meaning as the ViewGroup method: returning true claims the rest of the gesture.
     */
    boolean onInterceptTouchEvent(MotionEvent ev);

    boolean onTouchEvent(MotionEvent ev);
}
