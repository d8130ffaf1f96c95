/*
 * Parcelable holder for the server's version answer (download URL, major and minor version),
 * parsed by Gson in DbUpdater and passed to and from DbDownloadService as an intent extra.
 */
package cz.com.belrinix.lab.dbupdater.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateModel implements Parcelable {

    /**
     * Empty means nothing to download; DbDownloadService skips the download then.
     */
    private String url = "";

    private int majorVersion = 0;

    private int minorVersion = 0;

    /**
     * Fields must be read in the order writeToParcel writes them: a string, then two ints.
     */
    protected UpdateModel(Parcel in) {
        url = in.readString();
        majorVersion = in.readInt();
        minorVersion = in.readInt();
    }

    public static final Creator<UpdateModel> CREATOR = new Creator<UpdateModel>() {
        @Override
        public UpdateModel createFromParcel(Parcel in) {
            return new UpdateModel(in);
        }

        @Override
        public UpdateModel[] newArray(int size) {
            return new UpdateModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeInt(majorVersion);
        parcel.writeInt(minorVersion);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }
}
