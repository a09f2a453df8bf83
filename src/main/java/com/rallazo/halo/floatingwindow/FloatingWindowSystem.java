package com.rallazo.halo.floatingwindow;

import android.content.Intent;

import com.rallazo.halo.util.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Handles care of overriding basic ActivityRecord parameters
 */
public class FloatingWindowSystem {

    /**
     * Set on each ActivityRecord construction, so it describes the most recently created record.
     * The stack and window manager hooks below read it.
     */
    private static boolean sHasHaloFlag;

    /**
     * Hooks the ActivityRecord to correct the intent flags
     * and also to indicate that this activity should be launched in another window
     *
     * @param activityRecord activity record class
     */
    public static void hookActivityRecord(Class<?> activityRecord) {
        // The constructor hook is registered with a high priority value.
        XposedBridge.hookAllConstructors(activityRecord, new XC_MethodHook(10_000) {
            @Override
            protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                // Reset first so that any non-floating record built afterwards turns the other
                // hooks off.
                sHasHaloFlag = false;

                Intent intent = (Intent) XposedHelpers.getObjectField(param.thisObject, "intent");
                if (intent == null) {
                    return;
                }

                try {
                    XposedHelpers.getObjectField(param.thisObject, "mStackSupervisor");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String packageName = (String) XposedHelpers.getObjectField(param.thisObject, "packageName");
                if (packageName == null) {
                    return;
                }

                // Launches from history, such as reopening from recents, are excluded and start
                // normally.
                boolean toFloating = Utils.hasFloatingFlag(intent.getFlags())
                        && !Utils.isFlag(intent.getFlags(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                if (toFloating) {
                    sHasHaloFlag = true;
                }
                if (sHasHaloFlag) {
                    setIntentFlags(intent, true);
                    // Marking the record as not fullscreen keeps the activity behind it visible.
                    XposedHelpers.setBooleanField(param.thisObject, "fullscreen", false);
                }
            }
        });
    }

    /**
     * Clears useless flags and sets the proper ones
     *
     * @param intent flags to be cleaned
     * @param newTask sets Intent.FLAG_ACTIVITY_CLEAR_TASK and Intent.FLAG_ACTIVITY_NO_HISTORY
     */
    private static void setIntentFlags(Intent intent, boolean newTask) {
        // Example: NEW_TASK|SINGLE_TOP becomes
        // NO_USER_ACTION|EXCLUDE_FROM_RECENTS|LAUNCH_ADJACENT|RETAIN_IN_RECENTS, plus
        // CLEAR_TASK|NO_HISTORY when newTask is set.
        int flags = intent.getFlags()
                & ~Intent.FLAG_ACTIVITY_TASK_ON_HOME
                & ~Intent.FLAG_ACTIVITY_SINGLE_TOP
                & ~Intent.FLAG_ACTIVITY_CLEAR_TOP
                & ~Intent.FLAG_ACTIVITY_NEW_TASK;
        flags |= Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS;
        if (newTask) {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY;
        }
        intent.setFlags(flags);
    }

    /**
     * Hooks the activity stack and the window manager so that floating activities
     * are started without pausing the resumed activity and are not treated as fullscreen
     *
     * @param param defaultPackageParam
     */
    public static void hookActivityStack(XC_LoadPackage.LoadPackageParam param) {

        Class<?> activityStack =
                XposedHelpers.findClass("com.android.server.am.ActivityStack", param.classLoader);


        XposedBridge.hookAllMethods(activityStack, "resumeTopActivityLocked",
                new XC_MethodHook() {

                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                        if (!sHasHaloFlag) {
                            return;
                        }

                        // Clearing the resumed activity stops the stack from pausing it while the
                        // floating activity comes up. It is kept with this call and restored in
                        // afterHookedMethod, even if a nested call ran or the flag cleared since.
                        param.setObjectExtra("previous", XposedHelpers.getObjectField(param.thisObject, "mResumedActivity"));
                        XposedHelpers.setObjectField(param.thisObject, "mResumedActivity", null);
                    }

                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                        Object previous = param.getObjectExtra("previous");
                        if (previous != null) {
                            XposedHelpers.setObjectField(param.thisObject, "mResumedActivity", previous);
                        }
                    }
                });

        XposedBridge.hookAllMethods(activityStack, "startActivityLocked",
                new XC_MethodHook() {

                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                        if (!sHasHaloFlag) {
                            return;
                        }

                        // Only calls whose second argument is not an Intent go on. The first
                        // argument is then treated as a record with a fullscreen field.
                        if (param.args[1] instanceof Intent) { // to be safe
                            return;
                        }

                        XposedHelpers.setBooleanField(param.args[0], "fullscreen", false);

                    }
                });

        // Sets the last boolean argument of setAppStartingWindow to false,
        // unless the call is for the android package
        XposedBridge.hookAllMethods(XposedHelpers.findClass("com.android.server.wm.WindowManagerService", param.classLoader),
                "setAppStartingWindow", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {

                        if (!sHasHaloFlag) {
                            return;
                        }

                        // Null arguments are skipped. Any String argument equal to "android"
                        // aborts, and if no Boolean is found the arguments are left untouched.
                        int lastBooleanIndex = -1;
                        for (int i = 0; i < param.args.length; i++) {
                            if (param.args[i] != null && param.args[i] instanceof Boolean) {
                                lastBooleanIndex = i;
                                continue;
                            } else if (param.args[i] != null && param.args[i] instanceof String && param.args[i].equals("android")) {
                                return;
                            }
                        }

                        if (lastBooleanIndex != -1) {
                            param.args[lastBooleanIndex] = false;
                        }
                    }
                });
    }

}
