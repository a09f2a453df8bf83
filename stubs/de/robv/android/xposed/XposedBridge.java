// Plain stand-in for the Xposed framework API (a host program, not served): hooks are recorded
// per class and member name, and callHooked runs the recorded hooks around a call, the way the
// host would around the real method.
package de.robv.android.xposed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {

    /** The member name constructor hooks are recorded under. */
    public static final String CONSTRUCTOR = "<init>";

    private static final Map<String, List<XC_MethodHook>> sHooks = new HashMap<>();

    private XposedBridge() {}

    /** The hooked method's own body, as callHooked runs it. */
    public interface Original {
        Object call() throws Throwable;
    }

    public static void hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        sHooks.computeIfAbsent(hookClass.getName() + "#" + methodName, k -> new ArrayList<>()).add(callback);
    }

    public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        hookAllMethods(hookClass, CONSTRUCTOR, callback);
    }

    /** The hooks recorded for a class and member, highest priority first. */
    public static List<XC_MethodHook> getHooks(Class<?> hookClass, String methodName) {
        List<XC_MethodHook> hooks = new ArrayList<>(
                sHooks.getOrDefault(hookClass.getName() + "#" + methodName, new ArrayList<>()));
        hooks.sort(Comparator.comparingInt((XC_MethodHook hook) -> -hook.priority));
        return hooks;
    }

    public static void unhookAll() {
        sHooks.clear();
    }

    /**
     * Runs the hooks recorded for hookClass#methodName around original, as the host does: the
     * before callbacks by priority until one sets a result, then original (which reads args, the
     * array the hooks may have changed) unless a result was set, then the after callbacks of the
     * hooks that ran, in reverse. Returns the result.
     */
    public static Object callHooked(Class<?> hookClass, String methodName, Object thisObject,
                                    Object[] args, Original original) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> hooks = getHooks(hookClass, methodName);
        int ran = 0;
        while (ran < hooks.size() && !param.returnEarly) {
            hooks.get(ran++).beforeHookedMethod(param);
        }
        if (!param.returnEarly) {
            param.setResult(original.call());
        }
        while (ran > 0) {
            hooks.get(--ran).afterHookedMethod(param);
        }
        return param.getResult();
    }
}
