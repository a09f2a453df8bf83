package com.rallazo.halo.floatingwindow;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Xposed entry named in assets/xposed_init: every app gets the floating activity hooks, and the
 * system server (package "android") also gets the activity record and stack hooks.
 */
public class FloatingWindowModule implements IXposedHookLoadPackage {

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        FloatingWindow.hookActivity(lpparam);
        FloatingWindow.fixExceptionWhenResuming(
                XposedHelpers.findClass("android.app.ActivityThread", lpparam.classLoader));

        if (lpparam.packageName.equals("android")) {
            FloatingWindowSystem.hookActivityRecord(
                    XposedHelpers.findClass("com.android.server.am.ActivityRecord", lpparam.classLoader));
            FloatingWindowSystem.hookActivityStack(lpparam);
        }
    }
}
