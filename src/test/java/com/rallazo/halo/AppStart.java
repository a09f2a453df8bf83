/*
 * Runs the app once under Robolectric: it launches the launcher activity, connects the
 * notification listener service, posts one chat notification to it and renders the main screen to
 * a PNG. Each step prints a line tagged [start]. There are no assertions, so it fails only when a
 * step throws. The main looper is idled after each step so that queued work runs before the next
 * step reads state.
 */
package com.rallazo.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.rallazo.halo.activities.MainActivity;
import com.rallazo.halo.helper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app under Robolectric, which plays the Android system. Run it with
 * mvn -q test -Dtest=AppStart (or -Dtest='*Start' for every start class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * JUnit runs this as the class's only test method.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName() + " created, saved version "
                + PreferenceHelper.getSavedVersion(app));

        // The launcher intent comes from the package manager, so the manifest's launcher entry
        // must resolve. The same intent later backs the notification's content intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] launcher activity up: " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"");

        UniqueControlsService service = Robolectric.buildService(UniqueControlsService.class).create().get();
        // Robolectric does not bind listener services, so the connection is called by hand; the
        // printout checks that the service registered itself as INSTANCE.
        service.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] notification listener connected: " + (UniqueControlsService.INSTANCE == service));

        Notification notification = new Notification.Builder(app, "default")
                .setSmallIcon(R.drawable.ic_message)
                .setContentTitle("Ada")
                .setContentText("See you at eight?")
                .setContentIntent(PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The notification is registered on the shadow listener and read back, so
        // onNotificationPosted gets the StatusBarNotification the shadow built.
        ShadowNotificationListenerService listener = Shadow.extract(service);
        listener.addActiveNotification("com.example.chat", 1, notification);
        // Index 0 is the only active notification.
        StatusBarNotification sbn = service.getActiveNotifications()[0];
        service.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] posted a notification from " + sbn.getPackageName()
                + ", the hub counts " + service.getHub().getNotificationCount());

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if target does not
        // exist.
        File out = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] main screen drawn to " + out);
    }
}
