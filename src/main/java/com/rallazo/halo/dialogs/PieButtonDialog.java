/*
 * Shows one pie button's long-press action and lets the user replace it. The title is the
 * short-press action's name, and the single list item shows the current long-press action or
 * "none". Tapping that item opens AddPieItemDialog; its result is written into the button, then
 * the caller is notified through OnHolderChangedCallback.
 */
package com.rallazo.halo.dialogs;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.R;
import com.rallazo.halo.activities.PieManagerActivity;
import com.rallazo.halo.model.PieButton;

import java.util.ArrayList;
import java.util.List;

public class PieButtonDialog {

    private final PieManagerActivity mActivity;
    private final PieButton mActionHolder;

    private final OnHolderChangedCallback mCallback;

    public PieButtonDialog(PieManagerActivity activity, PieButton actionHolder, OnHolderChangedCallback callback){
        mActivity = activity;
        mActionHolder = actionHolder;
        mCallback = callback;

        new MaterialDialog.Builder(mActivity)
                .title(actionHolder.shortPressAction.name)
                .negativeText(mActivity.getString(R.string.dialog_close))
                .items(getList())
                .itemsCallback((materialDialog, view, position, text) -> {
                    // Position 0 is the only item, because getList always adds exactly one entry.
                    if(position == 0)
                        new AddPieItemDialog(mActivity, (action) -> {
                            // action is null when "none" was chosen, and getList then shows the
                            // none label for it.
                            actionHolder.longPressAction = action;
                            mCallback.onHolderChanged();
                        });
                })
                .show();
    }

    private List<String> getList() {
        List<String> actions = new ArrayList<>();
        if(mActionHolder.longPressAction == null) {
            actions.add(mActivity.getString(R.string.pie_action_long_click) + " " + mActivity.getString(R.string.pie_action_none));
        } else {
            actions.add(mActivity.getString(R.string.pie_action_long_click) + " " + mActionHolder.longPressAction.name);
        }
        return actions;
    }

    /**
     * Called after the button's long-press action has been changed in place; the dialog stores the
     * change nowhere else.
     */
    public interface OnHolderChangedCallback {
        void onHolderChanged();
    }
}
