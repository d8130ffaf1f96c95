/*
 * Gson-mapped push log entry from the server with id, culture, vermin, message, preparation ids,
 * and creation and expiry dates. Only the creation date is passed through Utils.getDate when read;
 * the expiry date and the other fields are returned as stored.
 */
package cz.com.belrinix.lab.remote.object;

import com.google.gson.annotations.SerializedName;

import cz.com.belrinix.lab.util.Utils;

public class PushLog {
    /**
     * The JSON key "id" maps to the push log id here.
     */
    @SerializedName("id")
    private int mPushLogid;
    @SerializedName("cultureid")
    private int mCultureid;
    @SerializedName("verminid")
    private int verminid;
    @SerializedName("message")
    private String mMessage;
    @SerializedName("datecreated")
    private String datecreated;
    @SerializedName("prepsids")
    private String prepsids;
    @SerializedName("dateexpired")
    private String dateexpired;

    public PushLog() {
    }

    public int getPushLogid() {
        return mPushLogid;
    }

    public int getCultureid() {
        return mCultureid;
    }

    public int getVerminid() {
        return verminid;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The raw "datecreated" string stays in the field and is converted by Utils.getDate on each
     * call.
     */
    public String getDateCreated() {
        return Utils.getDate(datecreated);
    }

    public void setPushLogid(int pushLogId) {
        this.mPushLogid = pushLogId;
    }

    public void setCultureid(int cultureId) {
        this.mCultureid = cultureId;
    }

    public void setVerminid(int verminid) {
        this.verminid = verminid;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getPrepsids() {
        return prepsids;
    }

    public String getDateexpired() {
        return dateexpired;
    }

    public void setDateexpired(String dateexpired) {
        this.dateexpired = dateexpired;
    }
}
