// Plain stand-in for the Xposed framework API (a host program, not served): a hook that replaces
// the hooked method's body.
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {

    @Override
    protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        param.setResult(replaceHookedMethod(param));
    }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
