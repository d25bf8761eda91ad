package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.privaza.gc.util.NotificationUtils;
import com.sydelix.lcm.localnotification.LocalNotification;
import com.sydelix.lcm.localnotification.LocalNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Local notifications set by the game, their alarms, boot and removal. Each test is a new app process
 * (see SessionTest).
 */
@RunWith(AppTestRunner.class)
public class LocalNotificationTest {

    private final AppDriver driver = new AppDriver(System.out);

    /**
     * The game's setLocalNotification stores a one-time (17:15) and a daily (12:10) notification and sets their
     * alarms (the one-time only if 17:15 is still to come today); the daily one goes off and is shown; after a boot
     * the alarms are set again; one is removed, then all. Then: a one-time notification's row is dropped once it
     * has gone off, a weekly one's is kept with its alarm; a one-time one whose time has passed today is stored but
     * sets no alarm; a code with no row is not removed; a weekly one past its time today and one every three days.
     */
    @Test
    public void notificationsGoOffSurviveBootAndAreRemoved() throws Exception {
        Activity game = driver.start();
        NotificationUtils.setLocalNotification(game);
        // The times are given in GMT+8, the game's region.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int set = minute < 17 * 60 + 15 ? 2 : 1;
        assertEquals(2, rows());
        assertEquals(set, driver.alarms().getScheduledAlarms().size());

        driver.alarms().fireAlarm(alarm(1111));
        driver.settle();
        assertNotNull(shown("LN new repeat every day"));
        assertEquals(2, rows());

        driver.boot();
        assertEquals(set, driver.alarms().getScheduledAlarms().size());
        assertNotNull(alarm(1111));

        assertTrue(LocalNotificationManager.removeLocalNotification(game, 1111));
        assertNull(alarm(1111));
        assertEquals(1, rows());
        assertEquals(1, LocalNotificationManager.removeAllNotification(game));
        assertEquals(0, rows());
        assertEquals(0, driver.alarms().getScheduledAlarms().size());

        do { // times two minutes either side of now must fall on the same day in GMT+8
            now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        } while ((minute < 3 || minute > 24 * 60 - 4) && sleep());
        assertTrue(LocalNotificationManager.setOnce(game, 7, at(game, minute + 2, "once")));
        long in = alarm(7).triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(in > 30000 && in <= 120000);
        assertTrue(LocalNotificationManager.setRepeatingDayOfWeek(game, 8, now.get(Calendar.DAY_OF_WEEK),
                at(game, minute + 2, "weekly")));
        assertTrue(LocalNotificationManager.setOnce(game, 9, at(game, minute - 2, "missed")));
        assertEquals(3, rows());
        assertNull(alarm(9));

        driver.alarms().fireAlarm(alarm(7));
        driver.settle();
        assertNotNull(shown("once"));
        assertEquals(2, rows());
        driver.alarms().fireAlarm(alarm(8));
        driver.settle();
        assertNotNull(shown("weekly"));
        assertEquals(2, rows());
        assertNotNull(alarm(8));
        assertFalse(LocalNotificationManager.removeLocalNotification(game, 7));
        assertEquals(2, rows());

        // A weekly one whose time has passed today goes off on this weekday next week; one every three days repeats
        // every three days.
        assertTrue(LocalNotificationManager.setRepeatingDayOfWeek(game, 10, now.get(Calendar.DAY_OF_WEEK),
                at(game, minute - 2, "next week")));
        long week = 7 * 24 * 3600000L;
        in = alarm(10).triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(in > week - 600000 && in < week - 60000);
        assertEquals(week, alarm(10).interval);
        assertTrue(LocalNotificationManager.setRepeatingEveryDay(game, 11, at(game, minute + 2, "every third day"), 3));
        assertEquals(3 * 24 * 3600000L, alarm(11).interval);
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(10000);
        return true;
    }

    private static LocalNotification at(Activity game, int minuteOfDay, String text) {
        return new LocalNotification(game, minuteOfDay / 60, minuteOfDay % 60, "Title", text, 0);
    }

    /** The alarm set for a request code. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int code) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : driver.alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("code", -1) == code) {
                return alarm;
            }
        }
        return null;
    }

    /** The status-bar notification showing text. */
    private Notification shown(String text) {
        for (StatusBarNotification posted : driver.notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    || text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    /** Rows of the local notification table. */
    private static long rows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("LCM_DB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "TB_LOCAL_NOTIFICATION");
        } finally {
            db.close();
        }
    }
}
