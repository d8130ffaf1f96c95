package cz.com.belrinix.lab.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.TestCatalogue;
import cz.com.belrinix.lab.activity.compare.CompareActivity;
import cz.com.belrinix.lab.activity.compare.FullscreenCompareActivity;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.remote.RequestStatus;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.view.request.RequestItemNewView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each screen opens with the extras its own starter passes and shows its views; the home screen's entries open theirs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private ActivityController<CulturesActivity> homeController;
    private CulturesActivity home;
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestCatalogue.fill();
        homeController = Robolectric.buildActivity(CulturesActivity.class).setup();
        home = homeController.get();
        File file = new File(app.getFilesDir(), "shot.png");
        try (InputStream in = app.getAssets().open("photos/" + TestCatalogue.PHOTO);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        photo = file.getAbsolutePath();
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

    /** Runs the main looper (animations, posts) while workers (Glide, the camera) finish, until the condition holds or 10 s pass. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private static int items(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void catalogueScreensOpen() throws Exception {
        AgreementActivity.startActivity(home);
        assertTrue(text(open(next(), R.id.text), R.id.text).length() > 0);

        VerminTypesActivity.startActivity(home, "Пшениця", TestCatalogue.WHEAT,
                new VerminTypesActivity.BackgroundInfo(new android.graphics.Rect(0, 0, 10, 10), R.drawable.bg_culture_wheat));
        Activity types = open(next(), R.id.vermin_types_bg_image, R.id.toolbar_text);
        assertEquals("Пшениця", text(types, R.id.toolbar_text));
        assertTrue(await(() -> types.findViewById(R.id.content).isShown()));

        VerminListActivity.startActivity(home, R.drawable.bg_culture_wheat, TestCatalogue.WHEAT, 1, "Бур'яни", false);
        Activity weeds = open(next(), R.id.vermins_list, R.id.animated_bg_view);
        assertEquals(View.GONE, weeds.findViewById(R.id.filters).getVisibility());
        assertEquals(3, items(weeds, R.id.vermins_list));

        VerminListActivity.startActivity(home, R.drawable.bg_main, -1, -1, "Каталог", true);
        Activity all = open(next(), R.id.vermins_list, R.id.filters, R.id.filter_all);
        assertTrue(items(all, R.id.vermins_list) >= 9);

        VerminDetailsActivity.startActivity(home, TestCatalogue.APHID, TestCatalogue.WHEAT);
        Activity details = open(next(), R.id.vermin_details_list, R.id.vermin_details_image_main);
        assertEquals("Schizaphis graminum", text(details, R.id.vermin_details_long_name));

        PhotoViewerActivity.startActivity(home, "Борошниста роса", TestCatalogue.POWDERY_MILDEW, TestCatalogue.WHEAT);
        Activity photos = open(next(), R.id.viewpager, R.id.photo_compare_list);
        assertEquals(3, ((ViewPager) photos.findViewById(R.id.viewpager)).getAdapter().getCount());

        CompareActivity.startActivity(home, photo, TestCatalogue.WHEAT, 2);
        Activity compare = open(next(), R.id.compare_list, R.id.main_image, R.id.compare_new_request);
        assertEquals(3, ((VerticalViewPager) compare.findViewById(R.id.compare_list)).getAdapter().getCount());
        assertTrue(await(() -> ((ImageView) compare.findViewById(R.id.main_image)).getDrawable() != null));

        FullscreenCompareActivity.startActivity(home, photo, TestCatalogue.WHEAT, 2, 1, 0);
        Activity full = open(next(), R.id.fullscreen_pager, R.id.main_image, R.id.immersive_button);
        assertEquals(1, ((VerticalViewPager) full.findViewById(R.id.fullscreen_pager)).getCurrentItem());
    }

    @Test
    public void cameraScreensOpen() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraActivity.startActivityAdvanced(home);
        Activity camera = open(next(), R.id.capture_button, R.id.back, R.id.flash);
        assertTrue(await(() -> camera.findViewById(R.id.preview_group).isShown() || camera.isFinishing()));
        assertFalse(camera.isFinishing());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_photos_button).getVisibility());

        CameraGalleryActivity.startActivity(home, new ArrayList<>(Arrays.asList(photo, photo)));
        Activity gallery = open(next(), R.id.photos_list, R.id.photos_pager, R.id.new_request_button);
        assertEquals(2, items(gallery, R.id.photos_list));

        SinglePhotoActivity.startActivity(home, photo);
        open(next(), R.id.image);
    }

    @Test
    public void requestScreensOpen() throws Exception {
        RequestActivity.startActivity(home, TestCatalogue.WHEAT);
        open(next(), R.id.field_name, R.id.field_email, R.id.field_phone, R.id.field_description,
                R.id.send_request_button, R.id.request_photo_fragment, R.id.request_map_fragment);

        ContentValues values = new ContentValues();
        values.put("remote_id", 7);
        values.put("name", "Іван");
        values.put("email", "ivan@mail.example");
        values.put("phone", "501234567");
        values.put("description", "Плями на листі");
        values.put("status", RequestStatus.NEW.position());
        values.put("cultures_id", TestCatalogue.WHEAT);
        values.put("latitude", 50.45);
        values.put("longitude", 30.52);
        int id = (int) RequestsDatabase.getInstance().addRequest(values);
        RequestsDatabase.getInstance().addPhoto(photo, 3, id);

        RequestActivity.startActivityForEditing(home, id);
        Activity edit = open(next(), R.id.field_description, R.id.send_request_button);
        assertEquals("Плями на листі", ((RequestItemNewView) edit.findViewById(R.id.field_description)).getItemText());
        assertEquals(app.getString(R.string.request_save_edited), text(edit, R.id.send_request_button));

        RequestViewActivity.startActivity(home, id);
        Activity view = open(next(), R.id.request_status, R.id.request_date, R.id.field_name, R.id.request_cancel_button);
        assertTrue(text(view, R.id.request_status).contains(RequestStatus.NEW.getTitle(app)));
        assertEquals(View.GONE, view.findViewById(R.id.request_answer_group).getVisibility());

        RequestsListActivity.startActivity(home);
        Activity list = open(next(), R.id.requests_list, R.id.requests_new);
        assertEquals(1, items(list, R.id.requests_list));

        MapActivity.startActivityForResult(home, 1, new LatLng(50.45, 30.52));
        assertTrue(open(next(), R.id.pick_location_button).findViewById(R.id.pick_location_button).isEnabled());
    }

    @Test
    public void alarmScreensOpen() throws Exception {
        AlarmVermin alarm = new AlarmVermin(5, TestCatalogue.APHID, TestCatalogue.WHEAT, "3", "Попелиця на пшениці", "2026-05-01 10:00:00");
        PushLogDatabase.getInstance().addPushAlarmVermin(alarm, 1);

        home.startActivity(InfoAlarmListActivity.makeStartIntent(home));
        Activity list = open(next(), R.id.alarm_list);
        assertTrue(items(list, R.id.alarm_list) >= 1);

        InfoAlarmDetailActivity.startActivity(home, alarm);
        Activity detail = open(next(), R.id.date_text, R.id.desc_text, R.id.vermin_name_full_text);
        assertEquals("Попелиця на пшениці", text(detail, R.id.desc_text));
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
