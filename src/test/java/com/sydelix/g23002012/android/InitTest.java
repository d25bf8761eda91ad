package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app starts, the permissions are granted, init reaches the server, Unity gets SDKInitSuccess;
 * a failed init offers a retry; after init the before-login announcement and the agreement come before login.
 * Each test is a new app process (see SessionTest).
 */
@RunWith(AppTestRunner.class)
public class InitTest {

    @Test
    public void startInitsTheSdk() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
    }

    /** Init fails (no store provider for the server's apiProvider); Yes inits again. */
    @Test
    public void failedInitRetries() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        AppDriver.server("POST", "/standin/data", null, "{\"apiProvider\":\"NONE\"}");
        try {
            driver.start();
            assertTrue(SessionTest.waitForView(driver, "Network error. Retry?"));
            assertFalse(driver.unityGot("SDKInitSuccess"));
        } finally {
            AppDriver.server("POST", "/standin/data", null, "{\"apiProvider\":\"GOOGLE\"}");
        }
        assertTrue(driver.click("Yes"));
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        assertNotNull(driver.find("Guest"));
    }

    /** The before-login announcement, then the agreement fetched for the server's version, then login. */
    @Test
    public void announcementAndAgreementBeforeLogin() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        AppDriver.server("POST", "/standin/data", null, "{\"agreementVersion\":1,\"initAnnouncement\":{\"announcementId\":7,"
                + "\"canSkip\":1,\"layoutJson\":\"{\\\"title\\\":\\\"Maintenance\\\",\\\"content\\\":\\\"Servers restart at 10:00.\\\"}\"}}");
        try {
            driver.start();
            assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
            assertTrue(SessionTest.waitForView(driver, "Servers restart at 10:00."));
            assertNull(driver.find("Guest"));
            assertTrue(driver.click("OK"));
            assertTrue(SessionTest.waitForView(driver, "announcement_dialog_msg"));
            String agreement = new JSONObject(AppDriver.server("GET", "/standin/data", null, null)).getString("agreementContent");
            assertEquals(agreement, ((TextView) driver.find("announcement_dialog_msg")).getText().toString());
            assertNull(driver.find("Guest"));
            assertTrue(driver.click("OK"));
        } finally {
            AppDriver.server("POST", "/standin/data", null, "{\"agreementVersion\":0,\"initAnnouncement\":null}");
        }
        assertTrue(driver.click("Guest"));
        assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
    }
}
