package com.rallazo.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerImpl;

import com.rallazo.halo.halo.Halo;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.pie.PieTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniqueControlsServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private List<View> attached(Class<?> type) {
        WindowManagerImpl wm = (WindowManagerImpl) mContext.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (type.isInstance(view)) views.add(view);
        return views;
    }

    private void broadcast(String action) {
        mContext.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsSwitchHaloAndPie() {
        Robolectric.buildService(UniqueControlsService.class).create();
        assertTrue(attached(Halo.class).isEmpty());

        broadcast(Constants.BROADCASTS.TURN_HALO_ON);
        assertTrue(PreferenceHelper.isHaloEnabled(mContext));
        assertEquals(1, attached(Halo.class).size());

        broadcast(Constants.BROADCASTS.TOGGLE_PIE);
        assertTrue(PreferenceHelper.isPieEnabled(mContext));
        assertEquals(1, attached(PieTrigger.class).size());

        broadcast(Constants.BROADCASTS.TURN_HALO_OFF);
        assertFalse(PreferenceHelper.isHaloEnabled(mContext));
        assertTrue(attached(Halo.class).isEmpty());
    }

    @Test
    public void updateHaloStateReattachesTheHalo() {
        PreferenceHelper.setHaloEnabled(mContext, true);
        Robolectric.buildService(UniqueControlsService.class).create();
        View first = attached(Halo.class).get(0);

        broadcast(UniqueControlsService.ACTION_UPDATE_HALO_STATE);

        List<View> halos = attached(Halo.class);
        assertEquals(1, halos.size());
        assertNotSame(first, halos.get(0));
    }
}
