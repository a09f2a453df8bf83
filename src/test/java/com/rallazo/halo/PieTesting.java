package com.rallazo.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rallazo.halo.accessibility.GlobalActions;
import com.rallazo.halo.provider.PieManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** What the pie tests and PieStart share: the user's touches and the parts Android plays. */
public final class PieTesting {

    private PieTesting() {}

    /** The app's singletons outlive a Robolectric test; each test starts without them. */
    public static void resetStatics() {
        ReflectionHelpers.setStaticField(PieManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GlobalActions.class, "sConnected", null);
        UniqueControlsService.INSTANCE = null;
    }

    /** The system binding the accessibility service once the user has switched it on. */
    public static GlobalActions connectAccessibility() {
        GlobalActions service = Robolectric.buildService(GlobalActions.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** An installed app with a launcher activity and a plain bitmap icon. */
    public static void installApp(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.parseColor("#FFFF9800"));
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), icon));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
    }

    /** The newest overlay window of that class, or null. */
    public static <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        T found = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) found = type.cast(view);
        }
        return found;
    }

    /** A touch at raw screen coordinates, delivered to the window the gesture started on. */
    public static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Moves to the centre of a pie item's icon and lifts there. */
    public static void liftOn(View window, View item) {
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        touch(window, MotionEvent.ACTION_MOVE, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
