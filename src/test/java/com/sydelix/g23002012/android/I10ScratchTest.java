package com.sydelix.g23002012.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class I10ScratchTest {
    @Test
    public void a() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        driver.startAndLogin();
        driver.home();
        driver.push("Energy full", "{\"a\":1}");
        for (StatusBarNotification n : driver.notifications().getActiveNotifications()) {
            System.out.println("I10 notif " + n.getId() + " " + n.getNotification().when + " " + n.getNotification().flags + " " + n.getNotification().contentIntent);
            n.getNotification().contentIntent.send();
            Intent i;
            while ((i = shadowOf(driver.app).getNextStartedActivity()) != null) {
                System.out.println("I10 started " + i + " " + i.getExtras());
            }
        }
        System.out.println("I10 stack " + driver.stack.size());
    }
}
