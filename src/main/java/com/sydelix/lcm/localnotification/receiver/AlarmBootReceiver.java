/*
 * On device boot completion, this receiver reads every stored local notification from the database
 * and hands each one to a new LCMAlarmManager so that its alarm is scheduled again. Broadcasts
 * with any other action are ignored. A null or empty list ends the method before any alarm is
 * touched.
 */
package com.sydelix.lcm.localnotification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydelix.lcm.localnotification.LCMAlarmManager;
import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.List;

public class AlarmBootReceiver extends BroadcastReceiver {
    private final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
    private static final String TAG = AlarmBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LNLog.d(TAG, "AlarmBootReceiver onReceive");
        String action = intent.getAction();
        // Calling equals on the constant first means a null action falls through without throwing.
        if(ACTION_BOOT.equals(action)) {
            LNLog.d(TAG, "Action: " + action);

            DBFetcher dbFetcher = DBFetcher.getInstance(context);
            List<LocalNotificationEntity> entityList = dbFetcher.getAllNotifications();
            if (entityList == null || entityList.size() == 0)
                return;

            for (LocalNotificationEntity entity : entityList) {
                LCMAlarmManager alarmManager = new LCMAlarmManager(context);
                alarmManager.setLocalNotification(entity);
            }
        }
    }
}
