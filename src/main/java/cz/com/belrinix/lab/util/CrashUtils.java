/*
 * Sends a caught exception both to Logcat at error level and to Crashlytics as a non-fatal report.
 */
package cz.com.belrinix.lab.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Reports caught exceptions to crash reporting and the log.
 */
public class CrashUtils {

    private static final String TAG = "CrashUtils";

    public static void logCameraException(Exception e) {
        // Uses the same tag as logException; only the log message tells the two apart.
        Log.e(TAG, "Camera failure", e);
        Crashlytics.logException(e);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Caught exception", e);
        Crashlytics.logException(e);
    }
}
