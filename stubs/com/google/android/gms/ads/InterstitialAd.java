// Plain stand-in for an ad service's interstitial (the ad SDK is an outside service, not served):
// it shows nothing real, only a plain dialog saying that an ad would appear here.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {

    private final Context mContext;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setMessage("Ad stand-in: an interstitial ad would show here.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
