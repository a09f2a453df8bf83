// Plain stand-in for the Xposed framework API (a host program, not served): the interface of a
// module entry that the host calls for each loaded package.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
