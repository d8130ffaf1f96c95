package cz.com.belrinix.lab.dbupdater;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import labserver.LabServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue update that the home screen checks for on start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DbUpdateJobTest {

    private Application mApp;
    private LabServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = new LabServer(0, Files.createTempDirectory("lab").toFile());
        mServer.start();
        System.setProperty("belrinix.server", mServer.getUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("belrinix.server");
    }

    /** The bundled catalogue with one pest more, as the lab would publish it. */
    private byte[] newCatalogue() throws Exception {
        File file = File.createTempFile("catalogue", ".db");
        Files.write(file.toPath(), backup());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO vermins (id, name, vermin_type_id) VALUES (?, ?, ?)", new Object[]{77, "Новий шкідник", 3});
        db.execSQL("INSERT INTO vermins_cultures (id, vermin_id, culture_id) VALUES (?, ?, ?)", new Object[]{77, 77, 1});
        db.close();
        return Files.readAllBytes(file.toPath());
    }

    private byte[] backup() throws Exception {
        try (InputStream in = mApp.getAssets().open("data_backup.db")) {
            return in.readAllBytes();
        }
    }

    /** Starts the home screen and waits up to the time given for the update check to start a service. */
    private Intent startHomeAndWaitForService(long millis) throws Exception {
        StartApp.launch(new Intent());
        long end = System.currentTimeMillis() + millis;
        Intent service;
        while ((service = shadowOf(mApp).getNextStartedService()) == null && ShadowToast.shownToastCount() == 0
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return service;
    }

    private SharedPreferences prefs() {
        return mApp.getSharedPreferences(DbUpdater.SHARED_PREFS, Application.MODE_PRIVATE);
    }

    @Test
    public void aNewMinorVersionIsDownloadedAndReplacesTheCatalogue() throws Exception {
        // Published as the README's curl does it: the file as the body, sent with the form type.
        HttpURLConnection upload = (HttpURLConnection) new URL(mServer.getUrl()
                + "lab/database?majorVersion=1&minorVersion=2").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        upload.getOutputStream().write(newCatalogue());
        assertEquals(200, upload.getResponseCode());

        Intent service = startHomeAndWaitForService(20000);
        Robolectric.buildIntentService(DbDownloadService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs().getInt("minor_version", -1));
        Cursor cursor = BelrinixDatabase.getInstance().getVermin(1, 3, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void theSameMinorVersionDownloadsNothingAndAnotherMajorAsksForANewApp() throws Exception {
        prefs().edit().putInt("minor_version", 2).commit();
        mServer.setCatalogue(newCatalogue(), 1, 2);
        assertNull(startHomeAndWaitForService(3000));

        mServer.setCatalogue(newCatalogue(), 2, 0);
        assertNull(startHomeAndWaitForService(20000));
        assertEquals(mApp.getString(R.string.db_update_needs_new_app), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void aFailedDownloadRestoresTheBundledBackup() throws Exception {
        mServer.setCatalogue(newCatalogue(), 1, 2);
        Intent service = startHomeAndWaitForService(20000);
        mServer.stop();

        Robolectric.buildIntentService(DbDownloadService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        File catalogue = mApp.getDatabasePath(DbUpdater.TEMP_DB_FILENAME);
        assertTrue(Arrays.equals(backup(), Files.readAllBytes(catalogue.toPath())));
        assertEquals(-1, prefs().getInt("minor_version", -1));
    }
}
