package com.rallazo.halo.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.R;

/**
 * Shows a prompt about the overlay permission and, on confirm, opens the system screen that grants
 * it to this app.
 */
public class SystemOverlayDialog {

    public SystemOverlayDialog(final AppCompatActivity activity) {
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.system_overlay_title))
                .content(activity.getString(R.string.system_overlay_message))
                .positiveText(activity.getString(R.string.dialog_positive))
                .negativeText(activity.getString(R.string.dialog_negative))
                .onPositive((dialog, which) -> {
                    // The toast is shown before leaving, so the user sees the reminder while the
                    // settings screen opens.
                    Toast.makeText(activity, activity.getString(R.string.permission_come_back), Toast.LENGTH_LONG).show();
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(activity, activity.getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }


}
