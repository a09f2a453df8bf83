package com.rallazo.halo.pie;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

// PLACEHOLDER: compile-only until the pie issue lands.
public class PieMenu extends FrameLayout {
    public PieMenu(Context context, PieController controller) { super(context); }

    public void addItem(PieItem item) {}

    public void addItemSecond(PieItem item) {}

    public void setCenter(int x, int y) {}

    public void show(boolean show) {}

    @Override
    public boolean onTouchEvent(MotionEvent event) { return false; }

    public void cleanUp() {}
}
