/*
 * Checks the catalogue update end to end under Robolectric. Each test starts a LabServer on a
 * fresh temporary directory and puts its URL in the belrinix.server system property; tearDown
 * stops the server and clears the property. Most tests publish a catalogue built from the bundled
 * data_backup.db asset plus one extra pest, launch the home screen, and poll until it starts a
 * download service or shows a toast. That service intent is then run by hand through
 * DbDownloadService, and outcomes are read from the minor_version preference and the raw bytes of
 * the live database file. The last test calls DbUpdater directly to make the replace step fail.
 */
package cz.com.belrinix.lab.dbupdater;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.dbupdater.models.UpdateModel;
import labserver.LabServer;

import static org.junit.Assert.assertArrayEquals;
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
        // The new pest has id 77 and type 3, and the next line links it to culture 1, which is
        // what the first test's getVermin(1, 3, null) counts after the update.
        db.execSQL("INSERT INTO vermins (id, name, vermin_type_id) VALUES (?, ?, ?)", new Object[]{77, "Новий шкідник", 3});
        db.execSQL("INSERT INTO vermins_cultures (id, vermin_id, culture_id) VALUES (?, ?, ?)", new Object[]{77, 77, 1});
        // Closed before the bytes are read so the file holds the inserted rows.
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
        // The loop ends on the first of three events: a started service, any toast, or the
        // deadline, and it returns null for the last two. In the second test a 3000 ms wait with
        // no newer version simply runs out, while the major-version case stops as soon as its
        // toast appears.
        long end = System.currentTimeMillis() + millis;
        Intent service;
        while ((service = shadowOf(mApp).getNextStartedService()) == null && ShadowToast.shownToastCount() == 0
                && System.currentTimeMillis() < end) {
            // Idling the main looper runs what the home screen posted there, and the 20 ms sleep
            // leaves time for work off the main thread between passes.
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
        // With setDoOutput(true), HttpURLConnection sends this body as a POST.
        upload.getOutputStream().write(newCatalogue());
        assertEquals(200, upload.getResponseCode());

        Intent service = startHomeAndWaitForService(20000);
        byte[] live = Files.readAllBytes(catalogue().toPath());
        // The service is created and its onHandleIntent called on this thread, so the download has
        // finished when the next lines compare bytes.
        Robolectric.buildIntentService(DbDownloadService.class, service).create().get().onHandleIntent(service);
        // The open catalogue is left as it is until the home screen hears that the download is complete.
        assertArrayEquals(live, Files.readAllBytes(catalogue().toPath()));
        // Running the queued main-thread work lets the home screen act on the completed download
        // before the version and data are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // 2 is the minorVersion the upload above published.
        assertEquals(2, prefs().getInt("minor_version", -1));
        Cursor cursor = BelrinixDatabase.getInstance().getVermin(1, 3, null);
        // Exactly one row: the pest added by newCatalogue.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void theSameMinorVersionDownloadsNothingAndAnotherMajorAsksForANewApp() throws Exception {
        // commit rather than apply, so the stored version is on disk before the app reads it.
        prefs().edit().putInt("minor_version", 2).commit();
        mServer.setCatalogue(newCatalogue(), 1, 2);
        // Server and device are both at minor version 2 under major 1, so no service is expected
        // within the wait.
        assertNull(startHomeAndWaitForService(3000));

        // A different major version: no download, but a long toast telling the user a new app is
        // needed.
        mServer.setCatalogue(newCatalogue(), 2, 0);
        assertNull(startHomeAndWaitForService(20000));
        assertEquals(mApp.getString(R.string.db_update_needs_new_app), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void aFailedDownloadRestoresTheBundledBackup() throws Exception {
        mServer.setCatalogue(newCatalogue(), 1, 2);
        Intent service = startHomeAndWaitForService(20000);
        // Stopping the server after the service intent exists makes the download itself fail.
        mServer.stop();

        Robolectric.buildIntentService(DbDownloadService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The live file must equal the bundled asset byte for byte, and the version stays unset,
        // read back as the -1 default.
        assertTrue(Arrays.equals(backup(), Files.readAllBytes(catalogue().toPath())));
        assertEquals(-1, prefs().getInt("minor_version", -1));
    }

    @Test
    public void aReplaceThatFailsKeepsTheCatalogueAndItsVersion() throws Exception {
        BelrinixDatabase.getInstance().getReadableDatabase();
        byte[] live = Files.readAllBytes(catalogue().toPath());
        DbUpdater updater = new DbUpdater(prefs(), mApp);
        // The same shape of update description a server reply would give; here only the versions
        // matter.
        UpdateModel update = new Gson().fromJson("{\"url\": \"api/database/file\", \"majorVersion\": 1, \"minorVersion\": 2}",
                UpdateModel.class);

        // The downloaded file is missing.
        updater.setTmpDbFile(new File(mApp.getCacheDir(), "missing.db"));
        // With no downloaded file the version is not stored and the live catalogue is untouched.
        updater.onDownloadComplete(update);
        assertEquals(-1, prefs().getInt("minor_version", -1));
        assertArrayEquals(live, Files.readAllBytes(catalogue().toPath()));

        // The copy breaks off with an I/O error after some bytes.
        updater.replaceDatabase(new InputStream() {
            private int mLeft = 50000;

            @Override
            public int read() throws IOException {
                if (mLeft-- <= 0) {
                    throw new IOException("No space left on device");
                }
                return 0;
            }
        });
        assertArrayEquals(live, Files.readAllBytes(catalogue().toPath()));
    }

    /** The catalogue the app reads. */
    private File catalogue() {
        // Resolves DATABASE_NAME inside the app's databases directory, the file every byte
        // comparison reads.
        return mApp.getDatabasePath(BelrinixDatabase.DATABASE_NAME);
    }
}
