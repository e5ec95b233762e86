// Stand-in for Crashlytics (not served): the crash-report service; log() writes to the device log
// only, nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * The library's Crashlytics.log also adds the message to the log sent with the next crash
     * report.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
