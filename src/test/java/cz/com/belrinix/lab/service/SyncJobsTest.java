/*
 * Runs the sync service, push handling and alarm screens against a LabServer whose data directory
 * is a JUnit temporary folder, so tests can also delete its photo files. setUp fills the catalogue
 * with TestCatalogue, empties the requests and push-log databases, and registers mSynced, which
 * counts ACTION_REQUESTS_CHANGED broadcasts. sync and several waits finish on that count,
 * expecting two broadcasts per full sync. addOrder uploads real orders through Remote so a sync
 * has something to restore. push hands a data bundle to a fresh BelrinixFirebaseMessagingService
 * after cancelling all notifications, so notification() sees only the newest.
 */
package cz.com.belrinix.lab.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.TestCatalogue;
import cz.com.belrinix.lab.activity.InfoAlarmDetailActivity;
import cz.com.belrinix.lab.activity.InfoAlarmListActivity;
import cz.com.belrinix.lab.activity.LauncherActivity;
import cz.com.belrinix.lab.activity.RequestViewActivity;
import cz.com.belrinix.lab.activity.RequestsListActivity;
import cz.com.belrinix.lab.activity.VerminDetailsActivity;
import cz.com.belrinix.lab.activity.VerminTypesActivity;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsDatabaseUpdater;
import cz.com.belrinix.lab.remote.OnResultListener;
import cz.com.belrinix.lab.remote.Remote;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.remote.object.Request;
import cz.com.belrinix.lab.remote.object.SolutionVermin;
import cz.com.belrinix.lab.remote.object.UserAccount;
import cz.com.belrinix.lab.util.SharedPrefUtils;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.request.RequestItemAnswerView;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import labserver.LabServer;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.com.belrinix.lab.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync, push and alarm jobs against the stand-in lab server. Pushes reach the service as
 * Firebase hands them over: a RemoteMessage made from the data bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LabServer mServer;
    private File mServerDir;
    private Application mApp;
    private String mDeviceId;
    /**
     * Counted by mSynced; tests record the current value before starting a sync and wait for it to
     * rise by the expected number.
     */
    private int mBroadcasts;
    private final BroadcastReceiver mSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts++;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServerDir = mFolder.newFolder();
        mServer = new LabServer(0, mServerDir);
        mServer.start();
        System.setProperty("belrinix.server", mServer.getUrl());
        mApp = RuntimeEnvironment.getApplication();
        // The server keys accounts and push tokens by this id, as getPushToken(mDeviceId) shows.
        mDeviceId = UserAccount.getDeviceId(mApp);
        TestCatalogue.fill();
        emptyRequestsAndAlarms();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mSynced,
                new IntentFilter(UpdateService.ACTION_REQUESTS_CHANGED));
    }

    @After
    public void tearDown() {
        // Unregistered first so this test's receiver never counts broadcasts of the next test.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mSynced);
        // Emptied at both ends, so a test neither starts with nor leaves behind requests or
        // alarms.
        emptyRequestsAndAlarms();
        System.clearProperty("belrinix.server");
        mServer.stop();
    }

    /** The requests and push-log helpers are static and outlive a test's application. */
    private static void emptyRequestsAndAlarms() {
        new RequestsDatabaseUpdater().clearDatabase();
        PushLogDatabase.getInstance().removeAllPushVermin("");
    }

    // The jobs

    @Test
    public void syncRestoresTheAccountWithItsAnswersPhotosAndAlarms() throws Exception {
        List<byte[]> photos = new ArrayList<>();
        // Two photos whose bytes land in photos, in upload order, for assertPhotos to compare
        // after the restore.
        int order = addOrder(photos, 2);
        // The lab's answer: pest 4 with product ids "2" and a comment.
        mServer.setPests(order, "Знайдено борошнисту росу", new LabServer.Pest(4, "2", "Борошниста роса"));
        mServer.setStatus(order, LabServer.STATUS_RESOLVED);
        // An alarm with no expiry, which the sync should bring down as unread.
        mServer.addPushLog(TestCatalogue.WHEAT, 4, "2", "Загроза борошнистої роси", null);

        // Two broadcasts, one per call the sync makes.
        Notification shown = sync(2);

        // The foreground notification posted because startSync asks for one.
        assertEquals(mApp.getString(R.string.data_syncing), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, RequestsDatabase.getUserId());
        // Restored requests get new local ids, so the order is looked up by its remote id.
        int localId = RequestsDatabase.getInstance().getLocalIdByRemoteId(order);
        Cursor request = RequestsDatabase.getInstance().getRequest(localId);
        request.moveToFirst();
        assertEquals(LabServer.STATUS_RESOLVED, Utils.getInt(request, "status"));
        assertEquals("Знайдено борошнисту росу", Utils.getString(request, "vermin_comments"));
        assertEquals("olena@example.org", Utils.getString(request, "email"));
        request.close();
        // The restored photo files must hold the uploaded bytes in the same order.
        assertPhotos(localId, photos);
        SolutionVermin pest = RequestsDatabase.getInstance().getSolutionVermins(localId).get(0);
        assertEquals(4, pest.getVermin_id());
        assertEquals("2", pest.getPrepIds());
        List<AlarmVermin> alarms = PushLogDatabase.getInstance().getPushLogList();
        assertEquals(1, alarms.size());
        assertEquals("Загроза борошнистої роси", alarms.get(0).getMessage());
        // The restored alarm counts as unread.
        assertEquals(1, PushLogDatabase.getInstance().getUnreadPushLogCount());
        // The account has no phone; its restored request still opens.
        Activity view = StartApp.start(RequestViewActivity.makeStartActivityIntent(mApp, localId));
        // The description shown is the one sent with the order.
        assertEquals("Плями на листі", ((RequestItemAnswerView) view.findViewById(R.id.field_description)).getBodyTextView().getText().toString());
    }

    @Test
    public void orderStatusPushOpensThatRequestAndSyncs() throws Exception {
        ContentValues values = new ContentValues();
        // The same ContentValues is reused with only remote_id changed, so the two local requests
        // differ in that column alone.
        values.put("remote_id", 41);
        RequestsDatabase.getInstance().addRequest(values);
        values.put("remote_id", 42);
        // Only the second request's local id is kept, because the push for remote 42 must open it.
        int localId = (int) RequestsDatabase.getInstance().addRequest(values);

        // A push for another request that was not tapped comes first.
        push("order_id", "41", "status_id", "5");
        push("order_id", "42", "status_id", "5");

        // push cancelled the earlier notification, so this is the one for order 42.
        Notification shown = notification();
        assertEquals(mApp.getString(R.string.gcm_notif_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RequestViewActivity.class.getName(), opens.getComponent().getClassName());
        // The tap intent carries the local id, translated from the remote order id in the push.
        assertEquals(localId, opens.getIntExtra(RequestViewActivity.EXTRA_REQUEST_ID, 0));
        // A status push also starts UpdateService.
        assertSyncStarted();
    }

    @Test
    public void alarmPushOpensTheAlarmListAndSyncs() throws Exception {
        // A push with a message and both ids is treated as an alarm.
        push("message", "Попелиця на пшениці", "verminId", "8", "cultureId", "1");

        Notification shown = notification();
        // The notification shows the fixed alarm_push_info_message text, not the pushed message.
        assertEquals(mApp.getString(R.string.alarm_push_info_message), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(InfoAlarmListActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertSyncStarted();
    }

    @Test
    public void newTokenIsSentWithTheDeviceId() throws Exception {
        // The token callback is called directly on a created service.
        Robolectric.buildService(BelrinixFirebaseMessagingService.class).create().get().onNewToken("token-new");

        assertEquals("token-new", mServer.getPushToken(mDeviceId));
        // The server holds the token, and the app records it as sent.
        assertTrue(new SharedPrefUtils(mApp).isPushTokenSent());
    }

    @Test
    public void alarmListGroupsAlarmsByCultureMarksThemReadAndOpensOne() throws Exception {
        PushLogDatabase alarms = PushLogDatabase.getInstance();
        // Three alarms with ids 1 to 3: two on wheat and one on barley.
        alarms.addPushAlarmVermin(new AlarmVermin(1, TestCatalogue.APHID, TestCatalogue.WHEAT, "3", "Попелиця", "2026-05-01 10:00"), 1);
        alarms.addPushAlarmVermin(new AlarmVermin(2, TestCatalogue.POWDERY_MILDEW, TestCatalogue.BARLEY, "2", "Роса", "2026-05-02 10:00"), 1);
        alarms.addPushAlarmVermin(new AlarmVermin(3, TestCatalogue.AMBROSIA, TestCatalogue.WHEAT, "1", "Амброзія", "2026-05-03 10:00"), 1);

        // Opening the list marks every alarm read.
        Activity list = StartApp.start(InfoAlarmListActivity.makeStartIntent(mApp));

        assertEquals(0, alarms.getUnreadPushLogCount());
        assertTrue(alarms.getPushLogReadStatus(2));
        RecyclerView view = list.findViewById(R.id.alarm_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Header rows have a vermin_title and become "# culture"; alarm rows become "pest:
            // message, date".
            TextView title = view.getChildAt(i).findViewById(R.id.vermin_title);
            TextView name = view.getChildAt(i).findViewById(R.id.vermin_name_text);
            rows.add(title != null ? "# " + title.getText() : name.getText() + ": "
                    + ((TextView) view.getChildAt(i).findViewById(R.id.desc_text)).getText() + ", "
                    + ((TextView) view.getChildAt(i).findViewById(R.id.date_text)).getText());
        }
        String wheat = BelrinixDatabase.getInstance().getCultureByIdName(TestCatalogue.WHEAT);
        String barley = BelrinixDatabase.getInstance().getCultureByIdName(TestCatalogue.BARLEY);
        // Barley's section comes first, and under wheat the aphid (id 1) comes before ambrosia (id
        // 3).
        assertEquals(Arrays.asList("# " + barley, "Борошниста роса: Роса, 2026-05-02 10:00", "# " + wheat,
                "Попелиця: Попелиця, 2026-05-01 10:00", "Амброзія: Амброзія, 2026-05-03 10:00"), rows);
        TextView mildew = view.getChildAt(1).findViewById(R.id.vermin_name_text);
        // Row 1 is the mildew alarm under the barley header, and its pest name takes the colour of
        // type 2.
        assertEquals(VerminTypesActivity.verminTypeToColor(2, mApp), mildew.getCurrentTextColor());

        // The tap only requests the detail screen; the test starts it from the recorded intent.
        view.getChildAt(1).findViewById(R.id.request_item_group).performClick();
        Intent detail = shadowOf(mApp).getNextStartedActivity();
        Activity opened = StartApp.start(detail);
        assertEquals("Борошниста роса", text(opened, R.id.vermin_name_short_text));
        assertEquals("Роса", text(opened, R.id.desc_text));
    }

    @Test
    public void alarmsWithoutAPestShowNoneWhenTheListScrolls() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Alarms 1 to 6 name the aphid and alarms 7 to 12 pest 0. All are on wheat, with
            // messages numbered 1 to 12.
            PushLogDatabase.getInstance().addPushAlarmVermin(new AlarmVermin(i, i <= 6 ? TestCatalogue.APHID : 0,
                    TestCatalogue.WHEAT, "", "Тривога " + i, "2026-05-01 10:00"), 1);
        }
        Activity list = StartApp.start(InfoAlarmListActivity.makeStartIntent(mApp));
        RecyclerView view = list.findViewById(R.id.alarm_list);
        for (int i = 0; i < 12; i++) {
            // Scrolling twelve times by 100 px makes the list recycle rows, so pest-less alarms
            // may be bound into views that showed an aphid.
            view.scrollBy(0, 100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        int checked = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView desc = view.getChildAt(i).findViewById(R.id.desc_text);
            // Header rows have no desc_text and are skipped; substring(8) drops the eight
            // characters before each alarm's number.
            if (desc != null && Integer.parseInt(desc.getText().toString().substring(8)) > 6) {
                // A pest-less alarm must show no name and no image, not what the recycled view
                // showed before.
                assertEquals("", ((TextView) view.getChildAt(i).findViewById(R.id.vermin_name_text)).getText().toString());
                assertNull(((ImageView) view.getChildAt(i).findViewById(R.id.vermin_image)).getDrawable());
                checked++;
            }
        }
        // More than two such rows were checked, so the asserts above really ran.
        assertTrue(checked > 2);
    }

    @Test
    public void alarmDetailShowsThePestTheMessageAndItsProducts() throws Exception {
        // Product ids "1,3" should give one button each.
        AlarmVermin alarm = new AlarmVermin(5, TestCatalogue.POWDERY_MILDEW, TestCatalogue.WHEAT, "1,3",
                "Загроза борошнистої роси", "2026-05-02 10:00");

        Activity detail = StartApp.start(InfoAlarmDetailActivity.makeStartIntent(mApp, alarm));

        assertEquals("Борошниста роса", text(detail, R.id.vermin_name_short_text));
        // The short name takes the colour of type 2, as in the list.
        assertEquals(VerminTypesActivity.verminTypeToColor(2, mApp),
                ((TextView) detail.findViewById(R.id.vermin_name_short_text)).getCurrentTextColor());
        assertEquals("Blumeria graminis", text(detail, R.id.vermin_name_full_text));
        assertEquals("Загроза борошнистої роси", text(detail, R.id.desc_text));
        assertEquals("2026-05-02 10:00", text(detail, R.id.date_text));
        // The culture line ends with the wheat name from the catalogue.
        assertTrue(text(detail, R.id.text_culture).endsWith(BelrinixDatabase.getInstance().getCultureByIdName(TestCatalogue.WHEAT)));
        ViewGroup preps = detail.findViewById(R.id.prep_buttons_group);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < preps.getChildCount(); i++) {
            names.add(((TextView) preps.getChildAt(i).findViewById(R.id.prep_button_text_id)).getText().toString());
        }
        // The buttons follow the order of the ids in the alarm.
        assertEquals(Arrays.asList("Гербіцид А", "Інсектицид В"), names);

        // Tapping the pest opens its full details for this pest and culture.
        detail.findViewById(R.id.vermin_item_foreground_frame).performClick();
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VerminDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(TestCatalogue.POWDERY_MILDEW, details.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        assertEquals(TestCatalogue.WHEAT, details.getIntExtra(VerminDetailsActivity.EXTRA_CULTURE_ID, 0));

        // A pest whose details the local catalogue lacks (rust has none) opens the screen without them.
        Activity unknown = StartApp.start(InfoAlarmDetailActivity.makeStartIntent(mApp,
                new AlarmVermin(6, 5, TestCatalogue.WHEAT, "1", "Загроза іржі", "2026-05-03 10:00")));
        // Pest 5 has a catalogue entry but no details, and the screen must not close itself.
        assertFalse(unknown.isFinishing());
        // So does one for a pest that the local catalogue lacks altogether.
        Activity newer = StartApp.start(InfoAlarmDetailActivity.makeStartIntent(mApp,
                new AlarmVermin(7, 999, TestCatalogue.WHEAT, "1", "Загроза", "2026-05-03 10:00")));
        assertFalse(newer.isFinishing());
    }

    // The rules they rest on

    @Test
    public void laterSyncsUpdateInPlaceAndMarkOnlyWhatChangedUnread() throws Exception {
        // Two orders with one photo each: one will change between the syncs and one will not.
        int changed = addOrder(new ArrayList<byte[]>(), 1);
        int same = addOrder(new ArrayList<byte[]>(), 1);
        int readAlarm = mServer.addPushLog(TestCatalogue.WHEAT, 8, "3", "Попелиця", null);
        // One alarm expires between the syncs; one has expired already and is never listed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Three seconds ahead, in the same pattern as the already expired time two lines below.
        String expires = format.format(new Date(System.currentTimeMillis() + 3000));
        mServer.addPushLog(TestCatalogue.WHEAT, 4, "2", "Скоро мине", expires);
        mServer.addPushLog(TestCatalogue.WHEAT, 4, "2", "Минуло", "2020-01-01 00:00:00");
        // The first sync lists two alarms and leaves out the expired one; restored requests start
        // read.
        sync(2);
        assertEquals(2, PushLogDatabase.getInstance().getPushLogList().size());
        assertEquals(0, RequestsDatabase.getInstance().getUnreadRequestsCount());
        // Marked read locally, to show that a later sync keeps that state.
        PushLogDatabase.getInstance().updatePushLogReadStatusToRead(readAlarm);

        mServer.setStatus(changed, LabServer.STATUS_NEED_FEEDBACK);
        mServer.setFeedbackComment(changed, "Додайте фото зблизька");
        mServer.addPushLog(TestCatalogue.BARLEY, 4, "2", "Роса", null);
        // Waits until the formatted clock has passed expires. The fixed-width pattern, largest
        // unit first, makes string order match time order.
        while (format.format(new Date()).compareTo(expires) <= 0) {
            Thread.sleep(100);
        }
        // The order set is the same as before, so this sync is expected to update in place.
        sync(2);

        Cursor request = RequestsDatabase.getInstance().getRequest(RequestsDatabase.getInstance().getLocalIdByRemoteId(changed));
        request.moveToFirst();
        assertEquals(LabServer.STATUS_NEED_FEEDBACK, Utils.getInt(request, "status"));
        assertEquals("Додайте фото зблизька", Utils.getString(request, "feed_back_comments"));
        request.close();
        // Only the order whose status changed is unread.
        assertFalse(RequestsDatabase.getInstance().getRequestsReadStatus(RequestsDatabase.getInstance().getLocalIdByRemoteId(changed)));
        assertTrue(RequestsDatabase.getInstance().getRequestsReadStatus(RequestsDatabase.getInstance().getLocalIdByRemoteId(same)));
        // The expired alarm is gone; the one already read stays read; only the new one is unread.
        assertEquals(2, PushLogDatabase.getInstance().getPushLogList().size());
        assertEquals(1, PushLogDatabase.getInstance().getUnreadPushLogCount());
    }

    @Test
    public void syncStopsOnlyWhenItsLastCallHasFinished() throws Exception {
        addOrder(new ArrayList<byte[]>(), 1);
        // Two broadcasts: one from the push-log call and one from the restore.
        final int expected = mBroadcasts + 2;
        // The restore waits on the requests database while this holds it; the push-log call does not.
        SQLiteDatabase requests = RequestsDatabase.getInstance().getWritableDatabase();
        requests.beginTransaction();
        ServiceController<UpdateService> controller;
        try {
            controller = startSync();
            // The first broadcast arrives while the restore is still blocked, so the service is
            // still running and reports syncing.
            waitFor(() -> mBroadcasts >= expected - 1);
            assertFalse(shadowOf(controller.get()).isStoppedBySelf());
            assertTrue(UpdateService.isSyncing());
        } finally {
            // In finally so a failing assertion never leaves the restore blocked. Without
            // setTransactionSuccessful nothing is committed, and nothing was written.
            requests.endTransaction();
        }
        waitFor(() -> mBroadcasts >= expected);
        // Once the second call finishes, the service stops itself and syncing is cleared.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(UpdateService.isSyncing());
        // Destroyed here because this test started the service itself rather than through sync.
        controller.destroy();
    }

    @Test
    public void aPushLogOfVersion1GainsTheProductsColumn() throws Exception {
        PushLogDatabase alarms = PushLogDatabase.getInstance();
        // The path is taken before close; the file at that path is then replaced.
        String path = alarms.getWritableDatabase().getPath();
        // Closed so the next use opens the file written below rather than keep its old handle.
        alarms.close();
        SQLiteDatabase.deleteDatabase(new File(path));
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Version 1 of the table, without the products column.
        old.execSQL("CREATE TABLE push (id INTEGER PRIMARY KEY AUTOINCREMENT, pushlog_id INTEGER, cultureid INTEGER,"
                + " verminid INTEGER, message TEXT, timeCreated TEXT, read_status INTEGER)");
        // Setting user_version to 1 makes the next open see an older schema.
        old.setVersion(1);
        old.close();

        // This first use opens the version-1 file, and the product ids must survive the write and
        // the read back.
        alarms.addPushAlarmVermin(new AlarmVermin(1, TestCatalogue.APHID, TestCatalogue.WHEAT, "3", "Попелиця", "2026-05-01 10:00"), 1);

        assertEquals("3", alarms.getPushLogList().get(0).getPrepsids());
    }

    @Test
    public void syncRestoresWhenOrdersWereAddedOrRemovedAndAFailedRestoreLeavesNoAccount() throws Exception {
        int first = addOrder(new ArrayList<byte[]>(), 1);
        // The first sync fetches the account and its first order.
        sync(2);

        List<byte[]> photos = new ArrayList<>();
        int second = addOrder(photos, 2);
        mServer.setStatus(first, LabServer.STATUS_IN_PROGRESS);
        // An order was added since the last sync, so this sync restores everything. Restored
        // requests start read, so the first order's status change leaves no unread request.
        sync(2);
        assertEquals(2, RequestsDatabase.getInstance().getRequestsCount());
        assertEquals(0, RequestsDatabase.getInstance().getUnreadRequestsCount());
        assertPhotos(RequestsDatabase.getInstance().getLocalIdByRemoteId(second), photos);

        // An array so the anonymous listener can set the flag.
        final boolean[] cancelled = new boolean[1];
        Remote.getInstance().cancelRequest(first, new OnResultListener<Void>(mApp) {
            @Override
            public void onResult(Void result) {
                cancelled[0] = true;
            }
        });
        waitFor(() -> cancelled[0]);
        // After the cancel the server lists one order fewer, and the restore drops the local copy.
        sync(2);
        assertEquals(1, RequestsDatabase.getInstance().getRequestsCount());
        RequestsDatabase.getInstance().getLocalIdByRemoteId(second);

        // A photo the server lost makes the restore fail: no account and no requests are kept.
        addOrder(new ArrayList<byte[]>(), 1);
        // Deleting every stored photo on the server makes the next restore fail to fetch one.
        for (File photo : new File(mServerDir, "photos").listFiles()) {
            photo.delete();
        }
        // The wait needs both the restore_failed toast and at least one more broadcast.
        final int expected = mBroadcasts + 1;
        startSync();
        waitFor(() -> mApp.getString(R.string.restore_failed).equals(ShadowToast.getTextOfLatestToast())
                && mBroadcasts >= expected);
        // The stored user id is reset to USER_ID_NONE.
        assertEquals(RequestsDatabase.USER_ID_NONE, RequestsDatabase.getUserId());
        assertEquals(0, RequestsDatabase.getInstance().getRequestsCount());
    }

    @Test
    public void pushesAreRoutedByTheirDataKeys() throws Exception {
        // An order the device does not know: nothing shown, reported as a caught exception.
        push("order_id", "99", "status_id", "3");
        assertNull(notification());
        assertNull(shadowOf(mApp).getNextStartedService());
        boolean reported = false;
        // Any matching entry is enough: the flag is OR'ed over every entry under the Crashlytics
        // tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            reported |= item.throwable instanceof RequestsDatabase.DatabaseException && item.throwable.getMessage().contains("99");
        }
        assertTrue(reported);

        // No message: no notification, whatever the ids.
        push("verminId", "8", "cultureId", "1");
        assertNull(notification());

        // A message without the ids (or an order id without a status) opens the app's start.
        push("message", "Лабораторія працює до 18:00", "order_id", "42");
        Notification shown = notification();
        // The pushed message itself becomes the notification text.
        assertEquals("Лабораторія працює до 18:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LauncherActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Such a push starts no sync.
        assertNull(shadowOf(mApp).getNextStartedService());

        // Empty ids: the message is shown with no tap action and no sync.
        push("message", "Оновлення", "verminId", "", "cultureId", "");
        assertEquals("Оновлення", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification().contentIntent);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void resumeSendsTheTokenUntilTheServerTookItThenNoMore() throws Exception {
        // The token Firebase keeps once Play services has issued one.
        String tokenKey = "|T|" + mApp.getString(R.string.gcm_defaultSenderId) + "|*";
        // commit so the token is stored before the screen starts.
        firebaseTokenStore().edit().putString(tokenKey, new JSONObject().put("token", "token-1")
                .put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString()).commit();
        shadowOf(mApp).grantPermissions(READ_PHONE_STATE);
        final SharedPrefUtils prefs = new SharedPrefUtils(mApp);

        // The server can't be reached: the token stays unsent.
        System.setProperty("belrinix.server", "http://127.0.0.1:1/");
        // setup() takes the activity through resume, which is where the screen tries to send the
        // token.
        ActivityController<RequestsListActivity> list = Robolectric.buildActivity(RequestsListActivity.class).setup();
        // Waits for a first log under the ServMessageService tag, which the unreachable server is
        // expected to cause.
        waitFor(() -> ShadowLog.getLogsForTag("ServMessageService").size() > 0);
        assertFalse(prefs.isPushTokenSent());

        System.setProperty("belrinix.server", mServer.getUrl());
        // Pause and resume make the screen try again, now against the running server.
        list.pause().resume();
        waitFor(() -> "token-1".equals(mServer.getPushToken(mDeviceId)) && prefs.isPushTokenSent());

        LabServer other = new LabServer(0, mFolder.newFolder());
        other.start();
        System.setProperty("belrinix.server", other.getUrl());
        // Clearing the saved token makes the next resume read it again, while the sent flag stays
        // set.
        prefs.savePushToken(null);
        list.pause().resume();
        // A non-null value means the token has been read again.
        waitFor(() -> prefs.getPushToken() != null);
        // The sleep and idle give any late send time to reach the second server before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag set the token is not sent again, even to a new server.
        assertNull(other.getPushToken(mDeviceId));
        other.stop();
        list.pause().stop().destroy();
        // Removed from the static firebase store so later tests do not start with it.
        firebaseTokenStore().edit().remove(tokenKey).commit();
    }

    // Helpers

    /** firebase-iid's token store: the preferences held by its one static store object. */
    private static SharedPreferences firebaseTokenStore() throws Exception {
        // Called first so the class's static state exists before its fields are read.
        FirebaseInstanceId.getInstance();
        // getDeclaredFields has no fixed order, so if several static objects held preferences, the
        // first one found would be returned.
        for (Field field : FirebaseInstanceId.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                Object store = field.get(null);
                // A null field is skipped; within a non-null one, the first field typed
                // SharedPreferences is returned.
                for (Field inner : store == null ? new Field[0] : store.getClass().getDeclaredFields()) {
                    if (inner.getType() == SharedPreferences.class) {
                        inner.setAccessible(true);
                        return (SharedPreferences) inner.get(store);
                    }
                }
            }
        }
        // Reached only when no static object holds preferences.
        throw new AssertionError("no token store");
    }

    /** Sends a request as the app does, with photos of distinct bytes (added to photos); gives its order id. */
    private int addOrder(List<byte[]> photos, int count) throws Exception {
        Request request = new Request(mApp);
        request.putParameter(Request.FIELD_USERNAME, "Олена");
        request.putParameter(Request.FIELD_EMAIL, "olena@example.org");
        request.putParameter(Request.FIELD_DESCRIPTION, "Плями на листі");
        request.putParameter(Request.FIELD_CULTURES_ID, TestCatalogue.WHEAT);
        for (int i = 1; i <= count; i++) {
            // The counter and System.nanoTime make each photo's bytes differ across orders and
            // tests.
            byte[] data = ("photo " + i + " " + System.nanoTime()).getBytes();
            File file = mFolder.newFile();
            Files.write(file.toPath(), data);
            request.getPhotos().put("photo" + i, file);
            // Added in upload order, the order assertPhotos compares in.
            photos.add(data);
        }
        // A one-element array lets the anonymous listener hand back the reply.
        final JSONObject[] reply = new JSONObject[1];
        Remote.getInstance().addRequest(request, new OnResultListener<JSONObject>(mApp) {
            @Override
            public void onResult(JSONObject result) {
                reply[0] = result;
            }
        });
        waitFor(() -> reply[0] != null);
        // The order id the server assigned, which tests use to change or find the order.
        return reply[0].getInt("orderId");
    }

    /** Runs one sync until both its calls have broadcast, checks it stopped itself; gives its notification. */
    private Notification sync(int broadcasts) throws Exception {
        // Read before the start so only this sync's broadcasts count.
        final int expected = mBroadcasts + broadcasts;
        ServiceController<UpdateService> controller = startSync();
        // Taken right after startCommand.
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        waitFor(() -> mBroadcasts >= expected);
        // The service must have stopped itself rather than been stopped by the test.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(UpdateService.isSyncing());
        // Destroys the service so the next sync starts a new one.
        controller.destroy();
        return shown;
    }

    private ServiceController<UpdateService> startSync() {
        // EXTRA_NOTIFICATION true asks for the foreground notification that sync reads;
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(UpdateService.class,
                new Intent().putExtra(UpdateService.EXTRA_NOTIFICATION, true)).create().startCommand(0, 1);
    }

    private void assertPhotos(int localId, List<byte[]> expected) throws Exception {
        Cursor photos = RequestsDatabase.getInstance().getPhotos(localId);
        // The photo count must match, and the files are compared in cursor order against the list
        // order.
        assertEquals(expected.size(), photos.getCount());
        for (int i = 0; photos.moveToNext(); i++) {
            assertArrayEquals(expected.get(i), Files.readAllBytes(new File(Utils.getString(photos, "photo")).toPath()));
        }
        photos.close();
    }

    private void push(String... data) {
        Bundle bundle = new Bundle();
        // Reads key and value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A new service for each push, fed a RemoteMessage built from the bundle.
        Robolectric.buildService(BelrinixFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification notification() {
        // Null when no notification with that id is showing.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BelrinixFirebaseMessagingService.NOTIFICATION_ID);
    }

    private void assertSyncStarted() {
        // Takes the next started service off the queue, so each call sees a newer one.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        // The view found must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
