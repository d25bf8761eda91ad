/*
 * Receives FCM callbacks and passes them on inside the app. Data messages arriving while the app
 * is in the background become a status-bar notification plus a database row. In the foreground
 * they, like sent, send-error and deleted events, are rebroadcast to the package so the registered
 * LCMFirebaseMessagingReceiver can call the listener. Messages with no data payload are ignored.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.sydelix.lcm.pushmessageprovider.fcm.util.FcmProviderUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LCMFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = LCMFirebaseMessagingService.class.getSimpleName();
    /**
     * Created in onCreate and re-created on demand in onMessageReceived if it is still null.
     */
    private FCMDBHelper dbHelper;

    /**
     * Show notification in the status bar.
     */
    private void showStatusBarNotification(int id, String from, String message, String extras) {
        PMPLog.d(TAG, "Show notification on status bar!");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int smallIconId = getApplicationInfo().icon;
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), smallIconId);
        // getIdentifier returns 0 when the named resource is absent. In that case the app icon is
        // used as the small icon as well.
        int smaller_icon_id = getResources().getIdentifier("lcm_dena_small_icon", "drawable", getPackageName());
        if (smaller_icon_id == 0) {
            smaller_icon_id = smallIconId;
            PMPLog.i(TAG, "not found smaller icon");
        }
        // May be 0, in which case no accent color is set in either branch.
        int accept_color_id = getResources().getIdentifier("lcm_notification_accent_color", "color", getPackageName());
        String notificationTitle = FcmProviderUtil.getApplicationName(this);
        String notificationText = message;
        String notificationTickerText = notificationTitle;
        long when = System.currentTimeMillis();

        // Targets the launcher activity of this package. It also needs the extra category, so only
        // an activity declaring both categories matches.
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addCategory("com.sydelix.lcm.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extraBundle = new Bundle();
        extraBundle.putInt("notificationId", id);
        intent.putExtras(extraBundle);

        // Using id as the request code gives each notification its own PendingIntent, so their
        // notificationId extras do not replace one another. FLAG_ONE_SHOT lets each be used only
        // once.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);

        // Before API 26 there are no channels, so sound, vibration, lights and priority are set on
        // the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(smaller_icon_id);
            builder.setLargeIcon(largeIconBitmap);
            // getColor(int, Theme) exists only from API 23, hence the extra version check inside
            // the pre-O branch.
            if (accept_color_id != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(accept_color_id, getTheme()));
            }
            builder.setTicker(notificationTickerText);
            builder.setWhen(when);
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationText);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notificationManager.notify(id, builder.build());

        } else {
            // The channel ID is the package name, so all notifications share one channel. Creating
            // it again with the same ID only updates its name, which here is set from the message
            // text.
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), message, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this,getPackageName());
            builder.setSmallIcon(smaller_icon_id)
                    .setLargeIcon(largeIconBitmap)
                    .setTicker(notificationTickerText)
                    .setAutoCancel(true)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .setContentTitle(notificationTitle).setContentText(notificationText);
            if (accept_color_id != 0) {
                builder.setColor(getResources().getColor(accept_color_id, getTheme()));
            }
            notificationManager.notify(id, builder.build());

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PMPLog.i(TAG, "onCreate()");
        dbHelper = new FCMDBHelper(getApplicationContext());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        PMPLog.d(TAG, "onDeletedMessages()");
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(LCMFirebaseMessagingReceiver.GCM_ACTION_DELETED_MESSAGE);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PMPLog.i(TAG, "onDestroy()");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        PMPLog.d(TAG, "onMessageReceived()");
        Map<String, String> datas = remoteMessage.getData();

        // Notification-only messages have an empty data map and are dropped here.
        if (datas.size() > 0) {
            String from = remoteMessage.getFrom();
            String extras = datas.get("extras");
            String message = datas.get("message");

            PMPLog.d(TAG, "From: " + from);
            PMPLog.d(TAG, "Extras: " + extras);
            PMPLog.d(TAG, "Message: " + message);

            /*
             * If the current game is running in foreground,
             * push the message to the game right away.
             * Else, show notification in the status bar and
             * store the message in the database.
             */
            if (!FcmProviderUtil.isAppRunningForeground(getApplicationContext())) {
                // The id is requested in a range starting at 1, because FCMDBHelper.insert rejects
                // values that are zero or below.
                int notificationId = FcmProviderUtil.genRandomInt(1, Integer.MAX_VALUE);
                showStatusBarNotification(notificationId, from, message, extras);

                if (dbHelper == null) {
                    dbHelper = new FCMDBHelper(getApplicationContext());
                }
                // The row is written after the notification is shown, so a failure in insert comes
                // after the user has already been notified.
                dbHelper.insert(notificationId, message, extras);
            } else {
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setAction(LCMFirebaseMessagingReceiver.GCM_ACTION_MESSAGE_RECEIVED);
                intent.putExtra(LCMFirebaseMessagingReceiver.EXTRA_KEY_FROM, from);
                intent.putExtra(LCMFirebaseMessagingReceiver.EXTRA_KEY_EXTRAS, extras);
                intent.putExtra(LCMFirebaseMessagingReceiver.EXTRA_KEY_MESSAGE, message);
                // The foreground path stores nothing. Delivery then depends on a receiver being
                // registered with a non-null listener.
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        PMPLog.d(TAG, "onMessageSent()");
        PMPLog.d(TAG, "msgId: " + msgId);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(LCMFirebaseMessagingReceiver.GCM_ACTION_MESSAGE_SENT);
        intent.putExtra(LCMFirebaseMessagingReceiver.EXTRA_KEY_MSGID, msgId);
        sendBroadcast(intent);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        PMPLog.d(TAG, "onSendError()");
        PMPLog.d(TAG, "msgId: " + msgId + "\nerror: " + exception.getMessage());
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(LCMFirebaseMessagingReceiver.GCM_ACTION_SENT_ERROR);
        intent.putExtra(LCMFirebaseMessagingReceiver.EXTRA_KEY_MSGID, msgId);
        // getMessage may be null, in which case the receiver hands the listener a null error
        // string.
        intent.putExtra(LCMFirebaseMessagingReceiver.EXTRA_KEY_ERROR, exception.getMessage());
        sendBroadcast(intent);
    }
}
