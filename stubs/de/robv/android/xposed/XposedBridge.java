// Plain stand-in for the Xposed framework API (a host program, not served): hooks are recorded
// per class and member name, and callHooked runs the recorded hooks around a call, the way the
// host would around the real method.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class XposedBridge {

    /** The name under which constructor hooks are recorded. */
    public static final String CONSTRUCTOR = "<init>";

    private static final Map<String, List<XC_MethodHook>> sHooks = new LinkedHashMap<>();

    private XposedBridge() {}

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
        hooks.sort(Comparator.comparingInt((XC_MethodHook hook) -> hook.priority).reversed());
        return hooks;
    }

    public static void unhookAll() {
        sHooks.clear();
    }

    /**
     * Runs the hooks recorded for hookClass#methodName around original: every before hook, then
     * original unless a hook set a result, then every after hook. Returns the result.
     */
    public static Object callHooked(Class<?> hookClass, String methodName, Member method,
                                    Object thisObject, Object[] args, Callable<Object> original)
            throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> hooks = getHooks(hookClass, methodName);
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
        }
        Object result = param.returnsEarly() ? param.getResult() : original.call();
        if (!param.returnsEarly()) param.setResult(result);
        for (XC_MethodHook hook : hooks) {
            hook.afterHookedMethod(param);
        }
        return param.getResult();
    }

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }
}
