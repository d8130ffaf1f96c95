/*
 * Decides when the local database must be updated and swaps in new or bundled copies. checkUpdate
 * asks the server for the current version asynchronously, and checkVersions compares it with
 * MAJOR_VERSION_VALUE and the saved minor version, telling the OnVersionChanged listener which
 * change it found. After a download, setTmpDbFile must name the downloaded file before
 * onDownloadComplete closes the open database and copies that file over database.db. onError
 * instead falls back to the copy bundled in assets. Both paths go through replaceDatabase.
 */
package cz.com.belrinix.lab.dbupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.dbupdater.models.UpdateModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DbUpdater {

    private static final String MINOR_VERSION = "minor_version";
    private static final String USE_BACKUP = "use_backup";
    private static final String TAG = "DbUpdater";
    private static final boolean DEF_VALUE_BACKUP = true;

    private static final String DB_FILENAME = "database.db";
    private static final String DB_BACKUP_FILENAME = "data_backup.db";
    private static final String DB_NAME = "database";
    public static final String TEMP_DB_FILENAME = "database_tmp.db";
    public static final String SHARED_PREFS = "db_updater";
    /**
     * The only major version this build accepts; any other value from the server is reported as a
     * major change.
     */
    private static final int MAJOR_VERSION_VALUE = 1;

    private final DbUpdaterApi api;
    private final boolean isUseBackup;
    private final SharedPreferences preferences;
    private final Context context;

    private File tmpDbFile;

    private OnVersionChanged versionChangedListener;

    public DbUpdater(SharedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;

        api = new Retrofit.Builder()
                .baseUrl(AppConfig.serverUrl(DbDownloadService.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DbUpdaterApi.class);
        // Read once here, so later useBackup calls change the stored preference but not what
        // isUseBackup returns on this instance.
        isUseBackup = preferences.getBoolean(USE_BACKUP, DEF_VALUE_BACKUP);
    }

    public boolean isUseBackup() {
        return isUseBackup;
    }

    public void checkUpdate() {
        Call<UpdateModel> call = api.checkUpdate();
        call.enqueue(new Callback<UpdateModel>() {
            @Override
            public void onResponse(Call<UpdateModel> call, Response<UpdateModel> response) {
                if (response != null && response.isSuccessful()) {
                    Log.d(TAG, "checkUpdate: update - " + response.body());
                    checkVersions(response.body());
                }
            }

            @Override
            public void onFailure(Call<UpdateModel> call, Throwable t) {
                Log.e(TAG, "" + t.getMessage());
            }
        });
    }

    void checkVersions(UpdateModel update) {
        // -1 when no minor version has been saved, so on the first check any server minor other
        // than -1 counts as a change. Example: saved 3 with server major 1 and minor 4 gives
        // minorChanged; server major 2 gives majorChanged whatever the minor.
        int savedMinorVersion = preferences.getInt(MINOR_VERSION, -1);
        if (MAJOR_VERSION_VALUE != update.getMajorVersion()) {
            if (versionChangedListener != null) {
                versionChangedListener.majorChanged(update);
            }
        } else {
            if (savedMinorVersion != update.getMinorVersion()) {
                if (versionChangedListener != null) {
                    versionChangedListener.minorChanged(update);
                }
            }
        }
    }

    public void restoreBackup() {

        try {
            InputStream is = context.getAssets().open(DB_BACKUP_FILENAME);
            replaceDatabase(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void useBackup(boolean use) {
        preferences.edit().putBoolean(USE_BACKUP, use).apply();
    }

    public void setTmpDbFile(File file) {
        tmpDbFile = file;
    }

    public void onDownloadComplete(UpdateModel model) {
        // The singleton database is closed first so its file is not in use while it is replaced.
        BelrinixDatabase.getInstance().close();
        if (swapDatabases()) {
            // commit stores the version synchronously, before the listener below is told.
            preferences.edit().putInt(MINOR_VERSION, model.getMinorVersion()).commit();
            useBackup(false);
        }
        // Called whether or not the swap succeeded, so the listener may find the old database
        // still in place.
        if (versionChangedListener != null) {
            versionChangedListener.onReplaceDb();
        }

    }

    boolean replaceDatabase(InputStream is) {
        File targetFile = context.getDatabasePath(DB_FILENAME);
        targetFile.getParentFile().mkdirs();
        // Writing beside the target and renaming afterwards keeps the existing database intact if
        // the copy fails partway; the partial .new file is deleted in that case.
        File newFile = new File(targetFile.getPath() + ".new");

        try {
            writeDB(newFile, is);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "replaceDatabase: error");
            newFile.delete();
            return false;
        }

        if (targetFile.isFile() && targetFile.exists()) {
            boolean del = targetFile.delete();
            Log.d(TAG, "replaceDatabase: result of deleting db - " + del);
        }
        return newFile.renameTo(targetFile);
    }

    void writeDB(File file, InputStream is) throws IOException {
        int count;
        byte data[] = new byte[1024 * 32];
        OutputStream output = new FileOutputStream(file);
        try {
            // Both streams are closed in finally, including the caller's input, whatever happens
            // during the copy.
            while ((count = is.read(data)) > 0) {
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            output.close();
            is.close();
        }
    }

    public void setVersionChangedListener(OnVersionChanged versionChangedListener) {
        this.versionChangedListener = versionChangedListener;
    }

    private boolean swapDatabases(){
        InputStream is = null;
        try {
            is = new FileInputStream(tmpDbFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // replaceDatabase already closes the stream through writeDB; closing an already closed
        // stream below has no effect.
        boolean replaced = replaceDatabase(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return replaced;
    }

    public void onError() {
        // The flag is stored before restoring, so it stays set even though restoreBackup only logs
        // failures.
        useBackup(true);
        restoreBackup();
    }

    /**
     * minorChanged and majorChanged come from checkVersions inside the Retrofit callback;
     * onReplaceDb follows every onDownloadComplete.
     */
    public interface OnVersionChanged {

        void minorChanged(UpdateModel update);

        void majorChanged(UpdateModel update);

        void onReplaceDb();
    }

}
