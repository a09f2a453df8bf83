package com.android.server.am;

/** Test fake of the system server's activity stack, for its hooks. */
public class ActivityStack {
    public Object mResumedActivity;
}
