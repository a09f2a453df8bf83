package com.rallazo.halo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.AppTesting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the screen tests and the start share: taps on lists, preferences and dialogs. */
public final class Ui {

    private Ui() {}

    /** Drops the process-wide state an earlier test left and runs AsyncTasks in place. */
    public static void reset() {
        AppTesting.resetStatics();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Makes anjlab's purchase cache hold the full version, as a restored purchase would. */
    public static void buyFullVersion() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.rallazo.halo_preferences.products.cache.v2_6",
                        "com.rallazo.halo.full_version>>>>>{}>>>>>signature")
                .commit();
    }

    /** The list a screen shows as its content. */
    public static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a preference list, as the user would. */
    public static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps (or long-presses) the row holding this text, scrolling the list to it. */
    public static void clickRow(RecyclerView list, String text, boolean longPress) {
        idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && hasText(row.itemView, text)) {
                if (longPress) row.itemView.performLongClick(); else row.itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    public static MaterialDialog latestMaterialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    /** Picks an entry of the latest list dialog. */
    public static void pick(String text) {
        clickRow(latestMaterialDialog().getRecyclerView(), text, false);
    }
}
