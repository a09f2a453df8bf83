/*
 * Robolectric tests of PieActionExecutor.executeAction. An unknown global action and two malformed
 * shortcut intents must each show the app's error toast and start nothing. The Wi-Fi toggle action
 * must flip WifiManager's state on each run.
 */
package com.rallazo.halo.pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.rallazo.halo.R;
import com.rallazo.halo.model.PieAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J11: the branches of PieActionExecutor that PieController.executeAction reaches. */
@RunWith(RobolectricTestRunner.class)
public class PieActionExecutorTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh Application, so the toast count and started activities
     * begin empty here.
     */
    private final PieActionExecutor mExecutor = new PieActionExecutor(mApp);

    @Test
    public void unknownGlobalActionAndMalformedShortcutsShowTheErrorToast() {
        String error = mApp.getString(R.string.error);
        mExecutor.executeAction(new PieAction("", "#global#", "#nothing#", ""));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // Neither intent string ends with ";end", which the intent: URI form needs. The first one
        // also starts with the #shortcut# tag.
        mExecutor.executeAction(new PieAction("", "#shortcut#", "#shortcut#intent:#Intent;action=x", ""));
        mExecutor.executeAction(new PieAction("", "#floating_shortcut#", "intent:#Intent;action=x", ""));
        // shownToastCount counts every toast since the test began: one from the global action plus
        // one for each shortcut, 1 + 2 = 3.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // A bad shortcut must launch nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void wifiToggleFlipsTheState() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        PieAction toggle = PieActionHelper.getAction(mApp, "#toggle_wifi#");
        // The test reads the starting state rather than assuming it, so it holds whether Wi-Fi
        // starts on or off.
        boolean before = wifi.isWifiEnabled();
        mExecutor.executeAction(toggle);
        assertEquals(!before, wifi.isWifiEnabled());
        mExecutor.executeAction(toggle);
        assertEquals(before, wifi.isWifiEnabled());
    }
}
