/*
 * Carries the download's total size, downloaded size and percent across a broadcast as a
 * Parcelable. The service fills it through the setters, and CulturesActivity reads only
 * getProgress.
 */
package cz.com.belrinix.lab.dbupdater.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of the database download, sent with the progress broadcast.
 */
public class DownloadModel implements Parcelable {

    private int mTotalFileSize;
    private int mCurrentFileSize;
    private int mProgress;

    public DownloadModel() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: total, current, then progress.
     * Changing either order corrupts the values.
     */
    protected DownloadModel(Parcel in) {
        mTotalFileSize = in.readInt();
        mCurrentFileSize = in.readInt();
        mProgress = in.readInt();
    }

    /**
     * @param totalFileSize size of the whole file in MB
     */
    public void setTotalFileSize(int totalFileSize) {
        mTotalFileSize = totalFileSize;
    }

    /**
     * @param currentFileSize downloaded part in MB
     */
    public void setCurrentFileSize(int currentFileSize) {
        mCurrentFileSize = currentFileSize;
    }

    /**
     * @param progress percent downloaded
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTotalFileSize);
        dest.writeInt(mCurrentFileSize);
        dest.writeInt(mProgress);
    }

    /**
     * Android uses CREATOR to rebuild the model when getParcelableExtra is called on the receiving
     * side.
     */
    public static final Creator<DownloadModel> CREATOR = new Creator<DownloadModel>() {
        @Override
        public DownloadModel createFromParcel(Parcel in) {
            return new DownloadModel(in);
        }

        @Override
        public DownloadModel[] newArray(int size) {
            return new DownloadModel[size];
        }
    };
}
