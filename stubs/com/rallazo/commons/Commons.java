// Stand-in for the maker's own library com.rallazo.commons (not served): keeps the application
// context for the static helpers beside it.
package com.rallazo.commons;

import android.content.Context;

public final class Commons {

    private static Context sContext;

    private Commons() {}

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    static Context getContext() {
        return sContext;
    }
}
