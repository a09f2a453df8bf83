/*
 * Starts activities, or sends pending intents, as new tasks carrying the floating-window flag, and
 * opens the system's global search. A cancelled pending intent or a missing search activity is
 * logged and ignored; starting a plain intent is not guarded.
 */
package com.rallazo.halo.util;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.rallazo.halo.Constants;

import timber.log.Timber;

/**
 * Starts what the halo and the pie open, as new tasks marked to float.
 */
public class Navigator {

    public static void launch(Context context, Intent intent) {
        // Changes the caller's intent in place. New-task is needed because the context may not be
        // an activity.
        intent.addFlags(Constants.FLAG_FLOATING_WINDOW | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launch(Context context, PendingIntent pendingIntent) {
        // A pending intent cannot be edited, so the flags go in a fill-in intent that send merges
        // with it.
        Intent fillIn = new Intent()
                .addFlags(Constants.FLAG_FLOATING_WINDOW | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Timber.e(e, "pending intent cancelled");
        }
    }

    public static void showGlobalSearchOverlay(Context context) {
        try {
            // Global search gets only the new-task flag, not the floating one.
            context.startActivity(new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "no global search");
        }
    }
}
