/*
 * Stand-in for com.crashlytics.android.Crashlytics (crash reporting; not served by Maven Central):
 * exceptions reported to it go to the log only.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
