/*
 * A photo reference pairing a path with a numeric id. Gson fills it from "path" and "pictid", and
 * it can travel between components as a Parcelable. Static helpers split a list of photos into
 * separate lists of ids or paths.
 */
package cz.com.belrinix.lab.remote.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Photo implements Parcelable {

    public static final int NO_ID = -1;

    @SerializedName("path")
    public String mUri;

    @SerializedName("pictid")
    public int mId;

    public Photo(String uri, int id) {
        mUri = uri;
        mId = id;
    }

    /**
     * Keeps input order, so toIds and toPaths on the same list give lists whose indexes match; an
     * empty list gives an empty result.
     */
    public static List<Integer> toIds(List<Photo> photos) {
        List<Integer> ids = new ArrayList<>();
        for (Photo photo : photos) {
            ids.add(photo.mId);
        }
        return ids;
    }

    public static List<String> toPaths(List<Photo> photos) {
        List<String> paths = new ArrayList<>();
        for (Photo photo : photos) {
            paths.add(photo.mUri);
        }
        return paths;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads the path and then the id in this same order.
        dest.writeString(mUri);
        dest.writeInt(mId);
    }

    private Photo(Parcel in) {
        this.mUri = in.readString();
        this.mId = in.readInt();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
