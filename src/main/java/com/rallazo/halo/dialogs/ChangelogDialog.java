/*
 * Shows the dialog_changelog layout in a dialog with a single close button; the whole content
 * comes from that layout.
 */
package com.rallazo.halo.dialogs;

import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.R;

public class ChangelogDialog {

    public ChangelogDialog(AppCompatActivity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.about_title_changelog)
                .positiveText(activity.getString(R.string.dialog_close))
                .customView(R.layout.dialog_changelog, false)
                .show();
    }

}
