// Stand-in for the maker's own library com.rallazo.materialistic (not served): text and icon
// colours that stay readable on a given background.
package com.rallazo.materialistic;

import android.content.Context;
import android.graphics.Color;

public final class MaterialColorHelper {

    private MaterialColorHelper() {}

    private static boolean isLight(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return Color.alpha(color) < 128 || luminance > 0.5;
    }

    public static int getPrimaryTextColorFor(Context context, int background) {
        return isLight(background) ? 0xde000000 : 0xffffffff;
    }

    public static int getSecondaryTextColorFor(Context context, int background) {
        return isLight(background) ? 0x8a000000 : 0xb3ffffff;
    }

    public static int getIconColor(Context context, boolean dark) {
        return dark ? 0xffffffff : 0x8a000000;
    }
}
