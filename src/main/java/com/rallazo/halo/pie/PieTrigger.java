/*
 * Provides a thin strip view along a screen edge that opens the pie. At construction it creates a
 * PieController and adds it as a hidden full-screen overlay window. It then forwards every touch
 * on the strip to that controller, so the first touch opens the pie. getWMParams gives the strip's
 * own window layout, sized from the trigger preferences and the chosen edge. While attached to a
 * window it listens for preference changes and broadcasts a pie update for the trigger keys.
 * Outside startup it stays black for 1.5 seconds so its position can be seen.
 */
package com.rallazo.halo.pie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.rallazo.commons.ViewUtil;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.util.Utils;

public class PieTrigger extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int DEFAULT_TRIGGER_WIDTH = 1000;
    public static final int DEFAULT_TRIGGER_HEIGHT = 12;

    private UniqueControlsService mService;
    private PieController mPieController;
    private WindowManager mWindowManager;

    /**
     * Set once in the constructor through the landscape remap; it picks the strip's shape and
     * gravity.
     */
    private int mOrientation;
    /**
     * Both values are in dp. The width runs along the edge and the height runs across it, so the
     * side edges swap them.
     */
    private int mTriggerHeight;
    private int mTriggerWidth;
    /**
     * Keeps the preference listener from being registered or unregistered twice.
     */
    private boolean mAttachedToWindow;
    /**
     * Makes attach do nothing until detach resets it.
     */
    private boolean mPieAttached;

    public PieTrigger(UniqueControlsService service, boolean startup) {
        super(service);
        setBackgroundColor(Color.BLACK);
        mService = service;
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mOrientation = PieHelper.getPieOrientation(getContext());
        mTriggerHeight = PreferenceHelper.getPieTriggerHeight(getContext());
        mTriggerWidth = PreferenceHelper.getPieTriggerWidth(getContext());
        attach();
        // Outside startup the strip is black at first and turns transparent after 1500 ms; at
        // startup it is transparent at once.
        if (!startup) postDelayed(() -> setBackgroundColor(Color.TRANSPARENT), 1500);
        else setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the four trigger-related keys broadcast an update; other keys are ignored.
        switch (key) {
            case PreferenceHelper.PIE_TRIGGER_HEIGHT:
            case PreferenceHelper.PIE_TRIGGER_WIDTH:
            case PreferenceHelper.PIE_ALWAYS_BOTTOM:
            case PreferenceHelper.PIE_CENTER:
                getContext().sendBroadcast(new Intent(UniqueControlsService.ACTION_UPDATE_PIE_STATE));
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttachedToWindow) {
            PreferenceHelper.getPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
            mAttachedToWindow = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttachedToWindow) {
            PreferenceHelper.getPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
            mAttachedToWindow = false;
        }
    }

    boolean isShowing() {
        // Returns false once detached, because the controller is then null.
        return mPieController != null && mPieController.isShowing();
    }

    private void attach() {
        if (mPieAttached) return;
        mPieAttached = true;
        mPieController = new PieController(mService, mOrientation);

        // A full-screen overlay that cannot take focus and passes touches outside itself on. It
        // keeps the screen on while shown, but the controller starts GONE, so nothing is covered
        // until the pie opens.
        LayoutParams wmParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                        Utils.getOverlayFlag(),
                        LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_KEEP_SCREEN_ON
                        | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        PixelFormat.TRANSLUCENT);
        try {
            mWindowManager.addView(mPieController, wmParams);
        } catch (Exception e) {}
    }

    /**
     * Cleans the controller up before removing its window. Nulling the field lets a later attach
     * create a fresh one. removeView throws IllegalArgumentException when the view is not in the
     * window manager.
     */
    public void detach() {
        if (mPieController == null) return;
        mPieController.cleanUp();
        try {
            mWindowManager.removeView(mPieController);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mPieController = null;
        mPieAttached = false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, not only rotation, makes the service re-place the pie.
        mService.reorientPie();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false after detach, since there is no controller to handle the event.
        return mPieController != null && mPieController.onTouchEvent(ev);
    }

    /**
     * Example on the bottom edge with width 200 and height 12: the window is 200dp by 12dp in
     * pixels, centred horizontally. The left and right edges swap the two sizes and centre
     * vertically. Any other orientation gives a 0 by 0 window.
     */
    public LayoutParams getWMParams() {
        int x, y;
        int gravity = 0;

        switch (mOrientation) {
            case Gravity.BOTTOM:
                x = ViewUtil.convertDpToPixel(mTriggerWidth);
                y = ViewUtil.convertDpToPixel(mTriggerHeight);
                gravity |= Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
            case Gravity.RIGHT:
                x = ViewUtil.convertDpToPixel(mTriggerHeight);
                y = ViewUtil.convertDpToPixel(mTriggerWidth);
                gravity |= Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case Gravity.LEFT:
                x = ViewUtil.convertDpToPixel(mTriggerHeight);
                y = ViewUtil.convertDpToPixel(mTriggerWidth);
                gravity |= Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            default:
                // should never reach here
                x = 0;
                y = 0;
                break;
        }

        LayoutParams wp = new LayoutParams(
                x,
                y,
                Utils.getOverlayFlag(),
                LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | LayoutParams.FLAG_SPLIT_TOUCH
                | LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        // Leaves the soft keyboard's state and any window resizing unchanged.
        wp.softInputMode = LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        // The gravity is combined with the default value of a new LayoutParams.
        wp.gravity |= gravity;
        return wp;
    }

}
