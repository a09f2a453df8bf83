// Plain stand-in for the Fabric crash-reporting SDK (a service, not served): starting it sends
// nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
