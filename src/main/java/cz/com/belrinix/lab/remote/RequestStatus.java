/*
 * Maps each request status to its numeric code, a title string and a color resource. valueOf(int)
 * turns the code back into a status, and the getters resolve the resources against a Context.
 */
package cz.com.belrinix.lab.remote;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import cz.com.belrinix.lab.R;

/**
 * Status of a request; position() is the code kept in the requests table and sent by the server
 * as status_id.
 */
public enum RequestStatus {
    /**
     * The codes run from 1 to 5 and are kept in stored rows, so changing a code misreads rows
     * already saved.
     */
    NEW(1, R.string.remote_status_new, R.color.remote_status_new),
    IN_PROGRESS(2, R.string.remote_status_in_progress, R.color.remote_status_in_progress),
    NEED_FEEDBACK(3, R.string.remote_status_need_feedback, R.color.remote_status_need_feedback),
    UPDATED(4, R.string.remote_status_updated, R.color.remote_status_updated),
    RESOLVED(5, R.string.remote_status_resolved, R.color.remote_status_resolved);

    private final int mPosition;
    private final int mTitleRes;
    private final int mColorRes;

    RequestStatus(int position, @StringRes int titleRes, @ColorRes int colorRes) {
        mPosition = position;
        mTitleRes = titleRes;
        mColorRes = colorRes;
    }

    /**
     * Returns null for a code no status has.
     */
    public static RequestStatus valueOf(int position) {
        // Does a linear scan over the five values and returns the first status with a matching
        // code.
        for (RequestStatus status : values()) {
            if (status.mPosition == position) {
                return status;
            }
        }
        // Callers must handle null, for example for code 0 or 6.
        return null;
    }

    public int position() {
        return mPosition;
    }

    public String getTitle(Context context) {
        return context.getString(mTitleRes);
    }

    public int getColor(Context context) {
        return ContextCompat.getColor(context, mColorRes);
    }
}
