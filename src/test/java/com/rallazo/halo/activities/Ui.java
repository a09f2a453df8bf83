package com.rallazo.halo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.provider.NotificationBlacklist;
import com.rallazo.halo.provider.PieManager;
import com.rallazo.halo.provider.PinnedApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** What the screen tests and the start share: a clean process, installed apps, taps. */
public final class Ui {

    private Ui() {}

    /** Drops the process-wide state an earlier test left and runs AsyncTasks in place. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {PackageHelper.class, NotificationBlacklist.class, PinnedApps.class, PieManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c || f.getName().equals("sInstalledApps")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        UniqueControlsService.INSTANCE = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs an app, launchable from the launcher when asked. */
    public static void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A plain square of one colour as its icon.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xff000000 | packageName.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon(packageName, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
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
