// Plain stand-in for the Xposed framework API (a host program, not served): what the host hands
// a module when a package is loaded.
package de.robv.android.xposed.callbacks;

public class XC_LoadPackage {

    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
