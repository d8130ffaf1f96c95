/*
 * Describes one order exchanged with the server. Gson fills the remote fields: ids, location,
 * comments, status, photos and preparation-for-vermin solutions. mParameters and mPhotos collect
 * form values and files for an outgoing call. The constructor seeds the parameter map with the
 * device id and OS, and callers add more values through putParameter with the FIELD_ keys.
 */
package cz.com.belrinix.lab.remote.object;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

    /**
     * Parameter keys for putParameter; FIELD_DESCRIPTION is the plural "descriptions", the same as
     * the serialized name of mDescription.
     */
    public static final String FIELD_COMMENTS = "comments";
    public static final String FIELD_CULTURES_ID = "culturesId";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_DESCRIPTION = "descriptions";
    public static final String FIELD_UDID = "udid";
    public static final String FIELD_DEVICE_OS = "device_os";

    /** remote ID of the request **/
    @SerializedName("order_id")
    public int mRemoteId;

    @SerializedName("cultures_id")
    public int mCultureId;

    @SerializedName("vermins_id")
    public int mVerminId;

    @SerializedName("oblID")
    public int mOblId;

    @SerializedName("district")
    public int mDistrict;

    @SerializedName("latitude")
    public double mLatitude;

    @SerializedName("longitude")
    public double mLongitude;

    @SerializedName("apiversion")
    public double mApiVersion;

    @SerializedName("comments")
    public String mComments;

    @SerializedName("protect_comments")
    public String mProtectionComments;

    @SerializedName("vermin_comments")
    public String mVerminComments;

    @SerializedName("descriptions")
    public String mDescription;

    /** Time of updating from UserAccount. But in Server time(seconds) not local(milliseconds) **/
    @SerializedName("user_update_date_time")
    private long mUpdateTime;

    /** remote ID of the user **/
    @SerializedName("contact_id")
    public int mContactId;

    @SerializedName("status_id")
    public int mStatusId;

    /** remote photos **/
    @SerializedName("photos")
    public List<Photo> mRemotePhotos = new ArrayList<>();

    @SerializedName("feed_back_comments")
    public String mFeedbackComments = "";

    /**
     * Kept private and read through getPrepForVermins and getVerminIds. Both getters check for
     * null, since an object built by Gson can hold null here despite the initializer.
     */
    @SerializedName("prep_for_vermin_ids")
    private List<PrepForVermin> mSolutions = new ArrayList<>();

    /** locale identifiers for removed remote photos **/
    public List<Integer> mRemovedPhotosIds = new ArrayList<>();

    /** locale identifiers for added remote photos
      * Format: <photo_path: photo>
     */
    private Map<String, File> mPhotos = new HashMap<>();
    /**
     * Form parameters for the outgoing request; the constructor stores the device id and OS here
     * first, and putParameter with the same key replaces them.
     */
    private Map<String, Object> mParameters = new HashMap<>();

    /**
     * Builds the device id at once through UserAccount.getDeviceId, which reads telephony and
     * system settings from the context.
     */
    public Request(Context context) {
        mParameters.put(FIELD_UDID, UserAccount.getDeviceId(context));
        mParameters.put(FIELD_DEVICE_OS, "android");
    }

    public void putParameter(String key, Object value) {
        mParameters.put(key, value);
    }

    /**
     * Returns the live map, so the caller's changes affect this request.
     */
    public Map<String, Object> getParameters() {
        return mParameters;
    }

    public Map<String, File> getPhotos() {
        return mPhotos;
    }

    /**
     * Joins each solution's vermin value with commas in list order; for example, "3" and "7" give
     * "3,7". Returns null for a null or empty list, and a null vermin value is joined as the text
     * "null".
     */
    public String getVerminIds() {
        String verminIds;
        if(mSolutions != null && mSolutions.size() > 0) {
            verminIds = null;
            for (PrepForVermin solution : mSolutions) {
                if (verminIds != null)
                    verminIds += "," + solution.getVermins();
                else
                    verminIds = "" + solution.getVermins();
            }
        } else
            verminIds = null;
        return  verminIds;
    }

    /**
     * Returns a new empty list when mSolutions is null, so adding to that result does not change
     * the request.
     */
    public List<PrepForVermin> getPrepForVermins() {
        return mSolutions == null ?
                new ArrayList<PrepForVermin>() : mSolutions;
    }

    /**
     * Converts server seconds to milliseconds, e.g. 1500 becomes 1500000; the multiplication is
     * done on long.
     */
    public long getUpdateTime() {
        return mUpdateTime * 1000;
    }

    public int getStatusId(){
        return mStatusId;
    }
}
