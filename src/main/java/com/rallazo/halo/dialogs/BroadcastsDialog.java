/*
 * Lists the broadcast action strings from Constants.BROADCASTS and copies the tapped one to the
 * clipboard as plain text, then confirms with a toast. The dialog is built and shown in the
 * constructor, and its negative button only closes it.
 */
package com.rallazo.halo.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.Constants;
import com.rallazo.halo.R;

import java.util.ArrayList;
import java.util.List;

public class BroadcastsDialog {

    public BroadcastsDialog(AppCompatActivity activity) {
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.broadcast_intents))
                .negativeText(activity.getString(R.string.dialog_close))
                .items(getActions())
                .itemsCallback((dialog, itemView, position, text) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is the dialog title, and the text is exactly the tapped item,
                    // so the copied value equals the Constants entry.
                    ClipData clip = ClipData.newPlainText(activity.getString(R.string.broadcast_intents), text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, activity.getString(R.string.intent_copied), Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Returns six actions in a fixed order: halo on, off and toggle, then the same three for pie.
     * This is the order in which they appear in the list.
     */
    private List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add(Constants.BROADCASTS.TURN_HALO_ON);
        actions.add(Constants.BROADCASTS.TURN_HALO_OFF);
        actions.add(Constants.BROADCASTS.TOGGLE_HALO);
        actions.add(Constants.BROADCASTS.TURN_PIE_ON);
        actions.add(Constants.BROADCASTS.TURN_PIE_OFF);
        actions.add(Constants.BROADCASTS.TOGGLE_PIE);
        return actions;
    }

}
