/*
 * Offers the pie actions as a list and hands the chosen one to the caller's callback, in one of
 * three ways: directly, as null for the "none" entry, or after a second step. Choosing an
 * application opens ApplicationPickerDialog and wraps the picked package as an app action.
 * Choosing a shortcut starts the system activity picker through the host PieManagerActivity, which
 * passes results back here while this object is registered as its listener.
 */
package com.rallazo.halo.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.R;
import com.rallazo.halo.activities.PieManagerActivity;
import com.rallazo.halo.helper.ShortcutHelper;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.pie.PieActionExecutor;
import com.rallazo.halo.pie.PieActionHelper;

import java.util.ArrayList;
import java.util.List;

public class AddPieItemDialog implements PieManagerActivity.ActivityResultListener {

    private final PieManagerActivity mActivity;
    private final AddPieItemCallback mCallback;

    public AddPieItemDialog(PieManagerActivity activity, AddPieItemCallback callback) {
        mActivity = activity;
        mCallback = callback;
        new MaterialDialog.Builder(mActivity)
                .title(mActivity.getString(R.string.add_pie_item_dialog_title))
                .negativeText(mActivity.getString(R.string.md_cancel_label))
                .items(getActionNames())
                .itemsCallback((materialDialog, view, position, text) -> {
                    // The tapped position indexes a fresh call to getActions, so that call and
                    // getActionNames must return the actions in the same order.
                    PieAction action = PieActionHelper.getActions(mActivity).get(position);
                    // Entries are told apart by comparing their display name with string
                    // resources, not by any type field.
                    if(action.name.equals(mActivity.getString(R.string.choose_an_application))){
                        new ApplicationPickerDialog(mActivity, appInfo -> {
                            // The new app action gets an empty string first, then the app type,
                            // the package name and the app name.
                            PieAction pieAction = new PieAction("", PieActionExecutor.TYPE_APP, appInfo.packageName, appInfo.appName);
                            mCallback.itemAdded(pieAction);
                        });
                    } else if(action.name.equals(mActivity.getString(R.string.pick_an_shortcut))) {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                        pickIntent.putExtra(Intent.EXTRA_INTENT, shortcutIntent);
                        pickIntent.putExtra(Intent.EXTRA_TITLE, mActivity.getString(R.string.pick_an_shortcut));
                        // Registration must come before the launch so the result reaches
                        // onActivityResult; the listener is removed only there.
                        mActivity.registerActivityResultListener(this);
                        mActivity.startActivityForResult(pickIntent, 1100);
                    } else if(action.name.equals(mActivity.getString(R.string.pie_action_none))) {
                        mCallback.itemAdded(null);
                    } else {
                        mCallback.itemAdded(action);
                    }
                })
        .show();
    }

    private List<String> getActionNames() {
        List<String> actionNames = new ArrayList<>();

        for(PieAction action : PieActionHelper.getActions(mActivity)) {
            actionNames.add(action.name);
        }

        return actionNames;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns null data; nothing is added and the listener goes.
        if(data == null) {
            mActivity.unregisterActivityResultListener(this);
            return;
        }
        // The request code is not checked and 1100 is used both times. For a shortcut this method
        // therefore runs twice: first with the picker's choice, then with the result of the
        // relaunched activity.
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) {
            // the picked shortcut activity still has to be launched to create the shortcut
            try {
                mActivity.startActivityForResult(data, 1100);
            } catch (ActivityNotFoundException e) {
            }
            return;
        }
        // The shortcut intent is turned into a URI string with toUri(0), and that string becomes
        // the action's value.
        String uri = intent.toUri(0);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        String icon = ShortcutHelper.createShortcutIconString(mActivity, data);

        PieAction pieAction = new PieAction(icon, PieActionExecutor.TYPE_SHORTCUT, uri, name);

        mCallback.itemAdded(pieAction);

        // Unregistering comes after the callback, so the listener ends only once a shortcut has
        // been delivered or the picker was cancelled.
        mActivity.unregisterActivityResultListener(this);
    }

    /**
     * Receives the chosen action; null means the "none" entry was picked.
     */
    public interface AddPieItemCallback {
        void itemAdded(PieAction action);
    }

}
