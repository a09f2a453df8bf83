/*
 * Tests the module's hooks by loading it into a package through handleLoadPackage and then running
 * hooked methods with XposedBridge.callHooked, which gets the target object, the arguments and a
 * lambda standing in for the original body. A normal app package gets the activity-resume hooks.
 * The "android" package gets the system-server hooks on ActivityRecord, ActivityStack and
 * WindowManagerService. The tests check the intent flags and fullscreen state the constructor hook
 * sets, how nested stack resumes restore state, and the window size and dim a floating activity
 * gets in each orientation.
 */
package com.rallazo.halo.floatingwindow;

import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager.LayoutParams;

import com.android.server.am.ActivityRecord;
import com.android.server.am.ActivityStack;
import com.rallazo.halo.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowModuleTest {

    @Before
    public void unhook() {
        // Without this, hooks from an earlier test would stay registered and change the hook
        // counts asserted below.
        XposedBridge.unhookAll();
    }

    private void load(String packageName) throws Throwable {
        LoadPackageParam lpparam = new LoadPackageParam();
        lpparam.packageName = packageName;
        // The test class loader is given so the module resolves the same ActivityRecord,
        // ActivityStack and Activity classes the test uses.
        lpparam.classLoader = getClass().getClassLoader();
        new FloatingWindowModule().handleLoadPackage(lpparam);
    }

    private static LayoutParams resume(int flags) throws Throwable {
        // The activity is created and started but not resumed, so the resume happens only through
        // the hooked onResume below, with controller::resume as its original body.
        ActivityController<Activity> controller =
                Robolectric.buildActivity(Activity.class, new Intent().addFlags(flags)).create().start();
        XposedBridge.callHooked(Activity.class, "onResume", controller.get(), new Object[0],
                controller::resume);
        // The attributes are read after the hooks have run, so they show what the hooks changed.
        return controller.get().getWindow().getAttributes();
    }

    /** Builds a record through the recorded constructor hooks. */
    private static ActivityRecord create(int flags) throws Throwable {
        // The record is built directly and only then passed to the constructor hooks; the
        // null-returning body stands in for the constructor itself.
        ActivityRecord record = new ActivityRecord(new Intent().addFlags(flags));
        XposedBridge.callHooked(ActivityRecord.class, XposedBridge.CONSTRUCTOR, record, new Object[0],
                () -> null);
        return record;
    }

    @Test
    public void entryHooksAppsAndSystemServer() throws Throwable {
        load("com.example.app");
        // An app package gets exactly one hook on each of the two resume points and none on the
        // system-server constructor.
        assertEquals(1, XposedBridge.getHooks(Activity.class, "onResume").size());
        assertEquals(1, XposedBridge.getHooks(
                Class.forName("android.app.ActivityThread"), "performResumeActivity").size());
        assertTrue(XposedBridge.getHooks(ActivityRecord.class, XposedBridge.CONSTRUCTOR).isEmpty());

        // Hooks are not cleared between the two loads, so the counts below show that loading
        // "android" adds one hook per system-server method.
        load("android");
        assertEquals(1, XposedBridge.getHooks(ActivityRecord.class, XposedBridge.CONSTRUCTOR).size());
        assertEquals(1, XposedBridge.getHooks(ActivityStack.class, "resumeTopActivityLocked").size());
        assertEquals(1, XposedBridge.getHooks(ActivityStack.class, "startActivityLocked").size());
        assertEquals(1, XposedBridge.getHooks(
                Class.forName("com.android.server.wm.WindowManagerService"), "setAppStartingWindow").size());
    }

    @Test
    public void floatingRecordGetsFloatingFlags() throws Throwable {
        load("android");
        ActivityRecord floating = create(Constants.FLAG_FLOATING_WINDOW
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For a floating launch, NEW_TASK and SINGLE_TOP are removed, and NO_USER_ACTION,
        // EXCLUDE_FROM_RECENTS, CLEAR_TASK and NO_HISTORY are added, while the floating flag is
        // kept.
        assertEquals(Constants.FLAG_FLOATING_WINDOW | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY, floating.intent.getFlags());
        assertFalse(floating.fullscreen);

        int fromHistory = Constants.FLAG_FLOATING_WINDOW | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        ActivityRecord reopened = create(fromHistory);
        // When LAUNCHED_FROM_HISTORY is set, the flags come back unchanged and the record stays
        // fullscreen.
        assertEquals(fromHistory, reopened.intent.getFlags());
        assertTrue(reopened.fullscreen);
    }

    @Test
    public void eachResumedStackGetsItsResumedActivityBack() throws Throwable {
        load("android");
        // The floating record built first turns on the state that the resumeTopActivityLocked hook
        // reads, so the outer call clears mResumedActivity while it runs, as asserted inside.
        create(Constants.FLAG_FLOATING_WINDOW);
        ActivityStack outer = new ActivityStack();
        ActivityStack inner = new ActivityStack();
        outer.mResumedActivity = "outer";
        inner.mResumedActivity = "inner";
        XposedBridge.callHooked(ActivityStack.class, "resumeTopActivityLocked", outer, new Object[0], () -> {
            // The inner call runs inside the outer one, so whatever the outer call saved must
            // survive the inner call saving and restoring its own stack.
            XposedBridge.callHooked(ActivityStack.class, "resumeTopActivityLocked", inner, new Object[0], () -> null);
            assertEquals(null, outer.mResumedActivity);
            return create(0); // a plain record clears the flag before the outer call ends
        });
        // After both calls return, each stack has its own value back: "outer" and "inner" are not
        // swapped and are not left null.
        assertEquals("outer", outer.mResumedActivity);
        assertEquals("inner", inner.mResumedActivity);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void floatingSizeInPortraitAndLandscape() throws Throwable {
        load("com.example.app");
        LayoutParams plain = resume(0);
        // Without the floating flag the window keeps its full width and does not dim behind.
        assertEquals(LayoutParams.MATCH_PARENT, plain.width);
        assertEquals(0, plain.flags & FLAG_DIM_BEHIND);

        LayoutParams portrait = resume(Constants.FLAG_FLOATING_WINDOW);
        assertEquals(648, portrait.width); // 90 % of 720
        assertEquals(896, portrait.height); // 70 % of 1280
        assertEquals(FLAG_DIM_BEHIND, portrait.flags & FLAG_DIM_BEHIND);

        // "+land" switches the orientation, so the 70 % and 80 % shares are taken of the 1280 px
        // width and the 720 px height.
        RuntimeEnvironment.setQualifiers("+land");
        LayoutParams landscape = resume(Constants.FLAG_FLOATING_WINDOW);
        assertEquals(896, landscape.width); // 70 % of 1280
        assertEquals(576, landscape.height); // 80 % of 720
    }
}
