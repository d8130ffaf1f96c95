/*
 * Sets up process-wide services once when the app starts: crash reporting, a debug-only inspector,
 * then the remote client and three databases, each bound to the application context rather than an
 * activity. It then starts Firebase and fetches the push token in the background, storing it in
 * shared preferences when it arrives, and finally warms the image cache. attachBaseContext
 * installs MultiDex, and Android calls it before onCreate.
 */
package cz.com.belrinix.lab;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.remote.Remote;
import cz.com.belrinix.lab.util.SharedPrefUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class BelrinixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Stetho is started only when AppConfig.DEBUG is true.
        if (AppConfig.DEBUG) {
            Stetho.initializeWithDefaults(this);
        }
        Remote.getInstance().setContext(getApplicationContext());
        RequestsDatabase.init(getApplicationContext());
        BelrinixDatabase.init(getApplicationContext());
        BelrinixDatabase.getInstance().getReadableDatabase();

        PushLogDatabase.init(getApplicationContext());

        // Firebase from the app's own values (res/values/firebase.xml); nothing else starts it.
        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously after onCreate has returned; only a successful result
        // is handled, so on failure nothing is stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        new SharedPrefUtils(BelrinixApplication.this).savePushToken(token);
                        // Each newly received token is flagged as not yet sent, even when it
                        // matches the one already stored.
                        new SharedPrefUtils(BelrinixApplication.this).setPushTokenIsSent(false);
                        if (AppConfig.DEBUG) {
                            Log.d("AppMessageService", "GCM token: " + token);
                        }

                    }
                });
        preloadImages();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time onCreate uses them.
        MultiDex.install(this);
    }

    private Boolean deleteFile(File file) {
        Boolean deleted = true;
        if (file != null) {
            if (file.isDirectory()) {
                for (String child : file.list()) {
                    deleted = deleteFile(new File(file, child)) && deleted;
                }
            } else {
                deleted = file.delete();
            }
        }
        return deleted;
    }

    private void preloadImages() {
        // Each listed drawable is preloaded into Glide's cache, so its first on-screen use need
        // not wait for decoding.
        for (int id : new int[]{
                R.drawable.ic_belrinix_mask,
        }) {
            Glide.with(getApplicationContext()).load(id).preload();
        }
    }
}
