/*
 * Schedules two local notifications through the manager for the given activity: one set to fire
 * once and one set to repeat every day, each under its own numeric id.
 */
package com.privaza.gc.util;

import android.app.Activity;

import com.sydelix.lcm.localnotification.LocalNotification;
import com.sydelix.lcm.localnotification.LocalNotificationManager;

public class NotificationUtils {
    public static void setLocalNotification(Activity con) {
        LocalNotificationManager.setOnce(con, 1110, new LocalNotification(con, 17, 15, "LN new just once", "new shut up", 0));
        LocalNotificationManager.setRepeatingEveryDay(con, 1111, new LocalNotification(con, 12, 10,"LN new repeat every day", "new shut up", 0));
    }
}
