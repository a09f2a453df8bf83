/*
 * Checks how the service reacts to broadcasts and to destruction by looking up its overlay windows
 * through AppTesting.window(). One test switches the halo on and off and toggles the pie, then
 * destroys the service and expects the pie trigger window to be gone. The other checks that the
 * update-halo-state action leaves a Halo window in place that is a new instance. Each test first
 * calls AppTesting.resetStatics(), so both start from the same state.
 */
package com.rallazo.halo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rallazo.halo.halo.Halo;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.pie.PieTrigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class UniqueControlsServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTesting.resetStatics();
    }

    /**
     * Delivery is queued on the main looper, so the looper is idled before returning so that
     * receivers, and anything they post, have run before the assertions.
     */
    private void broadcast(String action) {
        mContext.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsSwitchHaloAndPie() {
        // Neither preference is set before creation, so no Halo window is expected yet.
        ServiceController<UniqueControlsService> service = Robolectric.buildService(UniqueControlsService.class).create();
        assertNull(AppTesting.window(Halo.class));

        broadcast(Constants.BROADCASTS.TURN_HALO_ON);
        assertTrue(PreferenceHelper.isHaloEnabled(mContext));
        assertNotNull(AppTesting.window(Halo.class));

        broadcast(Constants.BROADCASTS.TOGGLE_PIE);
        assertTrue(PreferenceHelper.isPieEnabled(mContext));
        assertNotNull(AppTesting.window(PieTrigger.class));

        broadcast(Constants.BROADCASTS.TURN_HALO_OFF);
        assertFalse(PreferenceHelper.isHaloEnabled(mContext));
        assertNull(AppTesting.window(Halo.class));

        // Destroying the service must also remove the pie trigger window added by the toggle.
        service.destroy();
        assertNull(AppTesting.window(PieTrigger.class));
    }

    @Test
    public void updateHaloStateReattachesTheHalo() {
        // The halo is enabled before creation, so the service has a Halo window to replace.
        PreferenceHelper.setHaloEnabled(mContext, true);
        Robolectric.buildService(UniqueControlsService.class).create();
        Halo first = AppTesting.window(Halo.class);

        broadcast(UniqueControlsService.ACTION_UPDATE_HALO_STATE);

        assertNotNull(AppTesting.window(Halo.class));
        // assertNotSame checks object identity, so re-adding the same instance would fail this
        // check.
        assertNotSame(first, AppTesting.window(Halo.class));
    }
}
