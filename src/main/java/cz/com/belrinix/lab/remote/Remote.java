/*
 * Makes HTTP calls to the lab server with OkHttp and parses the replies with Gson or JSONObject.
 * Each public call except sendGcmCredentials wraps its work in a Job, and perform runs that Job on
 * a new thread. perform then posts exactly one outcome, plus onFinish, to the listener's
 * main-thread handler. Uploads build a multipart form whose FileBody parts report progress. Each
 * FileBody waits for the listener's onProgress answer on the main thread and can cancel the upload
 * by setting the shared Job flag.
 */
package cz.com.belrinix.lab.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.remote.object.PushLog;
import cz.com.belrinix.lab.remote.object.Request;
import cz.com.belrinix.lab.remote.object.UserAccount;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Client of the lab's server. Every call runs on its own worker thread and reports to its
 * listener: onResultBackground there, the rest on the main thread.
 */
public class Remote {

    /**
     * Server address used when the setting read by AppConfig.serverUrl is not given.
     */
    public static final String BASE_URL = "http://api.example/";

    /**
     * Every photo part is sent with this generic binary type.
     */
    private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Each read is at most 8192 bytes, so onProgress runs once per chunk. A 20000-byte photo
     * reports three times: at 8192, 16384 and 20000.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static Remote sInstance;

    /**
     * One client is shared by every call.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Reads only the fields the server sends (those with @SerializedName); the rest of a model is
     * local state, such as Request's photo files, that no reply fills.
     */
    private final Gson mGson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getAnnotation(SerializedName.class) == null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();
    /**
     * getPushLog passes this context to UserAccount.getDeviceId, so it should be set before that
     * call.
     */
    private Context mContext;

    public static synchronized Remote getInstance() {
        if (sInstance == null) {
            sInstance = new Remote();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Passed to onProgress while files upload; mCurrentFileNumber counts from 0.
     */
    public static class UploadInfo {
        public int mTotalFilesCount;
        public int mCurrentFileNumber;

        UploadInfo(int totalFilesCount, int currentFileNumber) {
            mTotalFilesCount = totalFilesCount;
            mCurrentFileNumber = currentFileNumber;
        }
    }

    /**
     * Reports an OutOfMemoryError met during an upload as an exception.
     */
    public static class OutOfMemoryWrapperException extends Exception {
        /**
         * Keeps the error as the cause, so its stack trace is still available in onException.
         */
        public OutOfMemoryWrapperException(OutOfMemoryError error) {
            super(error.getMessage(), error);
        }
    }

    /**
     * Reply: {"orderId": int, "addedpicts": [int...]}, the ids in the order of the photos.
     */
    public void addRequest(Request request, OnResultListener<JSONObject> listener) {
        // Passes no extra fields, so the form holds only the request's parameters and its photos.
        upload("api/order/add", request, null, listener);
    }

    /**
     * Sends the new photos only and the ids of removed ones. Reply: {"status": int,
     * "addedpicts": [int...]}.
     */
    public void updateRequest(Request request, int remoteOrderId, OnResultListener<JSONObject> listener) {
        // LinkedHashMap keeps order_id ahead of removedpicts in the form.
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("order_id", String.valueOf(remoteOrderId));
        // Joins the removed photo ids with commas; ids 4 and 9 become "4,9".
        extra.put("removedpicts", TextUtils.join(",", request.mRemovedPhotosIds));
        upload("api/order/update", request, extra, listener);
    }

    public void cancelRequest(final int remoteOrderId, OnResultListener<Void> listener) {
        perform(listener, new Job<Void>() {
            @Override
            Void run() throws IOException {
                // Only the HTTP status matters here: execute throws on a non-2xx reply, and the
                // body is discarded.
                execute(post("api/order/cancel", new FormBody.Builder()
                        .add("order_id", String.valueOf(remoteOrderId))
                        .build()));
                return null;
            }
        });
    }

    public void getData(final String deviceId, OnResultListener<UserAccount> listener) {
        perform(listener, new Job<UserAccount>() {
            @Override
            UserAccount run() throws IOException {
                // Sends the device id as the udid query parameter; only annotated fields of
                // UserAccount are filled.
                return mGson.fromJson(get("api/user/data", "udid", deviceId), UserAccount.class);
            }
        });
    }

    public void getOrdersPreview(final int userId, OnResultListener<List<Request>> listener) {
        perform(listener, new Job<List<Request>>() {
            @Override
            List<Request> run() throws IOException {
                // The TypeToken gives Gson the generic list type, which a plain class literal
                // cannot express.
                return mGson.fromJson(get("api/order/list", "user_id", String.valueOf(userId)),
                        new TypeToken<List<Request>>() {}.getType());
            }
        });
    }

    public void getPushLog(OnResultListener<List<PushLog>> listener) {
        perform(listener, new Job<List<PushLog>>() {
            @Override
            List<PushLog> run() throws IOException {
                String deviceId = UserAccount.getDeviceId(mContext);
                return mGson.fromJson(get("api/pushlog/list", "udid", deviceId),
                        new TypeToken<List<PushLog>>() {}.getType());
            }
        });
    }

    /**
     * Synchronous: the caller runs it off the main thread.
     */
    public void sendGcmCredentials(String token, String deviceId) throws IOException {
        // Runs on the caller's thread and throws IOException to the caller directly; no listener
        // is involved.
        execute(post("api/push/register", new FormBody.Builder()
                .add("token", token)
                .add("udid", deviceId)
                .build()));
    }

    /**
     * Parameters, then extra fields, then the photos in the numeric order of their keys
     * (photo1, photo2 ... photo10), as the reply's ids are matched to them by position.
     */
    private void upload(final String path, final Request request, final Map<String, String> extra,
                        final OnResultListener<JSONObject> listener) {
        perform(listener, new Job<JSONObject>() {
            @Override
            JSONObject run() throws Exception {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                // String.valueOf turns a null parameter value into the text "null".
                for (Map.Entry<String, Object> entry : request.getParameters().entrySet()) {
                    builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
                if (extra != null) {
                    for (Map.Entry<String, String> entry : extra.entrySet()) {
                        builder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
                // Copies the keys so they can be sorted without touching the request's map.
                List<String> keys = new ArrayList<>(request.getPhotos().keySet());
                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        // Shorter keys come first, and keys of equal length compare as text. For
                        // example, "photo10" against "photo2": 7 characters against 6, so photo2
                        // goes first.
                        return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
                    }
                });
                // The file index passed to UploadInfo counts from 0 in the sorted order, and each
                // part knows the total number of files.
                for (int i = 0; i < keys.size(); i++) {
                    File file = request.getPhotos().get(keys.get(i));
                    builder.addFormDataPart(keys.get(i), file.getName(),
                            new FileBody(this, file, new UploadInfo(keys.size(), i), listener));
                }
                // OutOfMemoryError is not an Exception, so perform's catch would miss it; wrapping
                // it routes it to onException.
                try {
                    return new JSONObject(execute(post(path, builder.build())));
                } catch (OutOfMemoryError e) {
                    throw new OutOfMemoryWrapperException(e);
                }
            }
        });
    }

    /**
     * One Job per call. FileBody sets mCancelled on the worker thread when onProgress returns
     * false, and perform reads it after run returns.
     */
    private abstract static class Job<T> {
        volatile boolean mCancelled;

        abstract T run() throws Exception;
    }

    /**
     * Starts a new thread for every call; there is no pool or queue.
     */
    private <T> void perform(final OnResultListener<T> listener, final Job<T> job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception exception = null;
                try {
                    result = job.run();
                    // Runs only after run succeeds. A throw here skips onResult and is delivered
                    // as the call's exception.
                    listener.onResultBackground(result);
                } catch (Exception e) {
                    exception = e;
                }
                // Cancellation takes priority over failure. A cancelled upload throws from
                // writeTo, but its exception is dropped, so the listener gets onCancelled and then
                // onFinish(null, null).
                final boolean cancelled = job.mCancelled;
                // After any exception the result passed on is null, even if run had already
                // returned one.
                final T finalResult = exception == null ? result : null;
                final Exception finalException = cancelled ? null : exception;
                // Every callback below runs on the main thread in one posted step, so onFinish
                // always follows the single outcome callback.
                listener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            listener.onCancelled();
                        } else if (finalException != null) {
                            listener.onException(finalException);
                        } else {
                            listener.onResult(finalResult);
                        }
                        listener.onFinish(finalResult, finalException);
                    }
                });
            }
        }).start();
    }

    /**
     * Paths have no leading slash, so they depend on the base address ending in one, as BASE_URL
     * does.
     */
    private String url(String path) {
        return AppConfig.serverUrl(BASE_URL) + path;
    }

    private okhttp3.Request post(String path, RequestBody body) {
        return new okhttp3.Request.Builder().url(url(path)).post(body).build();
    }

    /**
     * Adds one query parameter; HttpUrl encodes its value.
     */
    private String get(String path, String name, String value) throws IOException {
        HttpUrl httpUrl = HttpUrl.get(url(path)).newBuilder().addQueryParameter(name, value).build();
        return execute(new okhttp3.Request.Builder().url(httpUrl).build());
    }

    /**
     * Throws IOException with the status code and message for any non-2xx reply. The finally block
     * closes the response on both paths.
     */
    private String execute(okhttp3.Request request) throws IOException {
        Response response = mClient.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            // Reads the whole body into memory as text before the response is closed.
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * A photo file that reports each step of its upload through onProgress on the main thread and
     * waits for its answer; false stops the upload.
     */
    private static class FileBody extends RequestBody {
        /**
         * Every photo part of one upload shares this Job, so a false from onProgress for any file
         * stops the whole upload.
         */
        private final Job<?> mJob;
        private final File mFile;
        private final UploadInfo mInfo;
        private final OnResultListener<?> mListener;

        FileBody(Job<?> job, File file, UploadInfo info, OnResultListener<?> listener) {
            mJob = job;
            mFile = file;
            mInfo = info;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return FILE_TYPE;
        }

        @Override
        public long contentLength() {
            // Lets OkHttp send the exact size of the file.
            return mFile.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The file length is cast to int to serve as the max for onProgress.
            final int max = (int) mFile.length();
            byte[] buffer = new byte[BUFFER_SIZE];
            InputStream in = new FileInputStream(mFile);
            try {
                int written = 0;
                int read;
                // Checks the flag before each read, so a cancel takes effect at the next chunk.
                while (!mJob.mCancelled && (read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    written += read;
                    final int progress = written;
                    // Wrapping onProgress in a FutureTask lets this worker thread receive the
                    // answer computed on the main thread.
                    FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return mListener.onProgress(progress, max, mInfo);
                        }
                    });
                    mListener.getHandler().post(task);
                    try {
                        // Blocks the upload until the main thread has run onProgress, so the main
                        // thread must not wait on this upload. A false answer cancels the upload.
                        mJob.mCancelled = !task.get();
                    } catch (Exception e) {
                        // Wraps an interruption or a failure in onProgress as IOException, which
                        // is the only checked exception writeTo may throw.
                        throw new IOException(e);
                    }
                }
            } finally {
                // Closes the file on every path, including a cancel or a throw from onProgress.
                in.close();
            }
            // Throwing ends the HTTP call. perform then sees the flag and reports onCancelled
            // instead of this exception.
            if (mJob.mCancelled) {
                throw new IOException("Upload cancelled");
            }
        }
    }
}
