package cz.com.belrinix.lab.remote;

import android.content.Context;
import android.os.Handler;

/**
 * Callbacks of one Remote call. onResultBackground runs on the call's worker thread; every other
 * method runs on the main thread, and onFinish always comes last.
 */
public abstract class OnResultListener<T> {

    private final Handler mHandler;

    public OnResultListener(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Worker thread, after a good reply; a throw here counts as a failure of the call.
     */
    public void onResultBackground(T result) throws Exception {
    }

    public void onResult(T result) {
    }

    /**
     * Network, HTTP status, parse or onResultBackground failure.
     */
    public void onException(Exception e) {
    }

    /**
     * Called while files upload; returning false cancels the upload.
     */
    public boolean onProgress(int progress, int max, Object info) {
        return true;
    }

    public void onCancelled() {
    }

    public void onFinish(T result, Exception e) {
    }

    Handler getHandler() {
        return mHandler;
    }
}
