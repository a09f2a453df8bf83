// Stand-in for the maker's own library com.rallazo.commons (not served): SDK level checks.
package com.rallazo.commons;

import android.os.Build;

public final class SdkUtil {

    private SdkUtil() {}

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
