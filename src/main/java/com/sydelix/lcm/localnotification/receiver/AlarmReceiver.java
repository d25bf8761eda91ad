/*
 * Turns a fired alarm broadcast into a visible notification. It reads the title, text, request
 * code, repeat flag and icon from the intent extras, then builds a notification that opens the
 * app's launch activity when tapped, and posts it. Below Android O it uses the compat builder with
 * max priority and the default notification sound; on O and above it registers a channel first.
 * Afterwards, for a non-repeating alarm, the stored record is looked up by its request code and
 * deleted.
 */
package com.sydelix.lcm.localnotification.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String channelId = "local_notification";
    private static final String TAG = AlarmReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        LNLog.d(TAG, "AlarmReceiver onReceive");

        NotificationManager nm;
        PendingIntent pendingIntent;
        String title;
        String text;
        int code;
        int icon;
        boolean repeat;
        final int iconSmaller;
        final int color;
        final Bitmap bitmap;

        //Retrieve parameters from intent
        title = intent.getStringExtra("title");
        text = intent.getStringExtra("text");
        code = intent.getIntExtra("code", 0);
        // A missing repeat extra defaults to true, so the stored record is kept unless the sender
        // explicitly passes false.
        repeat = intent.getBooleanExtra("repeat", true);
        // Falls back to the app's own launcher icon resource when no icon extra is supplied.
        icon = intent.getIntExtra("icon", context.getApplicationInfo().icon);

        ///Build notification and show it
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // The large icon is decoded from the original icon id, before that id may be swapped for
        // the small icon below.
        bitmap = BitmapFactory.decodeResource(resources, icon);
        // getIdentifier returns 0 when this drawable is absent from the app's package; in that
        // case the original icon stays as the small icon.
        iconSmaller = resources.getIdentifier("lcm_dena_small_icon", "drawable", packageName);
        if (iconSmaller != 0) {
            icon = iconSmaller;
        } else
            LNLog.i(TAG, "not found smaller icon");
        // This is also 0 when the color resource is missing, and both builder branches then skip
        // setColor.
        color = resources.getIdentifier("lcm_notification_accent_color", "color", packageName);

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //创建点击后的intent
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.setPackage(context.getPackageName());

        // Using the alarm's code as the request code gives each alarm its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same code rather than adding
        // another.
        pendingIntent = PendingIntent
                .getActivity(context, code, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(icon);
            builder.setLargeIcon(bitmap);
            // Resources.getColor with a theme argument exists only from API 23 (M), hence the
            // extra version check in this branch.
            if (color != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(resources.getColor(color, context.getTheme()));
            }
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setContentIntent(pendingIntent);
            // Zero turns off the default sound, vibration and light flags; the sound set
            // explicitly above is kept.
            builder.setDefaults(0);
            Notification notification = builder.build();
            // Casting the current millis to int gives an id that usually differs between posts, so
            // successive alarms appear as separate notifications instead of replacing one another.
            nm.notify((int) System.currentTimeMillis(), notification);
        } else {
            // The notification text becomes the channel's visible name; creating a channel whose
            // id already exists does not add a second channel.
            NotificationChannel channel = new NotificationChannel(channelId, text, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setLargeIcon(bitmap)
                    .setTicker(title)
                    .setAutoCancel(true).setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(text);
            if (color != 0) {
                builder.setColor(resources.getColor(color, context.getTheme()));
            }
            Notification notification = builder.build();
            nm.notify((int)System.currentTimeMillis(), notification);
        }

        // Delete entity if not repeat
        if (!repeat) {
            DBFetcher dbFetcher = DBFetcher.getInstance(context);
            LocalNotificationEntity entity = dbFetcher.getNotificationByRequestCode(code);
            if (entity != null && !entity.getRepeat()) {
                LNLog.d(TAG, "del not repeat notification");
                dbFetcher.delNotification(entity);
            }
        }
    }
}
