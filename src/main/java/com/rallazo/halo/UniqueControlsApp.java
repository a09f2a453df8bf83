/*
 * Application startup: initialises Commons and Crashlytics, switches both overlays off when the
 * stored version number differs, then restores billing state.
 */
package com.rallazo.halo;

import android.app.Application;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.rallazo.commons.Commons;
import com.rallazo.halo.helper.BillingHelper;
import com.rallazo.halo.helper.PreferenceHelper;

import io.fabric.sdk.android.Fabric;

public class UniqueControlsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Commons.init(this);

        Fabric.with(this, new Crashlytics());

        // turn halo and pie off if the saved version differs
        int savedVersion = PreferenceHelper.getSavedVersion(this);
        if (savedVersion != 2303) {
            PreferenceHelper.setHaloEnabled(this, false);
            PreferenceHelper.setIsPieEnabled(this, false);
            // The number is saved after the reset, so the reset runs once per mismatch and not on
            // every launch.
            PreferenceHelper.setSavedVersion(this, 2303);
        }

        // AsyncTask's background executor runs the restore, so onCreate does not wait for it.
        AsyncTask.execute(() -> BillingHelper.restore(this));
    }
}
