/*
 * End-to-end Robolectric tests of creating, listing, viewing, editing, cancelling and locating
 * requests against a LabServer started for each test, followed by tests of the validation and
 * visibility rules. setUp points the app at the server through the belrinix.server property,
 * empties the shared requests database, grants permissions, accepts the agreement and seeds a last
 * known fix at FIX; tearDown undoes this. Helpers drive the UI and idle the main looper after each
 * action. Results are read from both the server's lab/orders JSON and the local RequestsDatabase.
 * map() supplies a GoogleMap whose drawing calls are recorded as strings.
 */
package cz.com.belrinix.lab.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.TestCatalogue;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsDatabaseUpdater;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.fragment.dialogs.ProgressFragment;
import cz.com.belrinix.lab.fragment.request.CultureSelectionAnswerFragment;
import cz.com.belrinix.lab.fragment.request.item.MapRequestItemAnswerFragment;
import cz.com.belrinix.lab.fragment.request.item.MapRequestItemFragment;
import cz.com.belrinix.lab.fragment.request.item.PhotosRequestItemFragment;
import cz.com.belrinix.lab.remote.RequestStatus;
import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.service.UpdateService;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.request.RequestItemAnswerView;
import cz.com.belrinix.lab.view.request.RequestItemNewView;
import cz.com.belrinix.lab.view.request.VerminRequestItemAnswerView;
import labserver.LabServer;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.com.belrinix.lab.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The request jobs against the stand-in lab server, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {

    /**
     * The seeded last known fix. Assertions compare stored coordinates against it, and recorded
     * map calls against its toString form.
     */
    private static final LatLng FIX = new LatLng(50.45, 30.52);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Replaced in the middle of aSendAfterAFailedOneTakesTheCultureChosenSince, so tearDown stops
     * whichever server is current at the end.
     */
    private LabServer mServer;
    private Application mApp;
    /**
     * Counter that gives each photoFile a distinct name, since TemporaryFolder.newFile fails on a
     * name that already exists.
     */
    private int mPhotos;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server over its own folder. The app only learns the address
        // through the property set next.
        mServer = new LabServer(0, mFolder.newFolder("server"));
        mServer.start();
        System.setProperty("belrinix.server", mServer.getUrl());
        mApp = RuntimeEnvironment.getApplication();
        // The requests database is one instance for the whole process: each test starts and ends empty.
        new RequestsDatabaseUpdater().clearDatabase();
        // All four permissions are granted up front so permission prompts stay out of most flows.
        // createARequest denies READ_PHONE_STATE itself to see the prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        // Accepted by default so requests open without the agreement dialog. createARequest turns
        // this off to test that dialog.
        Utils.setAgreementAccepted(mApp, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(FIX.latitude);
        fix.setLongitude(FIX.longitude);
        // The last known GPS fix that map items and MapActivity start from. Tests expect FIX
        // wherever no other point was chosen.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The map items ask the network provider for one fix; networkFix() delivers it.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // The server is stopped and the property cleared, so a later test cannot reach this
        // server's address.
        mServer.stop();
        System.clearProperty("belrinix.server");
        new RequestsDatabaseUpdater().clearDatabase();
    }

    // Jobs

    @Test
    public void createARequest() throws Exception {
        // The agreement is reset and phone state withdrawn, so this flow sees both the agreement
        // dialog and the permission request.
        Utils.setAgreementAccepted(mApp, false);
        shadowOf(mApp).denyPermissions(READ_PHONE_STATE);
        // Opens with -1 as the culture id and a 20000-byte file as the first photo. The culture is
        // then picked on the spinner further down.
        final RequestActivity activity = newRequest(-1, photoFile(20000));
        // The agreement comes first; its link opens the agreement text.
        Spanned message = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
        // Takes span index 0, so the agreement link must be the message's first ClickableSpan.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals(AgreementActivity.class.getName(), next().getComponent().getClassName());
        press(BUTTON_POSITIVE);
        assertTrue(Utils.isAgreementAccepted(mApp));
        // The map preview takes the last known fix once the map is ready.
        List<String> drawn = new ArrayList<>();
        // map(drawn) records each marker the fragment adds, so the list shows whether FIX was
        // drawn.
        mapItem(activity).onMapReady(map(drawn));
        assertTrue(drawn.contains("marker " + FIX));
        // Fields turn red only after the first send, which also asks for the phone state.
        RequestItemNewView name = activity.findViewById(R.id.field_name);
        assertNull(error(name));
        click(activity, R.id.send_request_button);
        // The first send with phone state denied must request that permission. The check reads the
        // first permission of the last request.
        assertEquals(READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drops started intents queued so far, so later next() calls see only what starts after
        // this point.
        shadowOf(mApp).clearNextStartedActivities();
        assertEquals(str(R.string.request_incorrect_field), error(name));
        // Typed key by key so the fields' formatting runs as for a user. The name gets a capital
        // first letter, the spaces leave the e-mail, and the nine phone digits get the +420 mask.
        // The next line checks the result.
        fill(activity, "іван петренко", " ivan @lab.example", "501234567", "Жовті плями");
        assertEquals("Іван петренко ivan@lab.example +420-501-234-567", fields(activity));
        assertNull(error(name));
        ((Spinner) culture(activity).getView().findViewById(R.id.culture_spinner)).setSelection(1);
        // The second photo comes from the camera: add cell, chooser, camera.
        RecyclerView list = photos(activity).getView().findViewById(R.id.photos_list);
        // Index 1 is the add cell, because one photo came in with the intent. Clicking it opens
        // the source chooser.
        list.getChildAt(1).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Intent camera = next();
        // The camera intent names the file it expects. Writing 20000 bytes there before returning
        // RESULT_OK makes the photo count as taken, so the count rises to 2.
        write(new File(camera.getStringExtra(CameraActivity.EXTRA_SAVE_PATH)), 20000);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(2, photos(activity).getPhotos().size());
        // Without a network the settings are offered.
        shadowOf(mApp).grantPermissions(READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes send offer the settings dialog. The saved NetworkInfo is
        // restored afterwards so the real upload can run.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.send_request_button);
        press(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Sending shows the upload's progress with a cancel button, then the done dialog closes the screen.
        ProgressFragment progress = startSending(activity);
        assertTrue(progress.getDialog().getButton(BUTTON_NEGATIVE).isShown());
        // Waits for the success dialog fragment to be attached, which happens only once the upload
        // has ended.
        waitFor(() -> fragment(activity, RequestActivity.SuccessDialog.class) != null);
        // The progress dialog has reached 100 by the time the success dialog exists.
        assertEquals(100, progress.getDialog().getProgress());
        press(BUTTON_POSITIVE);
        // Confirming the done dialog finishes the request screen.
        assertTrue(activity.isFinishing());
        // The server holds the order with its photos; the local copy has the server's ids.
        JSONObject order = orders().getJSONObject(0);
        // Description, culture id 1 from spinner position 1, and FIX's latitude are joined into
        // one string, so a failure shows all three.
        assertEquals("Жовті плями 1 " + FIX.latitude, order.getString("descriptions") + " "
                + order.getInt("cultures_id") + " " + order.getDouble("latitude"));
        int id = order.getInt("order_id");
        // Two pictures: the one from the intent and the one from the camera.
        assertEquals(2, pictures(order).size());
        // The local photo rows hold the server's picture ids and come back in the same ascending
        // order as the sorted server list.
        assertEquals(pictures(order), photoIds(id, false));
        // The longitude column is read as text, so it is parsed before comparing with
        // FIX.longitude.
        assertEquals("Іван петренко 1 " + FIX.longitude, column(id, "name") + " " + column(id, "status") + " "
                + Double.parseDouble(column(id, "longitude")));
        // The next new request is pre-filled.
        assertEquals("Іван петренко ivan@lab.example +420-501-234-567", fields(newRequest(-1, null)));
    }

    /**
     * The list screen starts empty, fills through sync broadcasts, opens rows and new requests,
     * and reloads on resume.
     */
    @Test
    public void myRequests() throws Exception {
        // setup() takes the activity through create, start and resume, so the empty placeholder is
        // already on screen.
        ActivityController<RequestsListActivity> controller = Robolectric.buildActivity(RequestsListActivity.class).setup();
        RequestsListActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.requests_list);
        assertTrue(list.findViewById(R.id.empty_placeholder).isShown());
        // New requests show up through the sync broadcast, newest first.
        sendRequest(1);
        // Only the second order id is kept: as the newest, it must be the top row.
        int second = sendRequest(2);
        assertFalse(list.findViewById(R.id.empty_placeholder).isShown());
        assertEquals(2, rows.getAdapter().getItemCount());
        View top = rows.getChildAt(0);
        // Row 0 is the second request because the list is newest first. Its indicator colour and
        // status text are those of NEW.
        assertEquals(RequestStatus.NEW.getColor(mApp), ((ColorDrawable) top.findViewById(R.id.request_status_indicator).getBackground()).getColor());
        assertTrue(text(top.findViewById(R.id.request_list_item_status)).endsWith(RequestStatus.NEW.getTitle(mApp)));
        assertTrue(text(top.findViewById(R.id.request_list_item_date)).endsWith(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        // A row opens its request; the new button opens a new one.
        top.performClick();
        // The row passes on the local id, not the server's order id, so local() converts before
        // comparing.
        assertEquals(local(second), next().getIntExtra(RequestViewActivity.EXTRA_REQUEST_ID, 0));
        click(list, R.id.requests_new);
        assertEquals(RequestActivity.class.getName(), next().getComponent().getClassName());
        // It refreshes on resume.
        controller.pause();
        db().removeRequest(local(second));
        controller.resume();
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void viewARequestAndTheLabsAnswer() throws Exception {
        // Adds the products that the pest answers show further down.
        fillCatalogue();
        int order = sendRequest(1);
        sync();
        RequestViewActivity view = start(viewIntent(order));
        assertEquals(str(R.string.prefix_request, String.valueOf(order)), text(view.getTitleView()));
        // The stored point stays when the device's fix comes late.
        MapRequestItemAnswerFragment point = (MapRequestItemAnswerFragment) fragment(view, R.id.request_map_fragment);
        // The map is ready before the network fix at 47, 37 arrives, so the fragment must keep the
        // stored FIX rather than move.
        point.onMapReady(map(new ArrayList<String>()));
        networkFix();
        assertEquals(FIX, point.getLocation());
        // VV-------VV: name and description shown, comment, lab's question, recommendation, pests
        // and culture hidden, edit and cancel shown.
        assertEquals("VV-------VV", shown(view));
        // The lab's answer arrives with the next sync, and the open screen shows it.
        mServer.setStatus(order, LabServer.STATUS_RESOLVED);
        mServer.setRecommendation(order, "Обприскати");
        mServer.setPests(order, "", new LabServer.Pest(TestCatalogue.POWDERY_MILDEW, "10", "Борошниста роса"),
                new LabServer.Pest(TestCatalogue.APHID, "11", "Попелиця"));
        sync();
        assertEquals(str(R.string.prefix_status, RequestStatus.RESOLVED.getTitle(mApp)), text(view.findViewById(R.id.request_status)));
        assertEquals(RequestStatus.RESOLVED.getColor(mApp), ((ColorDrawable) view.findViewById(R.id.request_status_group).getBackground()).getColor());
        // -V--VVV-V--: description, recommendation, first two pest rows and culture shown; name,
        // comment, question, third pest row and both buttons hidden. This matches the two pests
        // sent.
        assertEquals("-V--VVV-V--", shown(view));
        assertEquals("Обприскати", ((RequestItemAnswerView) view.findViewById(R.id.answer_field_recommendation)).getItemText());
        // The culture name comes from the catalogue that fillCatalogue loaded, for the culture id
        // sent with the request.
        assertEquals(str(R.string.culture_wheat), cultureName(view));
        VerminRequestItemAnswerView pest = view.findViewById(R.id.answer_field_vermin_second);
        assertEquals("Попелиця", text(pest.getVerminNameTextView()));
        // Each pest has its products, and a pest opens its details.
        View preps = fragment(view, R.id.request_prep_fragment_second).getView();
        assertTrue(preps.isShown());
        assertEquals("Інсектицид Д", text(preps.findViewById(R.id.prep_button_text_id)));
        pest.findViewById(R.id.body_group).performClick();
        Intent details = next();
        // The pest's details open with both its catalogue id and the request's culture.
        assertEquals(TestCatalogue.APHID, details.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        assertEquals(TestCatalogue.WHEAT, details.getIntExtra(VerminDetailsActivity.EXTRA_CULTURE_ID, 0));
        // The sync marked it unread; opening it marks it read.
        assertFalse(db().getRequestsReadStatus(local(order)));
        // A second view of the same request is opened, because the first was opened before the
        // sync marked it unread. Opening it marks it read.
        start(viewIntent(order));
        assertTrue(db().getRequestsReadStatus(local(order)));
    }

    @Test
    public void editANewRequestThenReplyToTheLab() throws Exception {
        int order = sendRequest(1);
        // Edit is offered on the view of a NEW request. The button starts RequestActivity, and
        // next() returns that intent.
        click(start(viewIntent(order)), R.id.request_edit_button);
        RequestActivity edit = start(next());
        // When an existing request is edited, the send button reads as save.
        assertEquals(str(R.string.request_save_edited), text(edit.findViewById(R.id.send_request_button)));
        mapItem(edit).onMapReady(map(new ArrayList<String>()));
        networkFix(); // the stored point stays
        // NEW: every field can change and a stored photo can go.
        type(edit.findViewById(R.id.field_description), "Плями і в’янення");
        // One photo is added and the first stored one removed. Two stored plus one minus one
        // leaves two, on the server and locally.
        photos(edit).addPhoto(photoFile(20000).getPath());
        removePhoto(edit, 0);
        save(edit);
        JSONObject server = orders().getJSONObject(0);
        assertEquals("Плями і в’янення " + FIX.latitude, server.getString("descriptions") + " " + server.getDouble("latitude"));
        assertEquals(2, pictures(server).size());
        assertEquals(pictures(server), photoIds(order, false));
        assertEquals("Плями і в’янення", column(order, "description"));
        // NEED_FEEDBACK: the reply adds a comment, a photo and a new location.
        mServer.setStatus(order, LabServer.STATUS_NEED_FEEDBACK);
        mServer.setFeedbackComment(order, "Додайте фото листя");
        sync();
        RequestActivity reply = start(editIntent(local(order)));
        type(reply.findViewById(R.id.field_comment), "Ось листя");
        photos(reply).addPhoto(photoFile(20000).getPath());
        // The picked point is delivered straight to the fragment's result handler with its own
        // request code, without going through MapActivity.
        mapItem(reply).onActivityResult(MapRequestItemFragment.MAP_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(MapActivity.EXTRA_LOCATION, new LatLng(49.0, 32.0)));
        save(reply);
        server = orders().getJSONObject(0);
        // The reply leaves the server order as UPDATED, with the comment and the new latitude
        // 49.0.
        assertEquals(LabServer.STATUS_UPDATED + " Ось листя 49.0", server.getInt("status_id") + " "
                + server.getString("comments") + " " + server.getDouble("latitude"));
        // Three pictures: the two kept from the earlier edit plus the one added in the reply.
        assertEquals(3, pictures(server).size());
        assertEquals(pictures(server), photoIds(order, false));
        // Locally the status is stored as UPDATED.position(), the same numbering that setStatus
        // writes.
        assertEquals(RequestStatus.UPDATED.position() + " Ось листя 49.0", column(order, "status") + " "
                + column(order, "comment") + " " + Double.parseDouble(column(order, "latitude")));
    }

    @Test
    public void cancelARequest() throws Exception {
        int order = sendRequest(1);
        // The files are collected first, because after cancelling the local rows that name them
        // are gone.
        List<Object> files = photoIds(order, true);
        assertTrue(((File) files.get(0)).exists());
        final RequestViewActivity view = start(viewIntent(order));
        click(view, R.id.request_cancel_button);
        // waitFor keeps polling until the screen finishes. The checks after it rely on the cancel
        // having run by then.
        waitFor(view::isFinishing);
        assertEquals(0, orders().length());
        assertEquals(0, db().getRequestsCount());
        // Both local photo files are deleted along with the server order and the local row.
        assertFalse(((File) files.get(0)).exists() || ((File) files.get(1)).exists());
    }

    @Test
    public void pickALocation() throws Exception {
        RequestActivity request = newRequest(-1, null);
        List<String> preview = new ArrayList<>();
        mapItem(request).onMapReady(map(preview));
        // A tap on the preview opens MapActivity with the current point. The tapped coordinate is
        // not passed on, since the extra still holds FIX.
        mapItem(request).onMapClick(new LatLng(0, 0));
        Intent pick = next();
        assertEquals(FIX, pick.getParcelableExtra(MapActivity.EXTRA_LOCATION));
        MapActivity map = start(pick);
        assertEquals(str(R.string.map_retreiving_from_gps), ShadowToast.getTextOfLatestToast());
        List<String> drawn = new ArrayList<>();
        map.onMapReady(map(drawn));
        // On ready the map is cleared, one marker is drawn at FIX, and the camera moves there at
        // zoom 16. The toString forms are compared, so the recorded strings must match exactly.
        assertEquals(Arrays.asList("clear", "marker " + FIX, "camera [" + FIX + ", 16.0]"), drawn);
        // A tap places the one marker; confirm returns it to the request's map item, which shows and stores it.
        LatLng point = new LatLng(48.5, 35.0);
        // Each tap clears before adding. After two taps, the last two recorded calls hold only the
        // second point.
        map.onMapClick(new LatLng(48.0, 34.0));
        map.onMapClick(point);
        assertEquals(Arrays.asList("clear", "marker " + point), drawn.subList(drawn.size() - 2, drawn.size()));
        click(map, R.id.pick_location_button);
        assertTrue(map.isFinishing());
        // The result MapActivity set is delivered to the request by hand, using the pick intent as
        // the request.
        shadowOf(request).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        networkFix(); // a late fix leaves the picked point
        assertEquals("marker " + point, preview.get(preview.size() - 1));
        ContentValues stored = new ContentValues();
        // fill writes the map item's point into the values the request is saved with. Latitude
        // 48.5 shows that the picked point, not FIX or the network fix, is stored.
        mapItem(request).fill(stored);
        assertEquals(point.latitude, stored.getAsDouble("latitude"), 1e-9);
        // "Current location" with both providers off offers the location settings.
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, MapActivity disables confirm and offers location settings
        // through a dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapActivity off = start(new Intent(mApp, MapActivity.class));
        // The confirm button stays disabled while no location can be obtained.
        assertFalse(off.findViewById(R.id.pick_location_button).isEnabled());
        press(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void contactTheAdviser() throws Exception {
        fillCatalogue();
        int order = sendRequest(1);
        mServer.setStatus(order, LabServer.STATUS_RESOLVED);
        mServer.setContact(order, 3, 12, 1);
        sync();
        // With the order resolved and a contact set on the server, the view shows the contact
        // fragment after the sync.
        View contact = fragment(start(viewIntent(order)), R.id.request_contact_fragment).getView();
        assertTrue(contact.isShown());
        assertEquals("Іван Петренко", text(contact.findViewById(R.id.contact_button)));
        contact.findViewById(R.id.contact_button_group).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Іван Петренко", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals("Консультант", text(dialog.findViewById(android.R.id.message)));
        // The dialog's positive button dials the adviser's number.
        press(BUTTON_POSITIVE);
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL + " tel:+380441234567", dial.getAction() + " " + dial.getDataString());
        // The dialog is opened again, because pressing a button closed it.
        contact.findViewById(R.id.contact_button_group).performClick();
        idle();
        // The negative button writes an e-mail to the adviser.
        press(BUTTON_NEGATIVE);
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"ivan@lab.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A contact for one district alone.
        BelrinixDatabase.getInstance().getWritableDatabase().execSQL("INSERT INTO contacts (id, districtId, name_fam)"
                + " VALUES (?, ?, ?)", new Object[]{2, "9", "Олег Коваль"});
        // The inserted row stores districtId as the text "9", yet a lookup with the int 9 finds
        // both its name and its id 2.
        assertEquals("Олег Коваль", BelrinixDatabase.getInstance().getContactName(3, 9));
        assertEquals(2, BelrinixDatabase.getInstance().getContactId(3, 9));
    }

    // Rules

    @Test
    public void sendChecksEachFieldThenPhotosCultureAndMap() throws Exception {
        // No photo, culture or map yet, so this first send can only fail on the field checks.
        RequestActivity activity = newRequest(-1, null);
        // Each value falls short of its rule: two letters, an address without a full domain, eight
        // phone digits, and an empty description.
        fill(activity, "Ів", "ivan@lab", "50123456", "");
        click(activity, R.id.send_request_button);
        for (int id : FIELDS) {
            assertEquals(str(R.string.request_incorrect_field), error(activity.findViewById(id)));
        }
        // Besides marking each field, the send shows the same message as a toast.
        assertEquals(str(R.string.request_incorrect_field), ShadowToast.getTextOfLatestToast());
        // Three letters, a whole address and a full number pass; the mask takes no more digits.
        fill(activity, "Іва", "i@lab.ua", "5012345678", "Плями");
        // Ten digits are typed but the mask keeps nine, so 5012345678 becomes +420-501-234-567.
        assertEquals("+420-501-234-567", ((RequestItemNewView) activity.findViewById(R.id.field_phone)).getItemText());
        for (int id : FIELDS) {
            assertNull(error(activity.findViewById(id)));
        }
        // Then, one hint at a time: a photo, the culture, the map, the photo files.
        click(activity, R.id.send_request_button);
        // Each later send stops at the first missing part, in the order photos, culture, map,
        // photo files. Fixing one reveals the next hint.
        assertEquals(str(R.string.request_photos_error_hint), ShadowToast.getTextOfLatestToast());
        photos(activity).addPhoto(photoFile(100).getPath());
        click(activity, R.id.send_request_button);
        assertEquals(str(R.string.request_culture_error_hint), ShadowToast.getTextOfLatestToast());
        ((Spinner) culture(activity).getView().findViewById(R.id.culture_spinner)).setSelection(2);
        click(activity, R.id.send_request_button);
        assertEquals(str(R.string.request_maps_error_hint), ShadowToast.getTextOfLatestToast());
        mapItem(activity).onMapReady(map(new ArrayList<String>()));
        // A path in the temporary folder that was never written. The photo-file check fails even
        // though a photo is listed.
        photos(activity).addPhoto(new File(mFolder.getRoot(), "gone.jpg").getPath());
        click(activity, R.id.send_request_button);
        assertEquals(str(R.string.request_incorrect_photos), ShadowToast.getTextOfLatestToast());
        // None of the failed sends reached the server.
        assertEquals(0, orders().length());
    }

    /**
     * Walks one request through every status and checks which fields each one shows.
     */
    @Test
    public void theViewShowsWhatEachStatusHas() throws Exception {
        // Culture id 8, which the last check reads back as poppy.
        int id = local(sendRequest(8));
        RequestViewActivity view = start(RequestViewActivity.makeStartActivityIntent(mApp, id));
        assertEquals("VV-------VV", shown(view));
        // setStatus writes the local row and returns the eleven-flag string. An empty question and
        // comment hide those fields; non-empty ones show them, as the second IN_PROGRESS line
        // shows.
        assertEquals("-V--V-----V", setStatus(view, id, RequestStatus.IN_PROGRESS, "", ""));
        assertEquals("-VVVV-----V", setStatus(view, id, RequestStatus.IN_PROGRESS, "Де поле?", "Біля лісу"));
        assertEquals("-V-VV----V-", setStatus(view, id, RequestStatus.NEED_FEEDBACK, "", ""));
        // UPDATED shows the same fields as NEED_FEEDBACK.
        assertEquals("-V-VV----V-", setStatus(view, id, RequestStatus.UPDATED, "", ""));
        assertEquals("-V--VV--V--", setStatus(view, id, RequestStatus.RESOLVED, "", ""));
        // Resolved with no pests: the lab's text takes the first pest's place.
        VerminRequestItemAnswerView first = view.findViewById(R.id.answer_field_vermin);
        // setStatus always writes this vermin_comments text. With no pests it fills the first pest
        // row, and the pest name stays hidden.
        assertEquals("Текст лабораторії", first.getItemText());
        assertFalse(first.getVerminNameTextView().isShown());
        assertEquals(str(R.string.culture_poppy), cultureName(view));
    }

    @Test
    public void editingANewRequestOpensEveryFieldAReplyOnlyTheCommentPhotosAndMap() throws Exception {
        // Opened for editing by local id directly, without going through the view screen.
        int id = local(sendRequest(1));
        RequestActivity edit = start(editIntent(id));
        // VVVV-: for a NEW request, name, e-mail, phone and description are editable and the
        // comment is hidden.
        assertEquals("VVVV-", editable(edit));
        assertTrue(fragment(edit, R.id.request_culture_fragment_answer).getView().isShown());
        RecyclerView list = photos(edit).getView().findViewById(R.id.photos_list);
        assertEquals(3, list.getAdapter().getItemCount()); // two stored photos and the add cell
        photos(edit).addPhoto(photoFile(100).getPath());
        assertEquals(3, list.getAdapter().getItemCount()); // no add cell at three
        // A null view skips reading visibility, so only the stored status changes before the reply
        // opens.
        setStatus(null, id, RequestStatus.NEED_FEEDBACK, "", "");
        RequestActivity reply = start(editIntent(id));
        // ---rV: for a reply, the personal fields are hidden, the description is read-only and the
        // comment is editable.
        assertEquals("---rV", editable(reply));
        // Stored photos stay; the limit doubles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list = photos(reply).getView().findViewById(R.id.photos_list);
        // A stored photo refuses the long click in a reply, so it cannot be removed.
        assertFalse(list.getChildAt(0).performLongClick());
        // Four photos are added to the two stored ones. Before each add, the adapter holds one add
        // cell more than the photos; at six the add cell goes.
        for (int i = 0; i < 4; i++) {
            assertEquals(photos(reply).getPhotos().size() + 1, list.getAdapter().getItemCount());
            photos(reply).addPhoto(photoFile(100).getPath());
        }
        assertEquals(6, list.getAdapter().getItemCount()); // six photos, no add cell
        // The comment is required.
        click(reply, R.id.send_request_button);
        // The reply's send fails on an empty comment, marking that field.
        assertEquals(str(R.string.request_incorrect_field), error(reply.findViewById(R.id.field_comment)));
    }

    @Test
    public void cancellingTheUploadOfARequestWithItsCultureSendsNothing() throws Exception {
        // Culture 1 comes through the intent, and both photos are 2000000 bytes, a larger upload
        // than in the other tests.
        final RequestActivity activity = readyToSend(newRequest(1, photoFile(2000000)), 2000000);
        // With the culture given by the intent, neither culture selector is shown.
        assertFalse(culture(activity).getView().isShown() || fragment(activity, R.id.request_culture_fragment_answer).getView().isShown());
        startSending(activity).getDialog().getButton(BUTTON_NEGATIVE).performClick();
        // The send button being enabled again marks the end of the cancelled send.
        waitFor(() -> activity.findViewById(R.id.send_request_button).isEnabled());
        // After the cancel, the progress dialog is gone, and neither the server nor the local
        // database holds the request.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(RequestActivity.PROCESSING_DIALOG_TAG));
        assertEquals(0, orders().length());
        assertEquals(0, db().getRequestsCount());
    }

    @Test
    public void aSendAfterAFailedOneTakesTheCultureChosenSince() throws Exception {
        final RequestActivity activity = readyToSend(newRequest(-1, photoFile(100)), 100);
        Spinner cultures = culture(activity).getView().findViewById(R.id.culture_spinner);
        cultures.setSelection(1);
        // The first send fails: the server is down.
        mServer.stop();
        click(activity, R.id.send_request_button);
        waitFor(() -> activity.findViewById(R.id.send_request_button).isEnabled());
        // A new server in a new folder replaces the stopped one, so the retried send goes to a
        // server with no orders.
        mServer = new LabServer(0, mFolder.newFolder("server2"));
        mServer.start();
        System.setProperty("belrinix.server", mServer.getUrl());
        // Changed after the failed send. The retry must read the spinner again, not keep culture 1
        // from the first attempt.
        cultures.setSelection(2);
        save(activity);
        int order = orders().getJSONObject(0).getInt("order_id");
        // Both the server order and the local row carry culture 2.
        assertEquals("2 2", orders().getJSONObject(0).getInt("cultures_id") + " " + column(order, "cultures_id"));
    }

    // Helpers

    /** The test catalogue, plus two products in groups that the product list colours (TestCatalogue's are in none). */
    private static void fillCatalogue() {
        // The inserts are positional, so they rely on the column order of the preps and
        // preps_for_vermins tables.
        TestCatalogue.fill();
        BelrinixDatabase.getInstance().getWritableDatabase().execSQL("INSERT INTO preps VALUES "
                + "(4, 104, 70, 'Фунгіцид Г', 'http://preps.example/4'), (5, 105, 71, 'Інсектицид Д', NULL)");
        BelrinixDatabase.getInstance().getWritableDatabase().execSQL("INSERT INTO preps_for_vermins VALUES "
                + "(10, 4, '0,5 л/га', 3), (11, 5, '1 л/га', 2)");
    }

    private RequestActivity newRequest(int cultureId, File photo) throws Exception {
        // The culture id is always put, -1 included. A photo path is added only when a file is
        // given.
        Intent intent = new Intent(mApp, RequestActivity.class).putExtra(RequestActivity.EXTRA_CULTURE_ID, cultureId);
        return start(photo == null ? intent : intent.putExtra(RequestActivity.EXTRA_PHOTO, photo.getPath()));
    }

    private RequestActivity readyToSend(RequestActivity activity, int photoSize) throws Exception {
        // Values that pass every field check. Together with a photo and a ready map, only the
        // culture can still be missing.
        fill(activity, "Іван", "ivan@lab.example", "501234567", "Жовті плями");
        photos(activity).addPhoto(photoFile(photoSize).getPath());
        // A ready map takes the last known fix, which satisfies the map check.
        mapItem(activity).onMapReady(map(new ArrayList<String>()));
        return activity;
    }

    /** Sends a new request as a user would; gives the order id. */
    private int sendRequest(int cultureId) throws Exception {
        save(readyToSend(newRequest(cultureId, photoFile(20000)), 20000));
        JSONArray orders = orders();
        // The newest order is last in the server's list, so its id is read from the end.
        return orders.getJSONObject(orders.length() - 1).getInt("order_id");
    }

    /** Taps send; gives the progress dialog before the upload can end. */
    private static ProgressFragment startSending(RequestActivity activity) {
        activity.findViewById(R.id.send_request_button).performClick();
        // Runs the pending fragment transaction, so the progress dialog can be found by tag right
        // after the tap.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (ProgressFragment) activity.getSupportFragmentManager().findFragmentByTag(RequestActivity.PROCESSING_DIALOG_TAG);
    }

    private static void save(final RequestActivity activity) throws Exception {
        click(activity, R.id.send_request_button);
        // Returns only after the success dialog fragment is attached, that is, once the send has
        // completed.
        waitFor(() -> fragment(activity, RequestActivity.SuccessDialog.class) != null);
    }

    /** Runs the sync service until both its calls have answered (each sends the sync broadcast). */
    private void sync() throws Exception {
        // A one-element array, so the anonymous receiver can increment the count.
        final int[] answers = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers[0]++;
            }
        };
        LocalBroadcastManager.getInstance(mApp).registerReceiver(receiver, new IntentFilter(UpdateService.ACTION_REQUESTS_CHANGED));
        // create() followed by startCommand starts one run of the service, with the notification
        // extra set to false.
        Robolectric.buildService(UpdateService.class, new Intent().putExtra(UpdateService.EXTRA_NOTIFICATION, false))
                .create().startCommand(0, 1);
        // Stopping at the first broadcast would let a test read the database before the second
        // call has written it.
        waitFor(() -> answers[0] >= 2);
        // Unregistered so that broadcasts from a later sync do not reach this counter.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(receiver);
    }

    /** Sets the stored status and texts and sends the sync broadcast; gives what the view then shows. */
    private static String setStatus(RequestViewActivity view, int id, RequestStatus status, String question, String comment) throws Exception {
        ContentValues values = new ContentValues();
        // The status column holds the enum's position() value.
        values.put("status", status.position());
        values.put("feed_back_comments", question);
        values.put("comment", comment);
        values.put("vermin_comments", "Текст лабораторії");
        db().updateRequest(values, new ArrayList<Photo>(), new ArrayList<Photo>(), id);
        // The broadcast makes an open view reload. idle runs that reload before shown reads the
        // view.
        RequestsUtils.sendRequestsChanged(RuntimeEnvironment.getApplication());
        idle();
        return view == null ? null : shown(view);
    }

    /** V or - for name, description, comment, lab's question, recommendation, pests 1-3, culture, edit, cancel. */
    private static String shown(Activity view) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.field_name, R.id.field_description, R.id.field_comment, R.id.answer_field_feedback_comment,
                R.id.answer_field_recommendation, R.id.answer_field_vermin, R.id.answer_field_vermin_second,
                R.id.answer_field_vermin_third, R.id.request_culture_fragment, R.id.request_edit_button, R.id.request_cancel_button}) {
            // isShown is false when the view or any ancestor is not visible, so fields inside
            // hidden groups count as hidden.
            shown.append(view.findViewById(id).isShown() ? 'V' : '-');
        }
        return shown.toString();
    }

    /** For name, e-mail, phone, description, comment: V editable, r read-only, - hidden. */
    private static String editable(Activity activity) {
        StringBuilder state = new StringBuilder();
        for (int id : new int[]{R.id.field_name, R.id.field_email, R.id.field_phone, R.id.field_description, R.id.field_comment}) {
            RequestItemNewView item = activity.findViewById(id);
            // Hidden gives '-'. Shown with its edit view visible gives 'V'; shown without it gives
            // 'r'.
            state.append(!item.isShown() ? '-' : item.getBodyEditView().isShown() ? 'V' : 'r');
        }
        return state.toString();
    }

    private static final int[] FIELDS = {R.id.field_name, R.id.field_email, R.id.field_phone, R.id.field_description};

    /** Types name, e-mail, phone and description a key at a time. */
    private static void fill(Activity activity, String... texts) {
        // Fills FIELDS in order. If fewer texts are given, the remaining fields are left as they
        // are.
        for (int i = 0; i < texts.length; i++) {
            type(activity.findViewById(FIELDS[i]), texts[i]);
        }
    }

    private static void type(RequestItemNewView item, String text) {
        // The edit view is cleared, then each character is appended on its own, so the field's
        // formatting sees typing rather than one paste.
        item.getBodyEditView().setText("");
        for (char c : text.toCharArray()) {
            item.getBodyEditView().append(String.valueOf(c));
        }
    }

    /** Name, e-mail and phone as the fields give them. */
    private static String fields(Activity activity) {
        String fields = "";
        // Only the first three FIELDS, joined with single spaces: name, e-mail and phone.
        for (int i = 0; i < 3; i++) {
            fields += (i > 0 ? " " : "") + ((RequestItemNewView) activity.findViewById(FIELDS[i])).getItemText();
        }
        return fields;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static CharSequence error(View item) {
        // Null when the field carries no error.
        return ((TextInputLayout) item.findViewById(R.id.text_input_layout)).getError();
    }

    private static String cultureName(FragmentActivity view) {
        return ((CultureSelectionAnswerFragment) fragment(view, R.id.request_culture_fragment)).getSelectedCultureName();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so that work posted by the click, such as dialogs and fragment
        // changes, has run before the next check.
        idle();
    }

    /** Presses a button of the dialog on top. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static RequestsDatabase db() {
        return RequestsDatabase.getInstance();
    }

    private String str(int id, Object... args) {
        return mApp.getString(id, args);
    }

    private Intent next() {
        // Removes and returns the oldest started intent not yet read.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // Unchecked cast: the type the caller expects must match the activity the intent starts,
        // or the call site throws ClassCastException.
        return (T) StartApp.start(intent);
    }

    private Intent viewIntent(int order) throws Exception {
        // Converts the server order id to the local id that the view screen takes.
        return RequestViewActivity.makeStartActivityIntent(mApp, local(order));
    }

    private Intent editIntent(int localId) {
        return new Intent(mApp, RequestActivity.class).putExtra(RequestActivity.EXTRA_REQUEST_ID, localId);
    }

    private static void removePhoto(RequestActivity activity, int index) {
        RecyclerView list = photos(activity).getView().findViewById(R.id.photos_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
        // The long click must be accepted for a removable photo. The confirm dialog it opens is
        // pressed next.
        assertTrue(list.getChildAt(index).performLongClick());
        idle();
        press(BUTTON_POSITIVE);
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

    /**
     * Returns null while no fragment of the type is attached, which the waitFor conditions poll
     * on.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private JSONArray orders() throws Exception {
        // \A matches only at the start of input, so the scanner's single token is the whole
        // response body.
        try (InputStream in = new URL(mServer.getUrl() + "lab/orders").openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static int local(int order) throws Exception {
        // Maps a server order id to the local row id.
        return db().getLocalIdByRemoteId(order);
    }

    private static String column(int order, String column) throws Exception {
        Cursor row = db().getRequest(local(order));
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
        // Sorted so that comparisons do not depend on the order in which the server lists photos.
        Collections.sort(ids);
        return ids;
    }

    /** The server ids (or the files) of an order's local photos. */
    private static List<Object> photoIds(int order, boolean files) throws Exception {
        List<Object> ids = new ArrayList<>();
        Cursor photos = db().getPhotos(local(order));
        while (photos.moveToNext()) {
            // Adds either the stored path as a File or the remote_id, cast to Object so both fit
            // one list.
            ids.add(files ? new File(Utils.getString(photos, "photo")) : (Object) Utils.getInt(photos, "remote_id"));
        }
        photos.close();
        return ids;
    }

    private File photoFile(int size) throws Exception {
        // The counter is pre-incremented, giving photo1.jpg, photo2.jpg and so on.
        return write(mFolder.newFile("photo" + (++mPhotos) + ".jpg"), size);
    }

    private static File write(File file, int size) throws Exception {
        // The parent folder is created first, because the camera's save path may name a folder
        // that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** The device's network fix arrives, away from the last known one. */
    private void networkFix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // 47, 37 lies away from FIX. A marker or stored point moving there would show that the
        // late fix was taken.
        fix.setLatitude(47.0);
        fix.setLongitude(37.0);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map host can't draw here: a GoogleMap whose delegate records "clear", "marker <at>", "camera <at, zoom>". */
    private static GoogleMap map(final List<String> calls) {
        // One handler serves every proxied delegate. It records addMarker, clear and
        // newLatLngZoom, and returns a default value for every method.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("addMarker")) {
                    calls.add("marker " + ((MarkerOptions) args[0]).getPosition());
                } else if (name.equals("clear")) {
                    calls.add("clear");
                } else if (name.equals("newLatLngZoom")) {
                    calls.add("camera " + Arrays.toString(args));
                }
                Class<?> type = method.getReturnType();
                // Methods returning IObjectWrapper get their arguments wrapped, so callers receive
                // a non-null wrapper.
                if (type == IObjectWrapper.class) return ObjectWrapper.wrap(args);
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                // Interface return types get a new proxy on this same handler, so chained
                // delegates record as well. Other object types get null.
                return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this) : null;
            }
        };
        // The camera and bitmap descriptor factories are given proxies on the same handler, so the
        // newLatLngZoom camera updates the code builds reach the recorder.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, handler));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class, handler));
        return new GoogleMap(proxy(IGoogleMapDelegate.class, handler));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
