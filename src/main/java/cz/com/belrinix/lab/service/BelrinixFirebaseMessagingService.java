/*
 * Turns incoming push data into user notifications and keeps the push token registered with the
 * server. onMessageReceived picks one of two routes: a payload carrying both order_id and
 * status_id goes to onRequestUpdated, and any other payload goes to onInformationMessage. Both
 * routes end in showNotification, which uses the single push channel and one fixed notification
 * id. The order route and the alarm case of the information route also start UpdateService with a
 * wake lock so that local data catches up. onNewToken saves each new token as unsent and then
 * calls sendRegistrationToServer, which sets the sent flag only after the remote call returns.
 */
package cz.com.belrinix.lab.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.InfoAlarmListActivity;
import cz.com.belrinix.lab.activity.LauncherActivity;
import cz.com.belrinix.lab.activity.RequestViewActivity;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.remote.Remote;
import cz.com.belrinix.lab.remote.object.UserAccount;
import cz.com.belrinix.lab.util.CrashUtils;
import cz.com.belrinix.lab.util.SharedPrefUtils;

import java.util.Map;

public class BelrinixFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ServMessageService";

    /**
     * Keys read from the push data map; a missing key yields null from Map.get.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_VERMIN_ID = "verminId";
    public static final String KEY_CULTURE_ID = "cultureId";
    public static final String KEY_STATUS_ID = "status_id";
    public static final String KEY_ORDER_ID = "order_id";
    public static final String KEY_PUSH_LOG_ID = "pushlogid";
    /**
     * One id is shared by every push notification; it differs from UpdateService's sync
     * notification id, so the two never replace each other.
     */
    public static final int NOTIFICATION_ID = 0x17;

    private static final String CHANNEL_ID = "push_channel";
    private static final String CHANNEL_NAME = "Push";


    /**
     * Any exception from the remote call is only logged; the token is marked sent only once the
     * server took it.
     */
    public static void sendRegistrationToServer(String token, final Context context) {
        try {
            Remote.getInstance().sendGcmCredentials(token, UserAccount.getDeviceId(context));
            new SharedPrefUtils(context).setPushTokenIsSent(true);
            if(AppConfig.DEBUG)
                Log.i(TAG, "GCM registration token sent: " + token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        if(AppConfig.DEBUG) {
            String message = data.get(KEY_MESSAGE);

            Log.d(TAG, "From: " + remoteMessage.getFrom());
            Log.d(TAG, "Message: " + message);
            Log.d(TAG, "Bundle: " + data.toString());
            Log.v(TAG, remoteMessage.toString());
            Log.d(TAG, "From: " + remoteMessage.getFrom());
        }

        if(data == null)
            return;

        // Both keys must be present to count as an order update. A non-numeric value makes
        // Integer.valueOf throw a NumberFormatException, which is not caught here.
        if (data.containsKey(KEY_ORDER_ID) && data.containsKey(KEY_STATUS_ID)) {
            int requestId = Integer.valueOf(data.get(KEY_ORDER_ID));
            int statusId = Integer.valueOf(data.get(KEY_STATUS_ID));

            try {
                // The server's order id is mapped to the local row id before use. If the lookup
                // fails, no notification is shown and no sync starts; the error is only logged and
                // reported.
                onRequestUpdated(RequestsDatabase.getInstance().getLocalIdByRemoteId(requestId), statusId);
            } catch (RequestsDatabase.DatabaseException e) {
                Log.e(TAG, "" + e.getMessage());
                CrashUtils.logException(e);
            }
        } else {
            String message = data.get(KEY_MESSAGE);
            String verminId = data.get(KEY_VERMIN_ID);
            String cultureId = data.get(KEY_CULTURE_ID);

            onInformationMessage(message, verminId, cultureId);
        }
    }

    /**
     * The notification text is a fixed string, so the server's message is not shown here. The sync
     * is started without notifications once the tap intent is ready.
     */
    private void onRequestUpdated(int localRequestId, int statusId) {

        String message = getString(R.string.gcm_notif_message);
        Intent intent = RequestViewActivity.makeStartActivityIntent(this, localRequestId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(getString(R.string.gcm_notif_title), message, intent);

        // update
        UpdateService.startServiceWakeful(this, false);
    }

    private void onInformationMessage(String message, String verminId, String cultureId) {

        // A null or empty message drops the push silently, even when ids are present.
        if(TextUtils.isEmpty(message))
            return;

        Intent intent = null;
        // There are three cases. If either id is missing, the tap opens the launcher. If both are
        // non-empty, the tap opens the alarm list, a sync starts and a fixed text replaces the
        // server message. If both are present but one is empty, for example cultureId "5" and
        // verminId "", the intent stays null and the notification has no tap action.
        if(cultureId == null || verminId == null) {
            intent = LauncherActivity.makeStartActivityIntent(this);
        } else if(!cultureId.equals("") && !verminId.equals("")) {
            intent = InfoAlarmListActivity.makeStartIntent(this);
            UpdateService.startServiceWakeful(this, false);
            message = getString(R.string.alarm_push_info_message);
        }


        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showNotification(getString(R.string.app_name), message, intent);
    }

    /**
     * Every push reuses NOTIFICATION_ID, so a new push replaces the one still shown instead of
     * adding another. FLAG_ONE_SHOT lets the tap intent be sent only once; FLAG_UPDATE_CURRENT
     * gives a pending intent not yet sent the new push's extras.
     */
    private void showNotification(String title, String message, Intent intent) {

        PendingIntent pendingIntent = null;

        // A null intent leaves pendingIntent null, so tapping the notification only dismisses it.
        if (intent != null) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        String channelId = CHANNEL_ID;
        // Android 8.0 and later post only through a channel, so the channel is registered before
        // every post. Registering an existing channel id again does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // BigTextStyle shows the full message when the notification is expanded, and setAutoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notif_push)
                .setChannelId(channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message).setBigContentTitle(title))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is marked unsent before the send, so if sendRegistrationToServer fails the
        // stored flag still shows it as pending.
        new SharedPrefUtils(this).setPushTokenIsSent(false);
        new SharedPrefUtils(this).savePushToken(token);

        if(AppConfig.DEBUG)
            Log.d(TAG, "GCM token: " + token);

        sendRegistrationToServer(token, this);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // With IMPORTANCE_HIGH the push can appear as a heads-up notification. VISIBILITY_PRIVATE
        // hides its content on a secure lock screen.
        NotificationChannel chan =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
