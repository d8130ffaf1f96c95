package cz.com.belrinix.lab.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.remote.object.AlarmVermin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's entries open their screens, and the agreement shows its text; each other screen
 * opens in its job's test (CatalogueJobsTest, CameraJobsTest, RequestJobsTest, SyncJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private ActivityController<CulturesActivity> homeController;
    private CulturesActivity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        homeController = Robolectric.buildActivity(CulturesActivity.class).setup();
        home = homeController.get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the intent's screen and checks that it runs and shows the given views. */
    private Activity open(Intent intent, int... visibleIds) throws Exception {
        Activity activity = StartApp.start(intent);
        assertFalse(activity.getClass().getSimpleName(), activity.isFinishing());
        for (int id : visibleIds) {
            View view = activity.findViewById(id);
            assertNotNull(activity.getResources().getResourceEntryName(id), view);
            assertTrue(activity.getResources().getResourceEntryName(id), view.isShown());
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void agreementShowsItsText() throws Exception {
        AgreementActivity.startActivity(home);
        assertTrue(text(open(next(), R.id.text), R.id.text).length() > 0);
    }

    @Test
    public void homeEntriesOpenTheirScreens() throws Exception {
        home.findViewById(R.id.tile_barley).performClick();
        Intent types = next();
        assertEquals(VerminTypesActivity.class.getName(), types.getComponent().getClassName());
        assertEquals(app.getResources().getInteger(R.integer.culture_id_barley), types.getIntExtra(VerminTypesActivity.EXTRA_CULTURE_ID, 0));
        assertEquals(app.getString(R.string.culture_barley), types.getStringExtra(VerminTypesActivity.EXTRA_TITLE));
        VerminTypesActivity.BackgroundInfo info = types.getParcelableExtra(VerminTypesActivity.EXTRA_BG_INFO);
        assertEquals(R.drawable.bg_culture_barley, info.mDrawableId);
        assertEquals(home.findViewById(R.id.tile_barley).getHeight(), info.mRect.height());

        home.findViewById(R.id.entry_catalogue).performClick();
        Intent all = next();
        assertEquals(VerminListActivity.class.getName(), all.getComponent().getClassName());
        assertTrue(all.getBooleanExtra(VerminListActivity.EXTRA_QUERY_ALL, false));

        home.findViewById(R.id.entry_camera).performClick();
        Intent camera = next();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("advanced", false));

        home.findViewById(R.id.entry_requests).performClick();
        assertEquals(RequestsListActivity.class.getName(), next().getComponent().getClassName());
        home.findViewById(R.id.entry_alarms).performClick();
        assertEquals(InfoAlarmListActivity.class.getName(), next().getComponent().getClassName());

        // Unread counts come back on resume.
        assertEquals(app.getString(R.string.entry_alarms_count, 0), text(home, R.id.entry_alarms));
        PushLogDatabase.getInstance().addPushAlarmVermin(new AlarmVermin(9, 8, 1, "3", "Тривога", "2026-05-01 10:00:00"), 1);
        int id = (int) RequestsDatabase.getInstance().addRequest(new ContentValues());
        ContentValues unread = new ContentValues();
        unread.put("read_status", 1);
        RequestsDatabase.getInstance().updateRequest(unread, Collections.emptyList(), Collections.emptyList(), id);
        homeController.pause().resume();
        assertEquals(app.getString(R.string.entry_requests_count, 1), text(home, R.id.entry_requests));
        assertEquals(app.getString(R.string.entry_alarms_count, 1), text(home, R.id.entry_alarms));
    }
}
