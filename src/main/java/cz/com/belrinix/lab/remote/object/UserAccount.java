/*
 * Server sync payload holding the user and their orders, plus a static helper that builds a device
 * identifier. The identifier is a UUID made from hash codes of the Android id, the telephony
 * device id and the build serial, so the same inputs always give the same string.
 */
package cz.com.belrinix.lab.remote.object;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Data of user used for synchronization with server
 */
public class UserAccount {

    public static final String DEVICE_UID = "SomeDevice2";

    @SerializedName("user")
    public User mUser;

    @SerializedName("orders")
    private List<Request> mRequests;

    /**
     * A missing "orders" list yields a fresh empty list instead of null.
     */
    public List<Request> getRequests() {
        return mRequests == null ?
                new ArrayList<Request>() : mRequests;
    }

    /**
     * Devices without telephony use the fixed text "empty" as the device id part before hashing.
     */
    public static String getDeviceId(Context context) {
        String deviceId;
        final TelephonyManager telephonyManager;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // If reading the telephony id throws, for example when the permission is missing,
                // the Firebase instance id is used instead; the + "" turns a null result into the
                // text "null".
                deviceId = telephonyManager.getDeviceId() + "";

            } catch (Exception e) {
                deviceId = FirebaseInstanceId.getInstance().getId();
                e.printStackTrace();
            }
        } else {
            deviceId = "empty";
        }

        final String serial = "" + Build.SERIAL;
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The most significant 64 bits come from the Android id hash; the least significant bits
        // come from the device id hash shifted into the upper 32 bits, ORed with the serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | serial.hashCode());
        return deviceUuid.toString();
    }
}
