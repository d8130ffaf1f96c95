/*
 * Downloads the database file described by an UpdateModel intent extra and reports the result over
 * local broadcasts. onHandleIntent stores the model and, if its URL is non-empty, initDownload
 * fetches that URL synchronously on the service's worker thread through a streaming Retrofit call.
 * downloadFile then copies the body into the temporary database path. Progress broadcasts carry a
 * DownloadModel plus the stored model and end with one at 100 percent, while an unsuccessful
 * response or any exception produces a bare error broadcast.
 */
package cz.com.belrinix.lab.dbupdater;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.dbupdater.models.DownloadModel;
import cz.com.belrinix.lab.dbupdater.models.UpdateModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DbDownloadService extends IntentService {
    private static final String TAG = "DbDownloadService";

    public static final String EXTRA_DOWNLOAD = "download";
    public static final String EXTRA_UPDATE = "extra-download";
    public static final String MESSAGE_PROGRESS = "message_progress";
    public static final String MESSAGE_ERROR = "message_error";

    public static final String BASE_URL = "http://db-updater.example/";

    /**
     * Whole megabytes of the body size, refreshed on each read in downloadFile.
     */
    private int totalFileSize = 0;
    /**
     * Kept so every progress broadcast, including the final one, hands the same UpdateModel back
     * to receivers.
     */
    private UpdateModel update = null;

    public DbDownloadService() {
        super("DbDownloadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            UpdateModel updateModel = intent.getParcelableExtra(EXTRA_UPDATE);
            update = updateModel;
            if (updateModel != null && !(updateModel.getUrl().isEmpty())) {
                initDownload(updateModel.getUrl());
            }
        }
    }

    void initDownload(String fileUrl) {
        // No converter is added because the download endpoint returns a raw ResponseBody.
        String url = AppConfig.serverUrl(BASE_URL);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .build();

        DbUpdaterApi api = retrofit.create(DbUpdaterApi.class);

        Call<ResponseBody> call = api.downloadDb(fileUrl);
        try {
            // execute blocks, which fits here because IntentService runs onHandleIntent off the
            // main thread.
            Response<ResponseBody> response = call.execute();
            ResponseBody body = response.body();
            Log.d(TAG, "Response:  " + response.body());
            if (body != null && response.isSuccessful()) {
                downloadFile(body);
            } else {
                sendError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError();
        }
    }

    private void downloadFile(ResponseBody body) throws IOException {

        int count;
        byte data[] = new byte[1024 * 4];
        long fileSize = body.contentLength();
        InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);
        File outputFile = getDatabasePath(DbUpdater.TEMP_DB_FILENAME);
        // A temporary file left by an earlier attempt is removed before writing.
        if (outputFile.isFile() && outputFile.exists()) {
            boolean deleted = outputFile.delete();
            Log.d(TAG, "downloadFile: result of deleting db - " + deleted);
        }
        outputFile.getParentFile().mkdirs();
        OutputStream output = new FileOutputStream(outputFile);
        long total = 0;
        long startTime = System.currentTimeMillis();
        int timeCount = 1;
        while ((count = bis.read(data)) != -1) {

            total += count;
            totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
            // Example: fileSize 5,242,880 and total 1,572,864 give totalFileSize 5, current
            // round(1.5) = 2 and progress 30; when contentLength is -1 (unknown), progress stays
            // 0.
            double current = Math.round(total / (Math.pow(1024, 2)));

            int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

            long currentTime = System.currentTimeMillis() - startTime;

            DownloadModel download = new DownloadModel();
            download.setTotalFileSize(totalFileSize);

            // progress is broadcast at most about once per second
            if (currentTime > 1000 * timeCount) {

                download.setCurrentFileSize((int) current);
                download.setProgress(progress);
                sendIntent(download);
                timeCount++;
            }

            output.write(data, 0, count);
        }
        output.flush();
        output.close();
        bis.close();
        onDownloadComplete();

    }

    private void sendIntent(DownloadModel download) {

        Intent intent = new Intent(MESSAGE_PROGRESS);
        intent.putExtra(EXTRA_DOWNLOAD, download);
        intent.putExtra(EXTRA_UPDATE, update);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError() {
        Intent intent = new Intent(MESSAGE_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only progress is set on this final model; its size fields keep whatever DownloadModel starts
     * with.
     */
    private void onDownloadComplete() {
        DownloadModel download = new DownloadModel();
        download.setProgress(100);
        sendIntent(download);
    }
}
