/*
 * Scripts a session with the pie controls under Robolectric and prints what each lift produces. It
 * first resets statics, registers a package, fills pie row 1 with four buttons, connects the
 * accessibility service, sends a battery level and creates the service with the pie enabled. It
 * then opens the pie from the trigger window and lifts on each menu child in turn, printing the
 * global actions performed, the next started activity, the Wi-Fi state, the latest toast and
 * whether the pie is visible. The last steps cover a long hold, sliding out without lifting and
 * dropping on the left snap point, and each snapshot draws the controller on a plain background.
 */
package com.rallazo.halo;

import static com.rallazo.halo.AppTesting.idle;
import static com.rallazo.halo.AppTesting.liftOn;
import static com.rallazo.halo.AppTesting.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rallazo.halo.accessibility.GlobalActions;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.model.PieButton;
import com.rallazo.halo.pie.PieActionHelper;
import com.rallazo.halo.pie.PieController;
import com.rallazo.halo.pie.PieTrigger;
import com.rallazo.halo.provider.PieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start of the pie: mvn -q test -Dtest=PieStart. The accessibility service is connected by hand
 * (the user's switch in the system settings); com.example.mail stands in for an installed app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PieStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTesting.resetStatics();
        AppTesting.install("com.example.mail", "Mail", true);
        PieManager manager = PieManager.getInstance(app);
        // The buttons go into row index 1 at positions 0 to 3, and saveItems() stores them before
        // the service is created.
        manager.addItem(1, new PieButton(new PieAction("", "#app#", "com.example.mail", "Mail"), null), 0);
        manager.addItem(1, new PieButton(PieActionHelper.getAction(app, "#toggle_wifi#"), null), 1);
        manager.addItem(1, new PieButton(PieActionHelper.getAction(app, "#show_search#"), null), 2);
        manager.addItem(1, new PieButton(new PieAction("ic_more_vert", "#global#", "#bogus#", "?"), null), 3);
        manager.saveItems();
        System.out.println("[start] pie rows: " + manager.getItemCount(0) + " + " + manager.getItemCount(1) + " items");

        GlobalActions accessibility = AppTesting.connectAccessibility();
        System.out.println("[start] accessibility service connected: " + GlobalActions.isConnected());
        // A sticky broadcast, so a receiver registered later for ACTION_BATTERY_CHANGED still gets
        // level 18 at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 18));
        PreferenceHelper.setIsPieEnabled(app, true);
        // Created only after the pie preference and the accessibility connection are in place.
        Robolectric.buildService(UniqueControlsService.class).create();
        idle(100);

        PieTrigger trigger = AppTesting.window(PieTrigger.class);
        PieController controller = AppTesting.window(PieController.class);
        System.out.println("[start] pie on: trigger " + trigger.getWidth() + "x" + trigger.getHeight()
                + ", pie visible=" + (controller.getVisibility() == View.VISIBLE));

        // Each wait is the pie speed preference plus 100 ms of margin.
        long speed = PreferenceHelper.getPieSpeed(app) + 100;
        // At w360dp-h640dp and xhdpi the screen is 720x1280 px, so (360, 1275) is the horizontal
        // centre, 5 px above the bottom edge.
        touch(trigger, MotionEvent.ACTION_DOWN, 360, 1275);
        idle(speed);
        System.out.println("[start] touch on the trigger: pie visible=" + (controller.getVisibility() == View.VISIBLE));
        writePng(controller, new File("target/pie.png"));

        ViewGroup menu = (ViewGroup) controller.getChildAt(0);
        // The labels must follow the menu's child order and count: three items, then the four
        // added to row 1.
        String[] names = {"recents", "home", "back", "mail app", "wifi toggle", "search", "unknown global"};
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The first pass reuses the press made above; every later pass presses the trigger
            // again before lifting.
            if (i > 0) touch(trigger, MotionEvent.ACTION_DOWN, 360, 1275);
            boolean wifiBefore = wifi.isWifiEnabled();
            liftOn(trigger, menu.getChildAt(i));
            idle(speed);
            // getNextStartedActivity removes what it returns, so each pass sees only the
            // activities started since the previous pass.
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("[start] lift on " + names[i] + ": global actions "
                    + shadowOf(accessibility).getGlobalActionsPerformed()
                    + ", started " + (started == null ? "-" : started.getAction() + " " + started.getComponent())
                    + ", wifi " + wifiBefore + "->" + wifi.isWifiEnabled()
                    + ", toast " + ShadowToast.getTextOfLatestToast()
                    + ", pie visible=" + (controller.getVisibility() == View.VISIBLE));
        }

        touch(trigger, MotionEvent.ACTION_DOWN, 360, 1275);
        // Moves 163 px up and stays there past the long-press time before lifting, so the hold is
        // measured at a single point.
        touch(trigger, MotionEvent.ACTION_MOVE, 360, 1112);
        idle(PreferenceHelper.getPieLongPressTime(app) + 100);
        touch(trigger, MotionEvent.ACTION_UP, 360, 1112);
        idle(speed);
        System.out.println("[start] hold on home, lift: global actions " + shadowOf(accessibility).getGlobalActionsPerformed()
                + ", haptic feedback " + shadowOf(menu).lastHapticFeedbackPerformed() + " (long press is 0)");

        touch(trigger, MotionEvent.ACTION_DOWN, 360, 1275);
        touch(trigger, MotionEvent.ACTION_MOVE, 360, 1200);
        // Moves on to x 100 without an ACTION_UP, so the result comes only from leaving the pie
        // area.
        touch(trigger, MotionEvent.ACTION_MOVE, 100, 1275);
        idle(speed);
        System.out.println("[start] slide out to the left: global actions " + shadowOf(accessibility).getGlobalActionsPerformed());

        touch(trigger, MotionEvent.ACTION_DOWN, 360, 1275);
        // (5, 640) is 5 px from the left edge at the vertical middle of the 1280 px screen.
        touch(trigger, MotionEvent.ACTION_MOVE, 5, 640);
        touch(trigger, MotionEvent.ACTION_UP, 5, 640);
        idle(100);
        System.out.println("[start] lift on the left snap point: saved edge " + PreferenceHelper.getPieOrientation(app)
                + " (left is 3), new trigger at the left=" + (AppTesting.window(PieTrigger.class).getWMParams().gravity == 19));
        // The window is looked up again because the trigger shown at the left is checked through a
        // new lookup.
        touch(AppTesting.window(PieTrigger.class), MotionEvent.ACTION_DOWN, 5, 640);
        idle(speed);
        writePng(AppTesting.window(PieController.class), new File("target/pie_left.png"));
    }

    private static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The opaque background keeps the pie's transparent areas visible in the PNG.
        canvas.drawColor(Color.parseColor("#FF3F51B5"));
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + file.getAbsolutePath() + " (" + file.length() + " bytes): the open pie on a plain background");
    }
}
