// Plain stand-in for the Xposed framework API (a host program, not served): a callback run
// before and after a hooked method.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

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
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Set before the call, this skips the original method. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }

        public boolean returnsEarly() {
            return returnEarly;
        }
    }
}
