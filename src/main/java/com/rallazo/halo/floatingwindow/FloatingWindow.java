/*
 * Turns an app's activities into centered, dimmed, dialog-like floating windows by hooking
 * Activity and PhoneWindow with Xposed inside the app's process. The onResume hook reads the
 * launching intent's flags into the shared static sHasHaloFlag and applies the floating
 * parameters. The generateLayout hook, installed from hookActivity, applies the same parameters
 * earlier, when the window layout is built, but only while that flag is set. A performStop hook
 * finishes the task of a floating activity once it leaves the screen for real, and
 * fixExceptionWhenResuming separately makes Instrumentation.onException report exceptions as
 * handled only while performResumeActivity runs.
 */
package com.rallazo.halo.floatingwindow;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.rallazo.halo.util.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Handles care of overriding basic parameters
 * in order to create a floating window
 * <p/>
 * Sets the LayoutParams and Gravity
 */
public class FloatingWindow {

    /**
     * Rewritten on every onResume from the resuming activity's intent and read by the performStop
     * and generateLayout hooks, so it holds whatever the most recently resumed activity in this
     * process reported.
     */
    private static boolean sHasHaloFlag;
    /**
     * True only between the before and after hooks of performResumeActivity, which is the window
     * in which onException answers true.
     */
    private static boolean sExceptionHook;

    /**
     * Makes the activity floating
     *
     * @param param default hook loadPackageParam
     */
    public static void hookActivity(final XC_LoadPackage.LoadPackageParam param) {

        // The work runs before the original onResume so the window is already reshaped when the
        // activity becomes visible.
        XposedBridge.hookAllMethods(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param)
                    throws Throwable {

                Activity activity = (Activity) param.thisObject;

                // try to find out if we should make the app floating
                sHasHaloFlag = Utils.hasFloatingFlag(activity.getIntent().getFlags());
                if (sHasHaloFlag) {

                    setFloatingParams(activity.getWindow());

                }
            }
        });

        XposedBridge.hookAllMethods(Activity.class, "performStop", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {

                Activity activity = (Activity) param.thisObject;

                // A configuration change also stops the activity, and an activity already
                // finishing needs no second finish, so only a real leave ends the task; the
                // keyboard is hidden first so it does not stay up after the window goes.
                if (!activity.isChangingConfigurations()
                        && activity.getWindow() != null
                        && sHasHaloFlag
                        && !activity.isFinishing()) {

                    activity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    // finishAffinity finishes this activity and those below it in the task that
                    // share its affinity, so a floating launch leaves nothing in the back stack.
                    activity.finishAffinity();
                }
            }
        });

        // A failure here is only printed, so the two hooks installed above stay active.
        try {
            injectGenerateLayout(param);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }


    /**
     * Method that hooks generateLayout to set the proper floating params before onResume
     *
     * @param param LoadPackageParam
     */
    private static void injectGenerateLayout(XC_LoadPackage.LoadPackageParam param) {

        Class<?> phoneWindow;

        // PhoneWindow is looked up under its newer package first, then under the older policy.impl
        // package; if neither exists, generateLayout is not hooked.
        try {
            phoneWindow = XposedHelpers.findClass("com.android.internal.policy.PhoneWindow", param.classLoader);
        } catch (Throwable newerMissing) {
            try {
                phoneWindow = XposedHelpers.findClass("com.android.internal.policy.impl.PhoneWindow", param.classLoader);
            } catch (Throwable olderMissing) {
                return;
            }
        }

        if (phoneWindow == null) {
            return;
        }

        XposedBridge.hookAllMethods(phoneWindow, "generateLayout", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {

                Window window = (Window) param.thisObject;
                // Requiring an Activity context keeps windows of other contexts unchanged even
                // while the flag is set.
                if (sHasHaloFlag && window.getContext() instanceof Activity) {
                    String packageName = window.getContext().getPackageName();

                    // SystemUI and the android package are left untouched
                    if (packageName.startsWith("com.android.systemui") || packageName.equals("android")) {
                        return;
                    }

                    // A window that already floats through its theme keeps its own parameters.
                    if (window.isFloating()) {
                        return;
                    }

                    setFloatingParams(window);

                }
            }

        });
    }

    /**
     * Lets Instrumentation.onException report the exception as handled
     * while an activity is being resumed
     *
     * @param activityClass class declaring performResumeActivity
     */
    public static void fixExceptionWhenResuming(Class<?> activityClass) {

        XposedBridge.hookAllMethods(activityClass, "performResumeActivity",
                new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param)
                            throws Throwable {
                        sExceptionHook = true;
                    }

                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam param)
                            throws Throwable {
                        sExceptionHook = false;
                    }
                });

        XposedBridge.hookAllMethods(Instrumentation.class, "onException",
                new XC_MethodReplacement() {
                    @Override
                    protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                        // The original onException never runs: it answers true during a resume and
                        // false at all other times.
                        if (sExceptionHook) {
                            return true; // means it should not crash
                        } else {
                            return false;
                        }
                    }
                });

    }

    /**
     * Sets correct parameters to make an activity float
     *
     * @param window activity window
     */
    private static void setFloatingParams(Window window) {

        // setCloseOnTouchOutsideIfNotSet is reached by reflection, so a touch outside the window
        // closes the activity unless the app already chose a behavior.
        XposedHelpers.callMethod(window,
                "setCloseOnTouchOutsideIfNotSet", true);

        // The attributes are edited in place and written back by setAttributes after the flag
        // changes, so FLAG_DIM_BEHIND darkens the content behind with dimAmount 0.5.
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1f;
        params.dimAmount = 0.5f;
        window.setGravity(Gravity.CENTER);

        window.setWindowAnimations(android.R.style.Animation_Dialog);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        window.setAttributes(params);

        scaleFloatingWindow(window);
    }

    /**
     * Resize and sets the default window size
     */
    private static void scaleFloatingWindow(Window window) {

        // Size comes from the default display, falling back to the context resources' metrics if
        // that lookup throws.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            WindowManager wm =
                    (WindowManager) window.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception e) {
            displayMetrics = window.getContext().getResources().getDisplayMetrics();
        }

        // A 1080x1920 portrait display gives 972x1344 (90% width, 70% height); 1920x1080 landscape
        // gives 1344x864 (70%, 80%); the casts truncate, and a square display takes the landscape
        // branch.
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            // portrait mode
            window.setLayout(
                    (int) (displayMetrics.widthPixels * 0.90f),
                    (int) (displayMetrics.heightPixels * 0.70f));
        } else {
            // landscape mode
            window.setLayout(
                    (int) (displayMetrics.widthPixels * 0.70f),
                    (int) (displayMetrics.heightPixels * 0.80f));
        }
    }

}
