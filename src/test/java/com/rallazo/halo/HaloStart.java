/*
 * Drives the notification halo through one scripted session under Robolectric and prints what it
 * shows at each step, writing PNG snapshots along the way. start() creates the listener service
 * and picks the Halo window and the overlay view out of the window manager's views. Every later
 * helper depends on those two: touches go to mHalo, while shows(), field() and writePng read or
 * draw mEffect. Notifications are posted with post(), and mPosted keeps them until systemRemoves()
 * reports them gone. Time moves only through idle(), which runs the paused main looper's queued
 * work and animations, so each gesture is followed by an idle long enough for it to settle.
 */
package com.rallazo.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallazo.halo.activities.MainActivity;
import com.rallazo.halo.halo.Halo;
import com.rallazo.halo.helper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the halo: mvn -q test -Dtest=HaloStart. Posts notifications to the running service, runs
 * each gesture and a ticker action once and writes target/halo.png of the overlay (bubble + ticker).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HaloStart {
    /**
     * Robolectric's application, used as the context for preferences, intents and shadow lookups.
     */
    private Application mApp;
    private UniqueControlsService mService;
    /**
     * The Halo window view that every synthetic touch is dispatched to.
     */
    private Halo mHalo;
    /**
     * The overlay view, matched by its class's simple name; its private fields are read by field()
     * from its superclass.
     */
    private View mEffect;
    /**
     * Last notification id handed out. The content intent reads it before post() pre-increments
     * it, so the first post uses request code 0 and notification id 1.
     */
    private int mId;
    /**
     * Notifications posted here that have not yet been reported removed.
     */
    private final List<StatusBarNotification> mPosted = new ArrayList<>();

    @Test
    public void start() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Gives this app's own package an icon, since every posted notification is attributed to
        // this package.
        shadowOf(mApp.getPackageManager()).setApplicationIcon(mApp.getPackageName(),
                mApp.getDrawable(R.drawable.halo_pinned_app));
        // Both preferences are written before the service is built, so they are already in place
        // when it starts.
        PreferenceHelper.setHaloEnabled(mApp, true);
        PreferenceHelper.getPreferences(mApp).edit().putString(PreferenceHelper.HALO_INACTIVE_ALPHA, "60").apply();
        mService = Robolectric.buildService(UniqueControlsService.class).create().get();
        // buildService(...).create() only runs onCreate, so the listener-connected callback is
        // invoked directly.
        mService.onListenerConnected();
        idle(100);
        // If no Halo or no view named HaloEffect is found, the field stays null and the print
        // below throws.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(mService.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof Halo) mHalo = (Halo) v;
            else if (v.getClass().getSimpleName().equals("HaloEffect")) mEffect = v;
        }
        System.out.println("[start] halo service running: halo window " + mHalo.getWidth() + "x" + mHalo.getHeight()
                + " at " + mHalo.getWMParams().x + "," + mHalo.getWMParams().y + ", overlay " + mEffect.getWidth() + "x" + mEffect.getHeight());

        // a second after a post the ping is on: bubble fully shown, ticker beside it
        post("Anna", "Lunch at noon?", Color.rgb(0, 137, 123));
        // during() runs the block one second after the post and then idles for five seconds in
        // total, so the next print shows the state after the ping has ended.
        during(() -> {
            System.out.println("[posted] " + shows());
            writePng(new File("target/halo.png"));
        });
        System.out.println("[ping over] " + shows());

        // A tap at (60, 60) in the halo's own coordinates; getNextStartedActivity prints null if
        // nothing was started.
        tap();
        System.out.println("[tap] started " + shadowOf(mApp).getNextStartedActivity());

        post("Ben", "The train is late", Color.rgb(229, 57, 53));
        during(() -> System.out.println("[posted] " + shows()));
        // A 100 px leftward swipe; the gesture snapshot is taken while the finger is still down.
        swipe(-100, 0, "previous", new File("target/halo_gesture.png"));
        swipe(100, 0, "next", null);

        swipe(0, 100, "silence", null);
        post("Carl", "Are you there?", Color.rgb(94, 53, 177));
        during(() -> System.out.println("[posted while silenced] " + shows()));

        // The active count is read before systemRemoves(), so it shows the service's cancellation
        // before any removal callback is delivered.
        swipe(0, -100, "dismiss", null);
        System.out.println("[dismiss] active notifications " + mService.getActiveNotifications().length);
        systemRemoves();
        System.out.println("[dismiss] after the system's removal: " + shows());

        // A long-press drag that moves the halo; the saved side and y-position are printed to show
        // whether the new position was persisted.
        drag(500, 400, null);
        System.out.println("[drag] halo now at " + mHalo.getWMParams().x + "," + mHalo.getWMParams().y
                + ", saved left=" + PreferenceHelper.isHaloLeft(mApp) + " y=" + PreferenceHelper.getHaloPositionY(mApp));

        // Each action's PendingIntent broadcasts "com.example.mail." plus its title, so lifting on
        // "Forward" should broadcast com.example.mail.Forward.
        post("Dora", "Invoice attached", Color.rgb(251, 140, 0), "Archive", "Forward");
        idle(100);
        liftOnAction("Forward");
        // Filters on the prefix so only the action broadcasts are printed, not other broadcasts
        // the app sent.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (sent.getAction().startsWith("com.example.mail.")) System.out.println("[action] sent " + sent.getAction());
        }
        System.out.println("[action] halo back at " + mHalo.getWMParams().x + "," + mHalo.getWMParams().y);

        int x = mHalo.getWMParams().x, y = mHalo.getWMParams().y, size = mHalo.getWidth();
        // Moves the halo's left edge from x to width/2 - size/2, which centres it horizontally,
        // and its top to height - 2*size. For example, an overlay 720 px wide, a halo at x 0 and a
        // size of 120 give dx = 360 - 0 - 60 = 300.
        drag(mEffect.getWidth() / 2 - x - size / 2, mEffect.getHeight() - 3 * size / 2 - y - size / 2,
                new File("target/halo_dismiss.png"));
        System.out.println("[drop on dismiss] active notifications " + mService.getActiveNotifications().length
                + ", halo back at " + mHalo.getWMParams().x + "," + mHalo.getWMParams().y);
        systemRemoves();
        System.out.println("[drop on dismiss] after the system's removal: " + shows());

        // Ninja mode is switched on before the swipe, so the final print shows how that preference
        // affects the bubble's alpha.
        PreferenceHelper.getPreferences(mApp).edit().putBoolean(PreferenceHelper.HALO_NINJA_MODE, true).apply();
        // A longer upward swipe than the 100 px dismiss swipe.
        swipe(0, -300, "clear all", null);
        System.out.println("[clear all] active notifications " + mService.getActiveNotifications().length
                + ", in ninja mode the bubble is " + (field("mHaloBubble", View.class).getAlpha() == 0 ? "hidden" : "shown"));
    }

    /**
     * Works like Runnable but may throw checked exceptions, so lambdas can call shows() and
     * writePng().
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs step a second on, while the ping is on (idling runs animations to their end).
     */
    private static void during(Step step) {
        // The checked exception is wrapped because the posted Runnable cannot throw one.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 1000);
        // Idling past the one-second mark runs the step, and the rest of the five seconds lets
        // animations finish before the caller continues.
        idle(5000);
    }

    /**
     * Plays the system's part: reports the notifications the halo dismissed as removed.
     */
    private void systemRemoves() {
        List<StatusBarNotification> active = Arrays.asList(mService.getActiveNotifications());
        // Iterates over a copy because mPosted is modified inside the loop.
        for (StatusBarNotification sbn : new ArrayList<>(mPosted)) {
            if (!active.contains(sbn)) {
                mPosted.remove(sbn);
                mService.onNotificationRemoved(sbn);
                // Lets the service handle each removal before the next one is delivered.
                idle(100);
            }
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void post(String title, String text, int color, String... actions) {
        // A 128x128 square of the given colour serves as the large icon, so each sender is told
        // apart by colour in the snapshots.
        Bitmap face = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        face.eraseColor(color);
        Notification.Builder b = new Notification.Builder(mApp);
        // Request code 0 is shared by all actions, but each Intent has a different action, so each
        // action gets its own PendingIntent.
        for (String action : actions) {
            b.addAction(new Notification.Action.Builder(null, action,
                    PendingIntent.getBroadcast(mApp, 0, new Intent("com.example.mail." + action), 0)).build());
        }
        Notification n = b
                .setSmallIcon(R.drawable.ic_message)
                .setLargeIcon(face)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(mApp, mId, new Intent(mApp, MainActivity.class), 0))
                .build();
        n.largeIcon = face;
        // Pre-incrementing gives each post a new id starting at 1, with a null tag and the current
        // wall-clock time as the post time.
        StatusBarNotification sbn = new StatusBarNotification(mApp.getPackageName(), mApp.getPackageName(), ++mId, null,
                Process.myUid(), Process.myPid(), 0, n, Process.myUserHandle(), System.currentTimeMillis());
        // Added to the shadow's active list first, so getActiveNotifications() already contains it
        // when onNotificationPosted runs.
        shadowOf(mService).addActiveNotification(sbn);
        mService.onNotificationPosted(sbn);
        mPosted.add(sbn);
    }

    /**
     * The icon counts as shown when a drawable is set, and the badge and ticker count as shown
     * when their alpha is above 0. The ticker text is read from the title and summary views
     * whether or not the ticker is visible.
     */
    private String shows() throws Exception {
        boolean icon = field("mHaloIcon", ImageView.class).getDrawable() != null;
        boolean badge = field("mHaloNumberContainer", View.class).getAlpha() > 0;
        boolean ticker = field("mHaloContentView", View.class).getAlpha() > 0;
        TextView title = mEffect.findViewById(R.id.title);
        TextView summary = mEffect.findViewById(R.id.summary);
        return "bubble shows " + (icon ? "the round icon" : "no icon")
                + (badge ? ", badge \"" + field("mHaloNumber", TextView.class).getText() + "\"" : ", no badge")
                + ", alpha " + field("mHaloBg", View.class).getAlpha()
                + ", ticker \"" + title.getText() + ": " + summary.getText() + "\"" + (ticker ? " shown" : " hidden");
    }

    private <T> T field(String name, Class<T> type) throws Exception {
        // getDeclaredField does not search parent classes, so the lookup is made on the runtime
        // class's direct superclass. It throws NoSuchFieldException if the name is absent, and
        // cast throws ClassCastException if the type does not match.
        Field f = mEffect.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(mEffect));
    }

    private void touch(int action, float x, float y) {
        // The down time and event time are both set to now with meta state 0, and x and y are in
        // the halo view's coordinates.
        long t = SystemClock.uptimeMillis();
        mHalo.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tap() {
        // A down and an up with no idle between them, so the press is far shorter than the
        // long-press timeout.
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        touch(MotionEvent.ACTION_UP, 60, 60);
        idle(50);
    }

    private void swipe(int dx, int dy, String name, File png) throws Exception {
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        // Two moves, halfway and then the full offset; dx = -100 gives x positions of 10 and then
        // -40.
        touch(MotionEvent.ACTION_MOVE, 60 + dx / 2f, 60 + dy / 2f);
        touch(MotionEvent.ACTION_MOVE, 60 + dx, 60 + dy);
        // The gesture label is read before the finger lifts, while the gesture is still in
        // progress.
        String word = field("mHaloGestureText", TextView.class).getText().toString();
        if (png != null) {
            idle(100);
            writePng(png);
        }
        touch(MotionEvent.ACTION_UP, 60 + dx, 60 + dy);
        // Waits long enough for the release animations to finish before shows() is read.
        idle(5000);
        System.out.println("[" + name + "] gesture shows \"" + word + "\", then " + shows());
    }

    private void drag(int dx, int dy, File png) throws IOException {
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        // Holding past the long-press timeout before moving is what separates a drag from a swipe.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(MotionEvent.ACTION_MOVE, 60 + dx / 2f, 60 + dy / 2f);
        touch(MotionEvent.ACTION_MOVE, 60 + dx, 60 + dy);
        if (png != null) {
            idle(100);
            writePng(png);
        }
        touch(MotionEvent.ACTION_UP, 60 + dx, 60 + dy);
        idle(1000);
    }

    /**
     * Long-presses, drags to the ticker's action with that title and lifts there.
     */
    private void liftOnAction(String title) throws IOException {
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        ViewGroup actions = mEffect.findViewById(R.id.action_container);
        View action = null;
        for (int i = 0; i < actions.getChildCount(); i++) {
            // Without a break the last matching child wins; if none matches, action stays null and
            // getLocationOnScreen throws.
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(title)) action = actions.getChildAt(i);
        }
        int[] at = new int[2];
        action.getLocationOnScreen(at);
        // The centre of the action in screen coordinates, passed unchanged as the touch position.
        // For an action at (400, 300) of size 200x80, this gives (500, 340), and the first move
        // goes to the midpoint (280, 200).
        float x = at[0] + action.getWidth() / 2f;
        float y = at[1] + action.getHeight() / 2f;
        touch(MotionEvent.ACTION_MOVE, (60 + x) / 2, (60 + y) / 2);
        touch(MotionEvent.ACTION_MOVE, x, y);
        idle(100);
        writePng(new File("target/halo_action.png"));
        System.out.println("[action] lifting over \"" + title + "\" at " + (int) x + "," + (int) y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(1000);
    }

    private void writePng(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(mEffect.getWidth(), mEffect.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A solid background is filled in first, so transparent parts of the overlay show against
        // it in the PNG.
        canvas.drawColor(Color.rgb(84, 110, 122));
        mEffect.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[png] wrote " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
    }
}
