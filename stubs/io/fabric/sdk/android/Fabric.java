/*
 * Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served by Maven Central):
 * with(Context, Kit...) starts once and logs the kits; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
            }
        }
        return sInstance;
    }
}
