/*
 * Runs one sync pass as a foreground service. On start it asks the server either for the order
 * preview or, when no user id is stored, for the full account data. In parallel it fetches the
 * push log and reconciles it with the local push-log table. Every request is counted in
 * mRunningRequests by its listener. mSyncing and the wake lock are static, so repeated starts see
 * the same state. startServiceWakeful takes the lock and onDestroy releases it, and onCreate posts
 * the foreground notification that startForegroundService requires.
 */
package cz.com.belrinix.lab.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsDatabaseUpdater;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.remote.OnResultListener;
import cz.com.belrinix.lab.remote.Remote;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.remote.object.PushLog;
import cz.com.belrinix.lab.remote.object.Request;
import cz.com.belrinix.lab.remote.object.UserAccount;
import cz.com.belrinix.lab.util.Utils;

import java.util.List;

/**
 * Runs a one-off sync of orders and push logs as a foreground service. The service stops itself
 * when the last running listener finishes.
 */
public class UpdateService extends Service {

    public static final String TAG = "UpdateService";
    public static final int NOTIFICATION_ID = 0x34;
    /**
     * startService always puts this boolean extra, and onStartCommand passes the intent and this
     * key to Utils.checkExtras.
     */
    public static final String EXTRA_NOTIFICATION = "showNotification";
    public static final String ACTION_REQUESTS_CHANGED = "requests_synced";

    private static final String CHANNEL_ID = "sync_channel";
    private static final String CHANNEL_NAME = "Sync";

    /**
     * It is static so callers can read it through isSyncing without binding, and so it survives
     * from one service instance to the next.
     */
    private static boolean mSyncing;
    /**
     * This single lock is shared by all wakeful starts; null means this class holds none.
     */
    private static PowerManager.WakeLock mWakeLock;

    private NotificationManager mNotificationManager;
    /**
     * Counts the listeners that have been constructed but have not yet reached onFinish.
     */
    private int mRunningRequests;

    public static boolean isSyncing() {
        return mSyncing;
    }

    /**
     * Bound clients in the same process get the running instance itself through getService.
     */
    public class ServiceBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    @Override
    public ServiceBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    public static void startService(Context context, boolean showNotifications) {
        Log.e(TAG, "startService");
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(EXTRA_NOTIFICATION, showNotifications);

        // Start application service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a service started this way must call startForeground soon;
            // onCreate does that.
            context.startForegroundService(intent);
        } else context.startService(intent);
    }

    public static void startServiceWakeful(Context context, boolean showNotifications) {
        Log.e(TAG, "startServiceWakeful");
        // Acquire a partial wake lock to keep the CPU running
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UpdateServiceWakelock");
            mWakeLock.acquire();
        }

        // Launch service
        startService(context, showNotifications);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        Log.e(TAG, "createNotificationChannel");
        NotificationChannel chan =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        Utils.checkExtras(intent, EXTRA_NOTIFICATION);
        performSync();

        // If the process is killed mid-sync, the system does not restart the service; the next
        // start comes from a new call.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // onCreate runs once per service instance, before the first onStartCommand, so the service
        // is in the foreground before any request begins.
        showNotification(getString(R.string.app_name), getString(R.string.data_syncing), null);
    }

    private void performSync() {
        Log.e(TAG, "performSync");
        Log.v("update", "update");
        // A repeated start while a sync is running returns without a second request. The flag is
        // cleared by the last listener that finishes.
        if (isSyncing())
            return;

        // Kept in a field because onDestroy uses it to cancel the sync notification.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int uid = RequestsDatabase.getUserId();
        if (AppConfig.DEBUG)
            Log.d(TAG, "User ID: " + uid);

        // The flag is set before any request starts, so a start that arrives while callbacks are
        // pending returns early.
        mSyncing = true;

        // USER_ID_NONE means no local user exists yet, so the whole account is restored by device
        // id instead of fetching a preview.
        if (uid == RequestsDatabase.USER_ID_NONE) {
            performRestore();
        } else {
            Remote.getInstance().getOrdersPreview(uid, new UpdateListener());
        }
        // This request runs alongside the order request. Whichever finishes last clears mSyncing
        // and calls stopSelf.
        Remote.getInstance().getPushLog(new PushLogListener());
        
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        // Removes the foreground sync notification once the service stops.
        mNotificationManager.cancel(NOTIFICATION_ID);

        // Release CPU wake lock if service is not running anymore
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void showNotification(String title, String message, Intent intent) {
        Log.e(TAG, "showNotification");
        String channelId = CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
        } else channelId = CHANNEL_ID;

        PendingIntent pendingIntent = null;
        if(intent != null)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);


        // The builder is created without a channel and the channel is set afterwards through
        // setChannelId.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif_sync)
                .setChannelId(channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                ;
        // Using one id for startForeground and for the cancel in onDestroy ties the notification
        // to this service's lifetime.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Called from performSync when no user is stored, and from UpdateListener when the local and
     * server order counts differ. Constructing RestoreListener adds one to mRunningRequests, so
     * the restore is counted like the other requests.
     */
    private void performRestore() {
        Log.e(TAG, "performRestore");
        Log.v("updateService", "performRestore");
        mSyncing = true;
        String deviceId = UserAccount.getDeviceId(this);

        if (AppConfig.DEBUG)
            Log.v(TAG, "Restoring with device id: " + deviceId);

        Remote.getInstance().getData(deviceId, new RestoreListener());
    }

    /**
     * Base for all sync callbacks, each made as its request starts. Success and failure both end
     * the request; the last one to end ends the sync and stops the service.
     */
    private abstract class UpdateResultListener<T> extends OnResultListener<T> {

        /**
         * Because counting happens here, a listener should be built only when its request is
         * actually sent; otherwise the count never drops back to zero and the service never stops.
         */
        public UpdateResultListener() {
            super(getApplicationContext());
            mRunningRequests++;
        }

        @Override
        public void onFinish(T result, Exception exception) {
            super.onFinish(result, exception);

            // The order request and the push-log request give a count of two. The first finish
            // leaves 1 and returns. The second leaves 0, clears mSyncing and stops the service.
            if (--mRunningRequests > 0)
                return;
            mSyncing = false;
            stopSelf();
        }
    }

    private class RestoreListener extends UpdateResultListener<UserAccount> {

        private boolean hasAnyData(UserAccount userData) {
            return userData != null &&                              // is any data received
                    userData.mUser != null &&                       // is user data present
                    userData.getRequests() != null;                 // is any requests data present
        }

        @Override
        public void onResultBackground(UserAccount userData) throws Exception {
            // If the update throws, the user id is reset to USER_ID_NONE and the orders are
            // cleared, so the next sync takes the restore route again. The error is then rethrown
            // wrapped in a RuntimeException.
            super.onResultBackground(userData);

            // update local database
            if (!hasAnyData(userData))
                return;

            RequestsDatabaseUpdater updater = new RequestsDatabaseUpdater();
            try {
                updater.update(userData);
            } catch (Exception e) {
                // remove all orders
                RequestsDatabase.setUserId(RequestsDatabase.USER_ID_NONE);
                updater.clearDatabase();

                throw new RuntimeException(e);
            }
        }

        @Override
        public void onResult(UserAccount result) {
            super.onResult(result);

            // The requests-changed broadcast is sent only when the response held user and request
            // data.
            if (!hasAnyData(result))
                return;

            RequestsUtils.sendRequestsChanged(UpdateService.this);
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            // The Toast is the only failure shown to the user; the listener still ends through
            // onFinish like the others.
            Toast.makeText(getApplicationContext(), R.string.restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    private class UpdateListener extends UpdateResultListener<List<Request>> {

        /**
         * Stores the local count in the background step so that onResult can compare it with the
         * server list.
         */
        private int mRequestsCount;

        @Override
        public void onResultBackground(List<Request> requests) throws Exception {
            super.onResultBackground(requests);

            mRequestsCount = RequestsDatabase.getInstance().getRequestsCount();

            // Equal counts let the existing rows be updated in place. If the counts differ,
            // nothing is written here and onResult starts a full restore; for example, 12 orders
            // from the server against 10 local ones restore everything.
            if (requests.size() == mRequestsCount)
                new RequestsDatabaseUpdater().updateFast(requests);
        }

        @Override
        public void onResult(List<Request> requests) {
            super.onResult(requests);

            if (requests.size() != mRequestsCount) {
                performRestore();
            } else {
                RequestsUtils.sendRequestsChanged(UpdateService.this);
            }
        }
    }

    private class PushLogListener extends UpdateResultListener<List<PushLog>> {

        @Override
        public void onResultBackground(List<PushLog> pushLogList) throws Exception {
            super.onResultBackground(pushLogList);

            List<AlarmVermin> localPushList =  PushLogDatabase.getInstance().getPushLogList();

            if(!pushLogList.isEmpty()) {

                // Counts the matching id pairs between the two lists. With local ids {1,2} and
                // server ids {2,3} the counter is 1, so the table is rebuilt. With {1,2} on both
                // sides the counter is 2, which equals both sizes, and nothing changes.
                int counter = 0;
                if(!localPushList.isEmpty()) {
                    for(AlarmVermin item : localPushList) {
                        for(PushLog log : pushLogList) {
                            if(item.getPushLogId() == log.getPushLogid())
                                counter++;
                        }
                    }

                }

                if(counter != localPushList.size() || counter !=  pushLogList.size()) {
                    // The list is non-empty here, so the string always holds at least one entry
                    // and starts with a comma, for example ",2,3".
                    String pushLogIds = "";
                    for(PushLog log : pushLogList)
                        pushLogIds += "," + log.getPushLogid();

                    if(!pushLogIds.equals(""))
                        PushLogDatabase.getInstance().removeAllPushVermin(pushLogIds);

                    // After the entries the server no longer sends are removed, each server entry
                    // is added only if its id is not already stored.
                    for(PushLog newLog : pushLogList) {
                        int pushlogId = newLog.getPushLogid();
                        int verminId = newLog.getVerminid();
                        int cultureId = newLog.getCultureid();
                        String prepsIds = newLog.getPrepsids();
                        String message = newLog.getMessage();

                        AlarmVermin alarmVermin = PushLogDatabase.getInstance().getAlarmVerminById(pushlogId);

                        if(alarmVermin == null) {
                            AlarmVermin item = new AlarmVermin(pushlogId, verminId, cultureId, prepsIds, message, newLog.getDateCreated());
                            PushLogDatabase.getInstance().addPushAlarmVermin(item, 1);
                        }

                    }
                }
            } else {
                // An empty server list removes every stored push-log entry one id at a time.
                if (!localPushList.isEmpty()) {
                    for(AlarmVermin item : localPushList)
                        PushLogDatabase.getInstance().removePushAlarmVermin(item.getPushLogId());

                }
            }
        }
        @Override
        public void onResult(List<PushLog> result) {
            super.onResult(result);

            // The broadcast is sent after every push-log result, even when the table did not
            // change.
            RequestsUtils.sendRequestsChanged(UpdateService.this);
        }
    }
}
