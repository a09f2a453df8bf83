package com.rallazo.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rallazo.halo.accessibility.GlobalActions;
import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.provider.NotificationBlacklist;
import com.rallazo.halo.provider.PieManager;
import com.rallazo.halo.provider.PinnedApps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the tests and start classes share: a clean process, installed apps, touches, windows. */
public final class AppTesting {

    private AppTesting() {}

    /** The app's singletons outlive a Robolectric test; each test starts without them. */
    public static void resetStatics() {
        for (Class<?> c : new Class<?>[] {PackageHelper.class, NotificationBlacklist.class, PinnedApps.class, PieManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c || f.getName().equals("sInstalledApps")) {
                    ReflectionHelpers.setStaticField(c, f.getName(), null);
                }
            }
        }
        ReflectionHelpers.setStaticField(GlobalActions.class, "sConnected", null);
        UniqueControlsService.INSTANCE = null;
    }

    /** The system binding the accessibility service once the user has switched it on. */
    public static GlobalActions connectAccessibility() {
        GlobalActions service = Robolectric.buildService(GlobalActions.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** Installs an app with a plain one-colour icon, launchable from the launcher when asked. */
    public static void install(String packageName, String label, boolean launchable) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xff000000 | packageName.hashCode());
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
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
