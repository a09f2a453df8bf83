package com.android.server.am;

import android.content.Intent;

/** Test fake of the system server's record: the fields FloatingWindowSystem reads. */
public class ActivityRecord {
    public final Intent intent;
    final Object mStackSupervisor = null;
    final String packageName = "com.example.app";
    public boolean fullscreen = true;

    public ActivityRecord(Intent intent) {
        this.intent = intent;
    }
}
