/*
 * Keeps one process-wide helper that posts, updates and cancels the download progress
 * notification. showNotification builds a Notification.Builder and posts it; on Android O and
 * later the builder sits in a low-importance channel named after the app. updateProcess reuses
 * that builder to change the bar and the text, and creates it first when none exists. cancel
 * removes the notification and drops the builder, so the next update starts a fresh one. The
 * builder is the only state carried between calls, so one download should use the same
 * notification id throughout.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.sydelix.lcm.sdk.LCMLog;

/**
 * Ongoing status-bar notification showing the progress of the update download.
 */
public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "lcm_update_download";

    /**
     * Created lazily by getIntance; the first caller's context decides which application context
     * the instance keeps for the life of the process.
     */
    private static NotificationHelper mInstance;

    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Null until showNotification runs, and null again after cancel; updateProcess reads that null
     * as "post the notification first".
     */
    private Notification.Builder mBuilder;

    private NotificationHelper(Context context) {
        // Keeping the application context means the static instance does not hold on to a caller's
        // Activity.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getIntance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationHelper(context);
        }
        return mInstance;
    }

    /**
     * Post the download notification with an indeterminate progress bar until the first progress
     * update arrives.
     */
    public void showNotification(int notificationId) {
        CharSequence appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The platform updates a channel that already exists with the same id instead of
            // failing, so calling showNotification again is harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            mBuilder = new Notification.Builder(mContext);
        }
        // setOnlyAlertOnce stops the repeated notify calls from updateProcess from alerting each
        // time. The indeterminate bar (0, 0, true) stays until the first update arrives.
        mBuilder.setSmallIcon(mContext.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setProgress(0, 0, true);
        LCMLog.d(TAG, "showNotification. id: " + notificationId);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * @param progress downloaded size (KB)
     * @param max      total size (KB)
     */
    public void updateProcess(int notificationId, int progress, int max) {
        if (mBuilder == null) {
            showNotification(notificationId);
        }
        // Multiplying in long keeps large sizes from overflowing int: 30000000 KB * 100 is past
        // the int range. Example: progress 512 and max 2048 give 51200 / 2048 = 25%. A max of 0 or
        // less gives 0% and an indeterminate bar.
        int percent = max > 0 ? (int) (progress * 100L / max) : 0;
        mBuilder.setProgress(max, progress, max <= 0)
                .setContentText(percent + "%  " + progress + "KB/" + max + "KB");
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    public void cancel(int notificationId) {
        LCMLog.d(TAG, "cancel notification. id: " + notificationId);
        mNotificationManager.cancel(notificationId);
        // Cleared so that a later updateProcess rebuilds and reposts the notification instead of
        // reusing the builder of a cancelled one.
        mBuilder = null;
    }
}
