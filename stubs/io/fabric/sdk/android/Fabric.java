// Plain stand-in for the Fabric crash-reporting SDK (a service, not served): starting it records
// the kits and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] sKits = new Object[0];

    public static void with(Context context, Object... kits) {
        sKits = kits;
    }
}
