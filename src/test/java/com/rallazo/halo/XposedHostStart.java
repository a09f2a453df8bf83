/*
 * Runs an Xposed module outside a device. It reads the module's entry class name from the
 * xposed_init asset, instantiates that class and calls handleLoadPackage so the module registers
 * hooks with XposedBridge. It then builds two activities, resumes each one through the recorded
 * Activity#onResume hooks, prints the window's size and dim settings before and after, and renders
 * the window into a PNG under target/. The resume runs rely on handleLoadPackage having already
 * filled XposedBridge's shared hook registry, so that call comes first.
 */
package com.rallazo.halo;

import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

/**
 * Not a test: plays the Xposed host (stand-in in stubs/) for an app: loads the entry named in
 * assets/xposed_init and runs activities through the recorded onResume hook.
 * Run with: mvn -q test -Dtest=XposedHostStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class XposedHostStart {

    /**
     * This is a JUnit method only so that Robolectric supplies an application, its assets and
     * native graphics; it asserts nothing and reports through standard output.
     */
    @Test
    public void start() throws Throwable {
        String entry;
        // Only the first line of xposed_init is read, so only the first entry class is loaded; an
        // empty asset leaves entry null, and Class.forName then throws.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("xposed_init")))) {
            entry = in.readLine();
        }
        System.out.println("[xposed] assets/xposed_init names " + entry);
        LoadPackageParam lpparam = new LoadPackageParam();
        lpparam.packageName = "com.example.app";
        // The test's own class loader is passed in so that classes the module looks up by name
        // resolve inside this Robolectric environment.
        lpparam.classLoader = getClass().getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry).newInstance()).handleLoadPackage(lpparam);
        System.out.println("[xposed] handleLoadPackage(" + lpparam.packageName + ") recorded "
                + XposedBridge.getHooks(Activity.class, "onResume").size() + " Activity#onResume hook");
        // The two runs compare the hooks' effect with and without Constants.FLAG_FLOATING_WINDOW
        // on the starting intent, and each writes its own PNG named after the first argument.
        resume("floating", Constants.FLAG_FLOATING_WINDOW);
        resume("plain", 0);
    }

    /** Starts an activity with these intent flags and resumes it through the hooks. */
    private static void resume(String name, int flags) throws Throwable {
        // The controller stops after create() and start(): the resume step is left for callHooked
        // so that the hooks wrap it.
        ActivityController<Activity> controller =
                Robolectric.buildActivity(Activity.class, new Intent().addFlags(flags)).create().start();
        Window window = controller.get().getWindow();
        System.out.println("[xposed] " + name + " activity, intent flags 0x" + Integer.toHexString(flags));
        print("before onResume", window);
        // controller::resume is the original onResume path that callHooked runs around the hooks,
        // with the activity as the hooked instance and an empty argument array.
        XposedBridge.callHooked(Activity.class, "onResume", controller.get(), new Object[0],
                controller::resume);
        print("after onResume ", window);
        draw(window, "target/xposed-" + name + ".png");
    }

    private static void print(String step, Window window) {
        LayoutParams params = window.getAttributes();
        System.out.println("[xposed]   " + step + ": " + params.width + " x " + params.height
                + " (-1 = match parent)"
                + ", dim behind " + ((params.flags & FLAG_DIM_BEHIND) != 0)
                + " (amount " + params.dimAmount + ")");
    }

    /** Draws the window at its size over a dimmed backdrop, as the window manager shows it. */
    private static void draw(Window window, String file) throws Exception {
        LayoutParams params = window.getAttributes();
        // A negative width or height (MATCH_PARENT is -1, WRAP_CONTENT is -2) is taken as the full
        // 720x1280 canvas, which is 360dp x 640dp at xhdpi's factor of 2 from the @Config
        // qualifiers.
        int ww = params.width < 0 ? 720 : params.width, wh = params.height < 0 ? 1280 : params.height;
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 160, 220));
        if ((params.flags & FLAG_DIM_BEHIND) != 0) {
            // For example, a dim amount of 0.6 gives alpha (int)(0.6*255) = 153 of black drawn
            // over the blue backdrop.
            canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
        }
        View decor = window.getDecorView();
        // The decor view is measured and laid out at exactly the window size, so the drawing
        // reflects the size the hook left.
        decor.measure(MeasureSpec.makeMeasureSpec(ww, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(wh, MeasureSpec.EXACTLY));
        decor.layout(0, 0, ww, wh);
        // This centres the window on the canvas: a 600x800 window is shifted by ((720-600)/2,
        // (1280-800)/2) = (60, 240).
        canvas.translate((720 - ww) / 2f, (1280 - wh) / 2f);
        decor.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[xposed]   wrote " + file);
    }
}
