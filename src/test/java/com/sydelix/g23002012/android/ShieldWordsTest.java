package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.function.BooleanSupplier;


/** The word filter (switch, version, the asset list or the DES-encrypted download, masked text to Unity). */
@RunWith(AppTestRunner.class)
public class ShieldWordsTest {
    private static final String INIT = "{\"funcname\":\"initShieldSDK\",\"args\":{\"consumerKey\":\"game-key\","
            + "\"consumerSecret\":\"secret-of-the-game\",\"gameUserId\":\"u-12\"}}";

    @Test
    public void masksTheAssetListThenTheDownloadedOne() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        UnityPlayerActivity activity = driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        activity.OnGameMessage(INIT);
        driver.settle();
        assertTrue(filtered(driver, activity, "you idiot fuck", "you ***** fuck"));
        assertTrue(filtered(driver, activity, "good game", "good game"));
        // A message sent before the one ahead of it is filtered: each gets its own result.
        activity.OnGameMessage("{\"funcname\":\"filterShieldWords\",\"args\":{\"message\":\"idiot!\"}}");
        assertTrue(filtered(driver, activity, "well played", "well played"));
        assertTrue(driver.unityGot("ShieldWordsResultUpdate\",\"arg0\":\"*****!\""));
        final SharedPreferences prefs = activity.getSharedPreferences("shieldSDK_sp", Context.MODE_PRIVATE);
        assertTrue(until(driver, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return prefs.contains("newMd5");
            }
        }));
        // The next init loads the downloaded list; its version is unchanged, so it is not fetched again.
        File list = new File(activity.getFilesDir(), "maskWord");
        assertTrue(list.setLastModified(1000));
        activity.OnGameMessage(INIT);
        driver.settle();
        assertEquals(1000, list.lastModified());
        assertTrue(filtered(driver, activity, "idiot, shit", "idiot, ****"));
    }

    @Test
    public void aFileFailingItsMd5KeepsTheAssetListAndTheSwitchOffLeavesText() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        UnityPlayerActivity activity = driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        standIn("{\"filterFileWords\":[\"other\"]}");
        try {
            activity.OnGameMessage(INIT);
            driver.settle();
            // The served file is not the list the version reply's md5 names: it is dropped, the next init loads the assets.
            final File dir = activity.getFilesDir();
            assertTrue(until(driver, new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return new File(dir, "maskWord_2").exists() && !new File(dir, "maskWord").exists();
                }
            }));
            activity.OnGameMessage(INIT);
            driver.settle();
            assertTrue(filtered(driver, activity, "stupid shit", "****** shit"));
            standIn("{\"filterSwitch\":0}");
            activity.OnGameMessage(INIT);
            driver.settle();
            assertEquals("loser!", activity.OnGameMessage("{\"funcname\":\"filterShieldWords\",\"args\":{\"message\":\"loser!\"}}"));
            driver.settle();
            assertFalse(driver.unityGot("*****!"));
        } finally {
            standIn("{\"filterFileWords\":null,\"filterSwitch\":1}");
        }
    }

    /** The result comes to Unity; the call returns null rather than an earlier message's result. */
    private static boolean filtered(AppDriver driver, UnityPlayerActivity activity, String message, String result) {
        assertNull(activity.OnGameMessage("{\"funcname\":\"filterShieldWords\",\"args\":{\"message\":\"" + message + "\"}}"));
        return driver.waitForUnity("ShieldWordsResultUpdate\",\"arg0\":\"" + result + "\"", 10000);
    }

    private static boolean until(AppDriver driver, BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            driver.settle(200);
        }
        return done.getAsBoolean();
    }

    private static void standIn(String json) throws Exception {
        AppDriver.server("POST", "/standin/data", null, json);
    }
}
