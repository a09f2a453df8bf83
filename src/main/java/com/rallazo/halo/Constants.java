/*
 * Shared constants: the action strings that UniqueControlsService's receivers listen for, default
 * overlay colours for the halo and the pie, a window launch flag mask, and the store listing
 * values.
 */
package com.rallazo.halo;

import android.content.Intent;
import android.graphics.Color;

import com.rallazo.commons.ColorUtil;
import com.rallazo.materialistic.MaterialColor;

public interface Constants {
    String PACKAGE_NAME = "com.rallazo.halo";

    /**
     * Two Intent flags combined with bitwise OR into one mask that callers can add to a launch
     * intent.
     */
    int FLAG_FLOATING_WINDOW = Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT;

    interface BROADCASTS {
        String TURN_HALO_ON = "com.rallazo.halo.TURN_HALO_ON";
        String TURN_HALO_OFF = "com.rallazo.halo.TURN_HALO_OFF";
        String TOGGLE_HALO = "com.rallazo.halo.TOGGLE_HALO";

        String TURN_PIE_ON = "com.rallazo.halo.TURN_PIE_ON";
        String TURN_PIE_OFF = "com.rallazo.halo.TURN_PIE_OFF";
        String TOGGLE_PIE = "com.rallazo.halo.TOGGLE_PIE";
    }

    interface HALO_COLORS {
        /**
         * The parsed colour goes through ColorUtil.withAlpha at 0.75f, computed once when this
         * interface is first loaded.
         */
        int DEFAULT_BUBBLE_COLOR = ColorUtil.withAlpha(
                Color.parseColor("#fff5f5f5"), 0.75f);
        int DEFAULT_BADGE_COLOR = MaterialColor.Red._300.getAsColor();
    }

    interface PIE_COLORS {

        int DEFAULT_ITEM_COLOR_NORMAL = Color.parseColor("#65000000");
        int DEFAULT_ITEM_COLOR_PRESSED = Color.parseColor("#65ffffff");
        int DEFAULT_OUTLINES_COLOR = Color.parseColor("#55ffffff");
        int DEFAULT_STATUS_COLOR = Color.parseColor("#aaffffff");
        int DEFAULT_SNAP_COLOR = Color.parseColor("#aaffffff");
        int DEFAULT_CHEVRON_COLOR = Color.parseColor("#aaffffff");

    }

    interface GOOGLE_PLAY {
        String URL = "https://play.google.com/store/apps/details?id=com.rallazo.halo";
        String LICENSE_KEY = "YOUR_LICENSE_KEY";
    }
}
