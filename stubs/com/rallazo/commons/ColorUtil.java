// Stand-in for the maker's own library com.rallazo.commons (not served): colour arithmetic.
package com.rallazo.commons;

import android.graphics.Color;

public final class ColorUtil {

    private ColorUtil() {}

    /** The colour with its alpha replaced by alpha (0..1). */
    public static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
