/*
 * Holds one pest alarm record: push log id, culture, vermin, preparation ids, message and creation
 * time. It is built from a database cursor row or from a constructor, and it is passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order, because a Parcel is read back by position. compareTo orders alarms by culture id,
 * highest first.
 */
package cz.com.belrinix.lab.remote.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cz.com.belrinix.lab.util.Utils;

public class AlarmVermin implements Comparable<AlarmVermin>, Parcelable {
    private String datecreated;
    private String message;
    private int verminId;
    private int cultureId;
    private int pushLogId;
    private String prepsids;

    public AlarmVermin() {
    }

    /**
     * The first argument is the push log id, not the vermin id; all arguments are stored as given.
     */
    public AlarmVermin(int id, int verminid, int cultureid, String prepsids, String message, String datecreated) {
        this.datecreated = datecreated;
        this.message = message;
        this.verminId = verminid;
        this.cultureId = cultureid;
        this.pushLogId = id;
        this.prepsids = prepsids;
    }

    /**
     * Returns the same field as getDatecreated.
     */
    public String getDate() {
        return datecreated;
    }

    public String getMessage() {
        return message;
    }

    public int getCultureId() {
        return cultureId;
    }

    public int getVerminId() {
        return verminId;
    }

    public int getPushLogId() {
        return pushLogId;
    }

    public String getDatecreated() {
        return datecreated;
    }

    public void setDatecreated(String datecreated) {
        this.datecreated = datecreated;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCultureId(int cultureId) {
        this.cultureId = cultureId;
    }

    public void setVerminId(int verminId) {
        this.verminId = verminId;
    }

    public void setPushLogId(int pushLogId) {
        this.pushLogId = pushLogId;
    }

    public void setPrepsids(String prepsids) {
        this.prepsids = prepsids;
    }

    public String getPrepsids() {
        return prepsids;
    }

    /**
     * Reads only the cursor's current row, so the caller positions the cursor first. Column names
     * differ from field names: the creation time comes from "timeCreated" and the push log id from
     * "pushlog_id".
     */
    public static AlarmVermin fromCursor(Cursor cursor) {
        AlarmVermin alarmVermin=new AlarmVermin();
        alarmVermin.setPushLogId(Utils.getInt(cursor, "pushlog_id"));
        alarmVermin.setCultureId(Utils.getInt(cursor, "cultureid"));
        alarmVermin.setMessage(Utils.getString(cursor,"message"));
        alarmVermin.setVerminId(Utils.getInt(cursor, "verminid"));
        alarmVermin.setDatecreated(Utils.getString(cursor,"timeCreated"));
        alarmVermin.setPrepsids(Utils.getString(cursor,"prepsids"));
        return alarmVermin;
    }

    @Override
    public int compareTo(AlarmVermin object) {
        // Gives descending order by culture id: with this=2 and object=5 the result is 3, so this
        // alarm sorts after the other one.
        return object.getCultureId() - this.getCultureId();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes three strings, then three ints; the Parcel constructor reads in exactly this
        // order, so adding or moving a field needs the same change in both places.
        dest.writeString(this.datecreated);
        dest.writeString(this.message);
        dest.writeString(this.prepsids);
        dest.writeInt(this.cultureId);
        dest.writeInt(this.verminId);
        dest.writeInt(this.pushLogId);


    }
    /**
     * Called by CREATOR, and it mirrors the order used in writeToParcel.
     */
    protected AlarmVermin(Parcel in) {
        this.datecreated = in.readString();
        this.message = in.readString();
        this.prepsids = in.readString();
        this.cultureId = in.readInt();
        this.verminId = in.readInt();
        this.pushLogId = in.readInt();

    }

    /**
     * Parcelable requires this so Android can rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AlarmVermin> CREATOR = new Creator<AlarmVermin>() {
        @Override
        public AlarmVermin createFromParcel(Parcel source) {
            return new AlarmVermin(source);
        }

        @Override
        public AlarmVermin[] newArray(int size) {
            return new AlarmVermin[size];
        }
    };
}
