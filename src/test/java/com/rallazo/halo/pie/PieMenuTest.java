/*
 * Robolectric tests that start UniqueControlsService with the pie enabled, drive the PieTrigger
 * window with synthetic touches, and check the PieController window. They cover which item runs on
 * lift, long-press timing, sideways gestures and snapping to another edge. setUp stores one extra
 * app item in PieManager and connects an accessibility service whose recorded global actions show
 * which system actions ran, while started activities show which app ran. Touches are in pixels on
 * a 720x1280 screen (360x640 dp at xhdpi, density 2).
 */
package com.rallazo.halo.pie;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static com.rallazo.halo.AppTesting.idle;
import static com.rallazo.halo.AppTesting.liftOn;
import static com.rallazo.halo.AppTesting.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallazo.halo.Constants;
import com.rallazo.halo.AppTesting;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.model.PieButton;
import com.rallazo.halo.provider.PieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** J10: the pie opened from its trigger, driven by touches as a user's finger gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PieMenuTest {

    /**
     * Idle time after a lift that the tests expect is enough for the pie to finish closing and
     * become GONE.
     */
    private static final long CLOSED = 1100;

    private Application mApp;
    /**
     * Global actions the shadowed accessibility service performed, in order. The list is fetched
     * once and read after later steps.
     */
    private List<Integer> mGlobalActions;
    private PieTrigger mTrigger;
    private PieController mController;
    /**
     * The item views: child 1 is home and child 3 is Mail in this layout.
     */
    private ViewGroup mMenu;

    /** Default first row (recents, home, back) and a mail app in the second, back on long press. */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before any PieManager.getInstance call below reads static state.
        AppTesting.resetStatics();
        // Its launch component is checked later as com.example.mail.Main.
        AppTesting.install("com.example.mail", "Mail", true);
        PieManager.getInstance(mApp).addItem(1, new PieButton(
                new PieAction("", "#app#", "com.example.mail", "Mail"),
                PieActionHelper.getAction(mApp, "#back#")), 0);
        PieManager.getInstance(mApp).saveItems();
        mGlobalActions = shadowOf(AppTesting.connectAccessibility()).getGlobalActionsPerformed();
        PreferenceHelper.setIsPieEnabled(mApp, true);
        // Creating the service puts up the trigger and controller windows; the idle lets posted
        // work run before they are looked up.
        Robolectric.buildService(UniqueControlsService.class).create();
        idle(100);
        mTrigger = AppTesting.window(PieTrigger.class);
        mController = AppTesting.window(PieController.class);
        mMenu = (ViewGroup) mController.getChildAt(0);
    }

    private void open() {
        // (360, 1275) is the horizontal centre of the 720 px width, 5 px above the 1280 px bottom.
        touch(mTrigger, MotionEvent.ACTION_DOWN, 360, 1275);
    }

    @Test
    public void touchOnTriggerOpensPieAndLiftOnItemRunsIt() {
        assertEquals(View.GONE, mController.getVisibility());
        open();
        assertEquals(View.VISIBLE, mController.getVisibility());
        // liftOn moves onto the view and lifts there, so the home item runs GLOBAL_ACTION_HOME.
        liftOn(mTrigger, mMenu.getChildAt(1));
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME), mGlobalActions);
        idle(CLOSED);
        assertEquals(View.GONE, mController.getVisibility());

        open();
        liftOn(mTrigger, mMenu.getChildAt(3));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.example.mail.Main", started.getComponent().getClassName());
        // Masking keeps only that flag's bits, so other flags on the intent don't matter.
        assertEquals(Constants.FLAG_FLOATING_WINDOW, started.getFlags() & Constants.FLAG_FLOATING_WINDOW);
    }

    @Test
    public void itemsWithAVectorAppIconOrAnUnreadableShortcutImageStillBuild() {
        // Gives Mail a vector icon instead of a bitmap one; the item must still get a drawable.
        shadowOf(mApp.getPackageManager()).setApplicationIcon("com.example.mail", mApp.getDrawable(R.drawable.ic_send));
        PieManager.getInstance(mApp).addItem(1, new PieButton(
                new PieAction("x", "#shortcut#", "intent:#Intent;end", "Broken"), null), 1); // "x" is no Base64
        // The pie is rebuilt after the add, so the controller window is looked up again instead of
        // reusing mMenu.
        idle(100);
        ViewGroup menu = (ViewGroup) AppTesting.window(PieController.class).getChildAt(0);
        assertNotNull(((ImageView) menu.getChildAt(3)).getDrawable());
        // Five children: recents, home and back in row 0, then Mail and the broken shortcut in row
        // 1.
        assertEquals(5, menu.getChildCount());
    }

    @Test
    public void holdingRunsLongPressActionOnlyOnTheItemHeldLongEnough() {
        View home = mMenu.getChildAt(1);
        View mail = mMenu.getChildAt(3);
        open();
        // Hovering 1500 ms over home and then only 1000 ms on Mail runs Mail's plain action: time
        // spent on home does not count toward Mail, and home itself runs nothing.
        touch(mTrigger, MotionEvent.ACTION_MOVE, home.getX() + 60, home.getY() + 60);
        idle(1500);
        liftOnAfter(mail, 1000);
        assertTrue(mGlobalActions.isEmpty());
        assertTrue(shadowOf(mApp).getNextStartedActivity() != null);
        idle(CLOSED);

        open();
        // 2100 ms on the same item passes the hold: its long-press back runs with LONG_PRESS
        // haptics, and Mail is not started.
        liftOnAfter(mail, 2100);
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(mMenu).lastHapticFeedbackPerformed());
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), mGlobalActions);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    private void liftOnAfter(View item, long millis) {
        // Aims at the item's centre in its parent's coordinates: its left edge plus half its
        // width, and the same for height.
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        touch(mTrigger, MotionEvent.ACTION_MOVE, x, y);
        idle(millis);
        touch(mTrigger, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void liftOnNothingClosesAndLeavingToASideRunsItsGesture() {
        open();
        // (360, 300) is far above the pie and on no item, so lifting there only closes it.
        touch(mTrigger, MotionEvent.ACTION_MOVE, 360, 300);
        touch(mTrigger, MotionEvent.ACTION_UP, 360, 300);
        idle(CLOSED);
        assertEquals(View.GONE, mController.getVisibility());
        assertTrue(mGlobalActions.isEmpty());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Starting beside the centre on the edge is not leaving the pie yet.
        touch(mTrigger, MotionEvent.ACTION_DOWN, 120, 1275);
        touch(mTrigger, MotionEvent.ACTION_MOVE, 120, 1275);
        assertTrue(mGlobalActions.isEmpty());
        touch(mTrigger, MotionEvent.ACTION_MOVE, 360, 1200);
        touch(mTrigger, MotionEvent.ACTION_MOVE, 120, 1275);
        idle(CLOSED);
        open();
        touch(mTrigger, MotionEvent.ACTION_MOVE, 360, 1270);
        // The moves out to x = 120 and x = 600 are the two sideways exits. The assertion fixes
        // only their combined order: notifications, then quick settings.
        touch(mTrigger, MotionEvent.ACTION_MOVE, 600, 1275);
        assertEquals(Arrays.asList(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_QUICK_SETTINGS), mGlobalActions);
    }

    @Test
    public void liftOnSnapPointMovesThePieToThatEdge() {
        open();
        // (715, 640) is 5 px from the right edge at mid-height.
        touch(mTrigger, MotionEvent.ACTION_MOVE, 715, 640);
        touch(mTrigger, MotionEvent.ACTION_UP, 715, 640);
        idle(100);
        assertEquals(Gravity.RIGHT, PreferenceHelper.getPieOrientation(mApp));
        PieTrigger moved = AppTesting.window(PieTrigger.class);
        // Snapping stores the new side and recreates the trigger window, hence a different
        // PieTrigger instance.
        assertNotSame(mTrigger, moved);
        // Only the horizontal bits of the window gravity are compared.
        assertEquals(Gravity.RIGHT, moved.getWMParams().gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(mGlobalActions.isEmpty());
    }
}
