package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push messages and the device token. Each test is a new app process (see SessionTest). */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * Messages that arrive in the background are notifications and stored rows; the tapped one (here the older,
     * without extras) reaches the game once logged in, and all rows and notifications are cleared. After login the
     * device token is uploaded (a new one too); a message in the foreground goes to the game at once, one tapped
     * while logged in on return to the game.
     */
    @Test
    public void pushReachesTheGame() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        driver.home();
        driver.push("Energy full", null);
        driver.push("Second", "{\"k\":2}");
        assertEquals(2, driver.notifications().getActiveNotifications().length);
        assertEquals(2, rows());
        int toasts = ShadowToast.shownToastCount();
        assertTrue(driver.tap("Energy full"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(2, rows());

        assertTrue(driver.click("Guest") && driver.waitForUnity("SDKLoginComplete", 30000));
        driver.settle();
        assertEquals("message: Energy full\nextras: null", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());
        assertEquals(0, driver.notifications().getActiveNotifications().length);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(waitForUploads(driver, token, 1));

        driver.push("Hello", "{\"k\":1}");
        assertEquals("message: Hello\nextras: {\"k\":1}", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());

        driver.home();
        driver.push("Third", "{\"k\":3}");
        assertEquals(1, rows());
        assertTrue(driver.tap(null));
        assertEquals("message: Third\nextras: {\"k\":3}", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());

        driver.refreshToken();
        String refreshed = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, refreshed);
        assertTrue(waitForUploads(driver, refreshed, 2));
    }

    /** Rows of the push message table. */
    private static long rows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("LCM_DB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "TB_NOTIFICATION");
        } finally {
            db.close();
        }
    }

    /** Waits until the token was handed to the upload and the server has answered 200 to uploads uploads. */
    private static boolean waitForUploads(AppDriver driver, String token, int uploads) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean handed = false;
            int answered = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                handed |= item.msg.contains("deviceToken: " + token);
                if (item.msg.startsWith("UploadDeviceToken success") && item.msg.contains("\"status\":\"200\"")) {
                    answered++;
                }
            }
            if (handed && answered == uploads) {
                return true;
            }
            driver.settle(500);
        }
        return false;
    }
}
