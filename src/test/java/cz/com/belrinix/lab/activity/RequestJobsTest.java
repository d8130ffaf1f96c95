package cz.com.belrinix.lab.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.TestCatalogue;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsDatabaseUpdater;
import cz.com.belrinix.lab.fragment.dialogs.ProgressFragment;
import cz.com.belrinix.lab.fragment.request.CultureSelectionAnswerFragment;
import cz.com.belrinix.lab.fragment.request.item.MapRequestItemFragment;
import cz.com.belrinix.lab.fragment.request.item.PhotosRequestItemFragment;
import cz.com.belrinix.lab.remote.RequestStatus;
import cz.com.belrinix.lab.service.UpdateService;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.request.RequestItemAnswerView;
import cz.com.belrinix.lab.view.request.RequestItemNewView;
import cz.com.belrinix.lab.view.request.VerminRequestItemAnswerView;
import labserver.LabServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {

    private static final double LAT = 50.45, LNG = 30.52;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LabServer mServer;
    private Application mApp;
    private int mPhotos;

    @Before
    public void setUp() throws Exception {
        mServer = new LabServer(0, mFolder.newFolder("server"));
        mServer.start();
        System.setProperty("belrinix.server", mServer.getUrl());
        mApp = RuntimeEnvironment.getApplication();
        // The requests database is a process-wide instance: start each test with no requests.
        new RequestsDatabaseUpdater().clearDatabase();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(1000);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // Jobs

    @Test
    public void createARequest() throws Exception {
        final RequestActivity activity = newRequest(-1, photoFile(20000));
        // The agreement comes first; its link opens the agreement text.
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        Spanned message = (Spanned) ((TextView) agreement.findViewById(android.R.id.message)).getText();
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals(AgreementActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Utils.isAgreementShown(mApp));
        // The map preview takes the last known fix once the map is ready.
        List<String> drawn = new ArrayList<>();
        mapItem(activity).onMapReady(map(drawn));
        assertTrue(drawn.contains("marker " + new LatLng(LAT, LNG)));
        // Fields turn red only after the first send, which also asks for the phone state.
        RequestItemNewView name = activity.findViewById(R.id.field_name);
        assertNull(error(name));
        click(activity, R.id.send_request_button);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(mApp).clearNextStartedActivities();
        assertEquals(mApp.getString(R.string.request_incorrect_field), error(name));
        fill(activity, "іван петренко", " ivan @lab.example", "501234567", "Жовті плями");
        assertEquals("Іван петренко", name.getItemText());
        assertEquals("ivan@lab.example", text(activity, R.id.field_email));
        assertEquals("+420-501-234-567", text(activity, R.id.field_phone));
        assertNull(error(name));
        ((Spinner) culture(activity).getView().findViewById(R.id.culture_spinner)).setSelection(1);
        // The second photo comes from the camera: add cell, chooser, camera.
        RecyclerView list = photos(activity).getView().findViewById(R.id.photos_list);
        list.getChildAt(1).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Intent camera = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        write(new File(camera.getStringExtra(CameraActivity.EXTRA_SAVE_PATH)), 20000);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(2, photos(activity).getPhotos().size());
        // Without a network the settings are offered.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.send_request_button);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Sending shows the upload's progress with a cancel button, then the done dialog closes the screen.
        activity.findViewById(R.id.send_request_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ProgressFragment progress = (ProgressFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RequestActivity.PROCESSING_DIALOG_TAG);
        assertNotNull(progress.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        waitFor(() -> fragment(activity, RequestActivity.SuccessDialog.class) != null);
        assertEquals(100, progress.getDialog().getProgress());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The server holds the order with its photos; the local copy has the server's ids.
        JSONObject order = orders().getJSONObject(0);
        assertEquals("Жовті плями", order.getString("descriptions"));
        assertEquals(1, order.getInt("cultures_id"));
        assertEquals(LAT, order.getDouble("latitude"), 1e-9);
        assertEquals(2, pictures(order).size());
        int local = RequestsDatabase.getInstance().getLocalIdByRemoteId(order.getInt("order_id"));
        Cursor row = RequestsDatabase.getInstance().getRequest(local);
        row.moveToFirst();
        assertEquals("Іван петренко", Utils.getString(row, "name"));
        assertEquals(LNG, Utils.getDouble(row, "longitude"), 1e-9);
        assertEquals(RequestStatus.NEW.position(), Utils.getInt(row, "status"));
        row.close();
        assertEquals(pictures(order), photoIds(local));
        // The next new request is pre-filled.
        RequestActivity next = newRequest(-1, null);
        assertEquals("Іван петренко", text(next, R.id.field_name));
        assertEquals("ivan@lab.example", text(next, R.id.field_email));
        assertEquals("+420-501-234-567", text(next, R.id.field_phone));
    }

    @Test
    public void myRequests() throws Exception {
        ActivityController<RequestsListActivity> controller = Robolectric.buildActivity(RequestsListActivity.class).setup();
        RequestsListActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.requests_list);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_placeholder).getVisibility());
        // New requests show up through the sync broadcast, newest first.
        sendRequest(1);
        int second = sendRequest(2);
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.empty_placeholder).getVisibility());
        assertEquals(2, rows.getAdapter().getItemCount());
        View top = rows.getChildAt(0);
        assertEquals(RequestStatus.NEW.getColor(mApp), ((ColorDrawable) top.findViewById(R.id.request_status_indicator).getBackground()).getColor());
        assertTrue(((TextView) top.findViewById(R.id.request_list_item_status)).getText().toString()
                .contains(RequestStatus.NEW.getTitle(mApp)));
        assertTrue(((TextView) top.findViewById(R.id.request_list_item_date)).getText().toString()
                .contains(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        // A row opens its request.
        top.performClick();
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(RequestViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(RequestsDatabase.getInstance().getLocalIdByRemoteId(second), view.getIntExtra(RequestViewActivity.EXTRA_REQUEST_ID, 0));
        // The new button opens a new request.
        click(list, R.id.requests_new);
        assertEquals(RequestActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // It refreshes on resume.
        controller.pause();
        RequestsDatabase.getInstance().removeRequest(RequestsDatabase.getInstance().getLocalIdByRemoteId(second));
        controller.resume();
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void viewARequestAndTheLabsAnswer() throws Exception {
        fillCatalogue();
        int order = sendRequest(1);
        sync();
        RequestViewActivity view = (RequestViewActivity) StartApp.start(RequestViewActivity.makeStartActivityIntent(mApp, local(order)));
        assertEquals(mApp.getString(R.string.prefix_request, String.valueOf(order)), view.getTitleView().getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.field_name).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.request_answer_group).getVisibility());
        // The lab's answer arrives with the next sync, and the open screen shows it.
        mServer.setStatus(order, LabServer.STATUS_RESOLVED);
        mServer.setRecommendation(order, "Обприскати");
        mServer.setPests(order, "", new LabServer.Pest(TestCatalogue.POWDERY_MILDEW, "10", "Борошниста роса"),
                new LabServer.Pest(TestCatalogue.APHID, "11", "Попелиця"));
        sync();
        assertEquals(mApp.getString(R.string.prefix_status, RequestStatus.RESOLVED.getTitle(mApp)),
                ((TextView) view.findViewById(R.id.request_status)).getText().toString());
        assertEquals(RequestStatus.RESOLVED.getColor(mApp), ((ColorDrawable) view.findViewById(R.id.request_status_group).getBackground()).getColor());
        assertEquals(View.GONE, view.findViewById(R.id.field_name).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.request_answer_group).getVisibility());
        assertEquals("Обприскати", answer(view, R.id.answer_field_recommendation));
        assertEquals(mApp.getString(R.string.culture_wheat), ((CultureSelectionAnswerFragment) fragment(view, R.id.request_culture_fragment)).getSelectedCultureName());
        VerminRequestItemAnswerView pest = view.findViewById(R.id.answer_field_vermin_second);
        assertEquals(View.VISIBLE, pest.getVisibility());
        assertEquals("Попелиця", pest.getVerminNameTextView().getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.answer_field_vermin_third).getVisibility());
        // Each pest has its products, and a pest opens its details.
        View preps = fragment(view, R.id.request_prep_fragment_second).getView();
        assertEquals(View.VISIBLE, preps.getVisibility());
        assertEquals("Інсектицид Д", ((TextView) preps.findViewById(R.id.prep_button_text_id)).getText().toString());
        pest.findViewById(R.id.body_group).performClick();
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TestCatalogue.APHID, details.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        assertEquals(TestCatalogue.WHEAT, details.getIntExtra(VerminDetailsActivity.EXTRA_CULTURE_ID, 0));
        // The sync marked it unread; opening it marks it read.
        assertFalse(RequestsDatabase.getInstance().getRequestsReadStatus(local(order)));
        StartApp.start(RequestViewActivity.makeStartActivityIntent(mApp, local(order)));
        assertTrue(RequestsDatabase.getInstance().getRequestsReadStatus(local(order)));
    }

    @Test
    public void editANewRequestThenReplyToTheLab() throws Exception {
        int order = sendRequest(1);
        RequestViewActivity view = (RequestViewActivity) StartApp.start(RequestViewActivity.makeStartActivityIntent(mApp, local(order)));
        click(view, R.id.request_edit_button);
        final RequestActivity edit = (RequestActivity) StartApp.start(shadowOf(mApp).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.request_save_edited), ((TextView) edit.findViewById(R.id.send_request_button)).getText().toString());
        assertEquals("Жовті плями", text(edit, R.id.field_description));
        // NEW: every field is editable and a stored photo can go.
        RequestItemNewView description = edit.findViewById(R.id.field_description);
        description.getBodyEditView().setText("Плями і в’янення");
        photos(edit).addPhoto(photoFile(20000).getPath());
        removePhoto(edit, 0);
        assertEquals(2, photos(edit).getPhotos().size());
        save(edit);
        JSONObject server = orders().getJSONObject(0);
        assertEquals("Плями і в’янення", server.getString("descriptions"));
        assertEquals(photoIds(local(order)), pictures(server));
        assertEquals(2, pictures(server).size());
        assertEquals("Плями і в’янення", column(order, "description"));
        // NEED_FEEDBACK: the reply adds a comment, a photo and a new location.
        mServer.setStatus(order, LabServer.STATUS_NEED_FEEDBACK);
        mServer.setFeedbackComment(order, "Додайте фото листя");
        sync();
        final RequestActivity reply = (RequestActivity) StartApp.start(new Intent(mApp, RequestActivity.class)
                .putExtra(RequestActivity.EXTRA_REQUEST_ID, local(order)));
        type(reply.findViewById(R.id.field_comment), "Ось листя");
        photos(reply).addPhoto(photoFile(20000).getPath());
        mapItem(reply).onActivityResult(MapRequestItemFragment.MAP_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(MapActivity.EXTRA_LOCATION, new LatLng(49.0, 32.0)));
        save(reply);
        server = orders().getJSONObject(0);
        assertEquals(LabServer.STATUS_UPDATED, server.getInt("status_id"));
        assertEquals("Ось листя", server.getString("comments"));
        assertEquals(49.0, server.getDouble("latitude"), 1e-9);
        assertEquals(3, pictures(server).size());
        assertEquals(String.valueOf(RequestStatus.UPDATED.position()), column(order, "status"));
        assertEquals("Ось листя", column(order, "comment"));
        assertEquals(49.0, Double.parseDouble(column(order, "latitude")), 1e-9);
        assertEquals(pictures(server), photoIds(local(order)));
    }

    @Test
    public void cancelARequest() throws Exception {
        int order = sendRequest(1);
        List<File> files = new ArrayList<>();
        Cursor photos = RequestsDatabase.getInstance().getPhotos(local(order));
        while (photos.moveToNext()) {
            files.add(new File(Utils.getString(photos, "photo")));
        }
        photos.close();
        assertTrue(files.get(0).exists());
        final RequestViewActivity view = (RequestViewActivity) StartApp.start(RequestViewActivity.makeStartActivityIntent(mApp, local(order)));
        click(view, R.id.request_cancel_button);
        waitFor(view::isFinishing);
        assertEquals(0, orders().length());
        assertEquals(0, RequestsDatabase.getInstance().getRequestsCount());
        assertFalse(files.get(0).exists() || files.get(1).exists());
    }

    @Test
    public void pickALocation() throws Exception {
        Utils.setAgreementAccepted(mApp, true);
        RequestActivity request = newRequest(-1, null);
        List<String> preview = new ArrayList<>();
        mapItem(request).onMapReady(map(preview));
        mapItem(request).onMapClick(new LatLng(0, 0));
        Intent pick = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new LatLng(LAT, LNG), pick.getParcelableExtra(MapActivity.EXTRA_LOCATION));
        MapActivity map = (MapActivity) StartApp.start(pick);
        assertEquals(mApp.getString(R.string.map_retreiving_from_gps), ShadowToast.getTextOfLatestToast());
        List<String> drawn = new ArrayList<>();
        map.onMapReady(map(drawn));
        assertEquals(Arrays.asList("clear", "marker " + new LatLng(LAT, LNG), "camera [" + new LatLng(LAT, LNG) + ", 16.0]"), drawn);
        // A tap places the one marker; confirm returns it.
        LatLng point = new LatLng(48.5, 35.0);
        map.onMapClick(new LatLng(48.0, 34.0));
        map.onMapClick(point);
        assertEquals(Arrays.asList("clear", "marker " + point), drawn.subList(drawn.size() - 2, drawn.size()));
        click(map, R.id.pick_location_button);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(request).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals("marker " + point, preview.get(preview.size() - 1));
        ContentValues stored = new ContentValues();
        mapItem(request).fill(stored);
        assertEquals(point.latitude, stored.getAsDouble("latitude"), 1e-9);
        // "Current location" with both providers off offers the location settings.
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapActivity off = (MapActivity) StartApp.start(new Intent(mApp, MapActivity.class));
        assertFalse(off.findViewById(R.id.pick_location_button).isEnabled());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void contactTheAdviser() throws Exception {
        fillCatalogue();
        int order = sendRequest(1);
        mServer.setStatus(order, LabServer.STATUS_RESOLVED);
        mServer.setContact(order, 3, 12, 1);
        sync();
        RequestViewActivity view = (RequestViewActivity) StartApp.start(RequestViewActivity.makeStartActivityIntent(mApp, local(order)));
        View contact = fragment(view, R.id.request_contact_fragment).getView();
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("Іван Петренко", ((TextView) contact.findViewById(R.id.contact_button)).getText().toString());
        contact.findViewById(R.id.contact_button_group).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Іван Петренко", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Консультант", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380441234567", dial.getDataString());
        contact.findViewById(R.id.contact_button_group).performClick();
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent mail = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"ivan@lab.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    // Helpers

    /** The test catalogue, plus two products in groups the product list colours (TestCatalogue's are in none). */
    private static void fillCatalogue() {
        TestCatalogue.fill();
        SQLiteDatabase db = BelrinixDatabase.getInstance().getWritableDatabase();
        db.execSQL("INSERT INTO preps VALUES (4, 104, 70, 'Фунгіцид Г', 'http://preps.example/4'), (5, 105, 71, 'Інсектицид Д', NULL)");
        db.execSQL("INSERT INTO preps_for_vermins VALUES (10, 4, '0,5 л/га', 3), (11, 5, '1 л/га', 2)");
    }

    private RequestActivity newRequest(int cultureId, File photo) throws Exception {
        Intent intent = new Intent(mApp, RequestActivity.class).putExtra(RequestActivity.EXTRA_CULTURE_ID, cultureId);
        if (photo != null) {
            intent.putExtra(RequestActivity.EXTRA_PHOTO, photo.getPath());
        }
        return (RequestActivity) StartApp.start(intent);
    }

    /** Sends a new request as a user would (agreement taken, phone state granted, two photos, the map's fix); gives the order id. */
    private int sendRequest(int cultureId) throws Exception {
        Utils.setAgreementAccepted(mApp, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RequestActivity activity = newRequest(cultureId, photoFile(20000));
        fill(activity, "Іван", "ivan@lab.example", "501234567", "Жовті плями");
        photos(activity).addPhoto(photoFile(20000).getPath());
        mapItem(activity).onMapReady(map(new ArrayList<String>()));
        save(activity);
        JSONArray orders = orders();
        return orders.getJSONObject(orders.length() - 1).getInt("order_id");
    }

    private static void save(final RequestActivity activity) throws Exception {
        click(activity, R.id.send_request_button);
        waitFor(() -> fragment(activity, RequestActivity.SuccessDialog.class) != null);
    }

    /** Runs the app's sync service until both of its calls have answered (each sends the sync broadcast). */
    private void sync() throws Exception {
        final int[] answers = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers[0]++;
            }
        };
        LocalBroadcastManager.getInstance(mApp).registerReceiver(receiver, new IntentFilter(UpdateService.ACTION_REQUESTS_CHANGED));
        Robolectric.buildService(UpdateService.class, new Intent().putExtra(UpdateService.EXTRA_NOTIFICATION, false))
                .create().startCommand(0, 1);
        waitFor(() -> answers[0] >= 2);
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(receiver);
    }

    private static void fill(Activity activity, String name, String email, String phone, String description) {
        type(activity.findViewById(R.id.field_name), name);
        type(activity.findViewById(R.id.field_email), email);
        type(activity.findViewById(R.id.field_phone), phone);
        type(activity.findViewById(R.id.field_description), description);
    }

    /** Clears the field and types the text a key at a time. */
    private static void type(RequestItemNewView item, String text) {
        item.getBodyEditView().setText("");
        for (char c : text.toCharArray()) {
            item.getBodyEditView().append(String.valueOf(c));
        }
    }

    private static String text(Activity activity, int id) {
        return ((RequestItemNewView) activity.findViewById(id)).getItemText();
    }

    private static String answer(Activity activity, int id) {
        return ((RequestItemAnswerView) activity.findViewById(id)).getItemText();
    }

    private static CharSequence error(View item) {
        return ((TextInputLayout) item.findViewById(R.id.text_input_layout)).getError();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void removePhoto(RequestActivity activity, int index) {
        RecyclerView list = photos(activity).getView().findViewById(R.id.photos_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
        assertTrue(list.getChildAt(index).performLongClick());
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    /** Presses a button of the dialog on top. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static MapRequestItemFragment mapItem(FragmentActivity activity) {
        return (MapRequestItemFragment) fragment(activity, R.id.request_map_fragment);
    }

    private static PhotosRequestItemFragment photos(FragmentActivity activity) {
        return (PhotosRequestItemFragment) fragment(activity, R.id.request_photo_fragment);
    }

    private static Fragment culture(FragmentActivity activity) {
        return fragment(activity, R.id.request_culture_fragment);
    }

    private static Fragment fragment(FragmentActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private JSONArray orders() throws Exception {
        try (InputStream in = new URL(mServer.getUrl() + "lab/orders").openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static int local(int order) throws Exception {
        return RequestsDatabase.getInstance().getLocalIdByRemoteId(order);
    }

    private static String column(int order, String column) throws Exception {
        Cursor row = RequestsDatabase.getInstance().getRequest(local(order));
        try {
            row.moveToFirst();
            return Utils.getString(row, column);
        } finally {
            row.close();
        }
    }

    /** The picture ids of a server order, sorted. */
    private static List<Integer> pictures(JSONObject order) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < order.getJSONArray("photos").length(); i++) {
            ids.add(order.getJSONArray("photos").getJSONObject(i).getInt("pictid"));
        }
        Collections.sort(ids);
        return ids;
    }

    private static List<Integer> photoIds(int localId) {
        List<Integer> ids = new ArrayList<>();
        Cursor photos = RequestsDatabase.getInstance().getPhotos(localId);
        while (photos.moveToNext()) {
            ids.add(Utils.getInt(photos, "remote_id"));
        }
        photos.close();
        Collections.sort(ids);
        return ids;
    }

    private File photoFile(int size) throws Exception {
        return write(mFolder.newFile("photo" + (++mPhotos) + ".jpg"), size);
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** A GoogleMap whose delegate records what the app draws: "clear", "marker <pos>", "camera <args>". */
    private static GoogleMap map(final List<String> calls) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("addMarker")) {
                    calls.add("marker " + ((MarkerOptions) args[0]).getPosition());
                } else if (name.equals("clear")) {
                    calls.add("clear");
                } else if (name.startsWith("newLatLng")) {
                    calls.add("camera " + java.util.Arrays.toString(args));
                }
                Class<?> type = method.getReturnType();
                if (type == IObjectWrapper.class) return ObjectWrapper.wrap(args);
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this) : null;
            }
        };
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, handler));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class, handler));
        return new GoogleMap(proxy(IGoogleMapDelegate.class, handler));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
