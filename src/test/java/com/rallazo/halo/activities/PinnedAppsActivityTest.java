/*
 * Robolectric tests of PinnedAppsActivity, which edits the PinnedApps singleton whose entries are
 * StatusBarNotification objects. setUp installs two apps, Maps and Mail. pin adds one app through
 * the add menu's dialog list, and names joins the pinned package names, in list order, into one
 * space-separated string. The tests check the running service's hub, the app-launcher entry's
 * content intent, and the stored list after moves and removals.
 */
package com.rallazo.halo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;

import com.rallazo.halo.AppTesting;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.provider.PinnedApps;
import com.rallazo.halo.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PinnedAppsActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Ui.reset();
        AppTesting.install("com.example.maps", "Maps", true);
        AppTesting.install("com.example.mail", "Mail", true);
    }

    private static void pin(PinnedAppsActivity screen, String name) {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        // The add menu opens an alert dialog whose recycler_view lists the apps; tapping a row
        // pins that app.
        Ui.clickRow((RecyclerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recycler_view), name, false);
    }

    private static String names(PinnedApps pinnedApps) {
        StringBuilder names = new StringBuilder();
        for (StatusBarNotification app : pinnedApps.getPinnedApps()) names.append(app.getPackageName()).append(' ');
        // trim drops the trailing space, so an empty list gives the empty string.
        return names.toString().trim();
    }

    @Test
    public void pinnedAppShowsInTheHubAndSurvivesAReload() throws Exception {
        UniqueControlsService service = Robolectric.buildService(UniqueControlsService.class).create().get();
        ActivityController<PinnedAppsActivity> controller = Robolectric.buildActivity(PinnedAppsActivity.class).setup();
        pin(controller.get(), "Maps");

        // The hub shows the pinned app at position 0 as a notification that Utils marks as pinned.
        StatusBarNotification shown = service.getHub().getNotification(0);
        assertEquals("com.example.maps", shown.getPackageName());
        assertTrue(Utils.isPinnedApp(shown));

        // Pause stores the list; clearing the private static sInstance then forces getInstance to
        // rebuild the singleton from what was stored.
        controller.pause();
        Field instance = PinnedApps.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals("com.example.maps", names(PinnedApps.getInstance(mContext)));
    }

    @Test
    public void appLauncherEntryOpensTheLauncherWhichStartsThePickedApp() {
        PinnedAppsActivity screen = Robolectric.buildActivity(PinnedAppsActivity.class).setup().get();
        pin(screen, mContext.getString(R.string.app_launcher));
        StatusBarNotification launcherApp = PinnedApps.getInstance(mContext).getPinnedApp(0);
        // The launcher entry is tagged APP_LAUNCHER, and its content intent opens
        // AppLauncherActivity.
        assertEquals(PinnedApps.APP_LAUNCHER, launcherApp.getTag());

        Intent open = shadowOf(launcherApp.getNotification().contentIntent).getSavedIntent();
        assertEquals(AppLauncherActivity.class.getName(), open.getComponent().getClassName());
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class, open).setup().get();
        Ui.clickRow(Ui.list(launcher), "Mail", false);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.mail", started.getPackage());
        // The started app carries the floating-window flag, and the launcher finishes once it has
        // started it.
        assertTrue(Utils.hasFloatingFlag(started.getFlags()));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void pinnedAppsMoveUnpinAndRemoveAll() {
        PinnedAppsActivity screen = Robolectric.buildActivity(PinnedAppsActivity.class).setup().get();
        PinnedApps pinnedApps = PinnedApps.getInstance(mContext);
        pin(screen, "Maps");
        pin(screen, "Mail");
        // A new pin goes to the front, so Mail, pinned after Maps, comes first.
        assertEquals("com.example.mail com.example.maps", names(pinnedApps));

        Ui.clickRow(Ui.list(screen), "Mail", false);
        Ui.pick(mContext.getString(R.string.move_down));
        assertEquals("com.example.maps com.example.mail", names(pinnedApps));
        // The last app cannot move further down.
        Ui.clickRow(Ui.list(screen), "Mail", false);
        Ui.pick(mContext.getString(R.string.move_down));
        assertEquals("com.example.maps com.example.mail", names(pinnedApps));

        Ui.clickRow(Ui.list(screen), "Maps", false);
        Ui.pick(mContext.getString(R.string.remove));
        assertEquals("com.example.mail", names(pinnedApps));
        // Removing Maps also removes its row from the screen's list, leaving one row.
        assertEquals(1, Ui.list(screen).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.action_remove_all);
        assertEquals(0, Ui.list(screen).getAdapter().getItemCount());
        // Removing all leaves no rows and stores the text [].
        assertEquals("[]", PreferenceHelper.getPinnedApps(mContext));
    }
}
