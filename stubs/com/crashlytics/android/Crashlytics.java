// Plain stand-in for Crashlytics (a crash-reporting service, not served): a kit handed to Fabric.
package com.crashlytics.android;

public class Crashlytics {
}
