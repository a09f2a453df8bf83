/*
 * Opens each settings screen in turn under Robolectric, snapshots its decor view to
 * target/screen-NAME.png and prints the result of one action taken on it. Ui.reset() and the three
 * package installs run first, because the blacklist, pinned-apps and launcher screens find their
 * rows by these app labels. Each screen is opened through open(), and png() idles before drawing
 * so the layout has been measured.
 */
package com.rallazo.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rallazo.halo.activities.AppLauncherActivity;
import com.rallazo.halo.activities.MainActivity;
import com.rallazo.halo.activities.NotificationBlacklistActivity;
import com.rallazo.halo.activities.NotificationManagerActivity;
import com.rallazo.halo.activities.PieManagerActivity;
import com.rallazo.halo.activities.PinnedAppsActivity;
import com.rallazo.halo.activities.Ui;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.provider.NotificationBlacklist;
import com.rallazo.halo.provider.PieManager;
import com.rallazo.halo.provider.PinnedApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts each settings screen under Robolectric, writes target/screen-NAME.png of it
 * and does one action on it. Run with: mvn -q test -Dtest='*Start'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensStart {

    /**
     * setup() takes the activity through create, start, resume and visible; the extra idle runs
     * any work those steps posted.
     */
    private static <T extends AppCompatActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Ui.idle();
        return activity;
    }

    private static void png(Activity activity, String name) throws Exception {
        Ui.idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which would be zero if layout had not
        // run.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[screens] " + name + ": wrote " + out + " (" + out.length() + " bytes)");
    }

    private static void print(String name, String result) {
        System.out.println("[screens] " + name + ": " + result);
    }

    @Test
    public void start() throws Exception {
        Ui.reset();
        AppTesting.install("com.example.maps", "Maps", true);
        AppTesting.install("com.example.mail", "Mail", true);
        // The third package is installed with the flag set to false, unlike the other two.
        AppTesting.install("com.example.chat", "Chat", false);
        // Robolectric's package manager has no icon for this app itself; give it the manifest's.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.halo_pinned_app));

        MainActivity main = open(MainActivity.class);
        print("main", "changelog shown for " + PreferenceHelper.getChangelogVersion(main));
        // The changelog dialog is dismissed before the snapshot and before the halo switch is
        // clicked, so latestMaterialDialog() then returns the dialog that click opens.
        Ui.latestMaterialDialog().dismiss();
        png(main, "main");
        // The preference fragment sits in android.R.id.content and is clicked by its key.
        Ui.clickPreference((PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content), "halo_state");
        print("main", "halo switch tapped without notification access -> dialog '"
                + Ui.latestMaterialDialog().getTitleView().getText() + "', halo on: " + PreferenceHelper.isHaloEnabled(main));

        NotificationManagerActivity manager = open(NotificationManagerActivity.class);
        png(manager, "notification-manager");
        Ui.clickPreference((PreferenceFragment) manager.getFragmentManager().findFragmentById(android.R.id.content), "halo_show_on_going");
        print("notification-manager", "ongoing notifications off -> broadcast "
                + shadowOf(manager.getApplication()).getBroadcastIntents().get(0).getAction());

        NotificationBlacklistActivity blacklist = open(NotificationBlacklistActivity.class);
        Ui.clickRow(Ui.list(blacklist), "Chat", false);
        png(blacklist, "blacklist");
        print("blacklist", "tapped Chat -> blacklisted: " + NotificationBlacklist.getInstance(blacklist).isBlacklist("com.example.chat"));

        PinnedAppsActivity pinned = open(PinnedAppsActivity.class);
        shadowOf(pinned).clickMenuItem(R.id.action_add);
        // The add menu item opens an alert dialog, and the row is picked from that dialog's
        // recycler view.
        Ui.clickRow((RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recycler_view), "Maps", false);
        png(pinned, "pinned-apps");
        print("pinned-apps", "picked Maps -> pinned: " + PinnedApps.getInstance(pinned).getPinnedApp(0).getPackageName());

        AppLauncherActivity launcher = open(AppLauncherActivity.class);
        png(launcher, "app-launcher");
        Ui.clickRow(Ui.list(launcher), "Mail", false);
        print("app-launcher", "tapped Mail -> started " + shadowOf(launcher).getNextStartedActivity());

        PieManagerActivity pie = open(PieManagerActivity.class);
        // The row is matched by its exact label text, including the item count.
        Ui.clickRow(Ui.list(pie), "Second row (0/7)", false);
        Ui.pick("Home");
        png(pie, "pie-manager");
        // Row index 1 at position 0, which is where Home should land after being picked for the
        // second row.
        print("pie-manager", "added Home to the second row -> " + PieManager.getInstance(pie).getItem(1, 0).shortPressAction.name);
    }
}
