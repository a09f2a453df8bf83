/*
 * Checks what the application does at start-up with a stored version number. A stored version
 * other than 2303 switches both the halo and the pie off and stores 2303, while 2303 itself leaves
 * both on.
 */
package com.rallazo.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallazo.halo.helper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UniqueControlsAppTest {

    /**
     * Robolectric has already created the application, so onCreate is called a second time here,
     * after the preferences are set, and this is the call being checked.
     */
    private static void start(Context context, int savedVersion) {
        PreferenceHelper.setSavedVersion(context, savedVersion);
        PreferenceHelper.setHaloEnabled(context, true);
        PreferenceHelper.setIsPieEnabled(context, true);
        UniqueControlsApp app = (UniqueControlsApp) RuntimeEnvironment.getApplication();
        app.onCreate();
    }

    @Test
    public void startWithOtherVersionTurnsHaloAndPieOff() {
        Context context = RuntimeEnvironment.getApplication();
        start(context, 2200);
        assertFalse(PreferenceHelper.isHaloEnabled(context));
        assertFalse(PreferenceHelper.isPieEnabled(context));
        assertEquals(2303, PreferenceHelper.getSavedVersion(context));
    }

    @Test
    public void startWithSameVersionKeepsHaloAndPie() {
        Context context = RuntimeEnvironment.getApplication();
        start(context, 2303);
        assertTrue(PreferenceHelper.isHaloEnabled(context));
        assertTrue(PreferenceHelper.isPieEnabled(context));
    }
}
