/*
 * Stand-in for Crashlytics (the crash-report service can't be reached here), written for this app,
 * not the vendor's code: messages go to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
