package com.rallazo.halo.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service through which the pie performs global actions.
 */
public class GlobalActions extends AccessibilityService {

    private static GlobalActions sConnected;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sConnected = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sConnected == this) sConnected = null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public static boolean isConnected() {
        return sConnected != null;
    }

    /**
     * Runs the global action on the connected service; false while none is connected.
     */
    public static boolean performAction(int action) {
        return sConnected != null && sConnected.performGlobalAction(action);
    }
}
