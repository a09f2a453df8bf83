// Stand-in for the maker's own library com.rallazo.commons (not served): view sizes and margins.
package com.rallazo.commons;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * Rounds dp times system density; sets margins only on MarginLayoutParams.
 */
public final class ViewUtil {

    private ViewUtil() {}

    public static int convertDpToPixel(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
