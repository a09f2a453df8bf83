/*
 * Shows the licence notices from the raw notices resource in an AppCompat-styled dialog that has a
 * close button.
 */
package com.rallazo.halo.dialogs;

import android.support.v7.app.AppCompatActivity;

import com.rallazo.halo.R;

import de.psdev.licensesdialog.LicensesDialog;

public class LicencesDialog {

    public LicencesDialog(AppCompatActivity activity) {
        new LicensesDialog.Builder(activity)
                .setTitle("Licences")
                .setCloseText(R.string.dialog_close)
                .setNotices(R.raw.notices)
                .build()
                .showAppCompat();
    }

}
