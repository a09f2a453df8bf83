// Plain stand-in for the Xposed framework API (a host program, not served): a callback run
// before and after a hooked method.
package de.robv.android.xposed;

import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {

    /** Higher runs its before callback earlier and its after callback later. */
    public final int priority;

    public XC_MethodHook() {
        this(50);
    }

    public XC_MethodHook(int priority) {
        this.priority = priority;
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;
        private final Map<String, Object> extras = new HashMap<>();

        /** Values kept for this one call, from its before callbacks to its after callbacks. */
        public Object getObjectExtra(String key) {
            return extras.get(key);
        }

        public void setObjectExtra(String key, Object value) {
            extras.put(key, value);
        }

        public Object getResult() {
            return result;
        }

        /** Set in a before callback, this skips the original method. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
