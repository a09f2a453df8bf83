package com.rallazo.halo.halo.reply;

import android.view.MotionEvent;
import android.view.View;

// PLACEHOLDER: compile-only until the halo issue lands.
public class SwipeHelper implements Gefingerpoken {
    public SwipeHelper(int direction, Callback callback, float densityScale, float pagingTouchSlop) {}

    public void setDensityScale(float densityScale) {}

    public void setPagingTouchSlop(float pagingTouchSlop) {}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return false; }

    @Override
    public boolean onTouchEvent(MotionEvent ev) { return false; }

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
