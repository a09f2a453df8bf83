// Stand-in for the maker's own library com.rallazo.commons (not served): screen state.
package com.rallazo.commons;

import android.content.res.Configuration;

public final class ScreenUtil {

    private ScreenUtil() {}

    public static boolean isLandscape() {
        return Commons.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
