/*
 * Drives the app as a Unity game would: it sends OnGameMessage calls with a funcname and optional
 * args, then checks the messages the SDK pushes back through UnityPlayer.SENT_MESSAGES. Each test
 * sets server behaviour by posting JSON to /standin/data and puts the default back in a finally
 * block, so a failed assertion does not change later tests. Replies arrive asynchronously, so
 * every wait polls for up to 20 s and runs the looper with driver.settle between checks. The game
 * and waitFor helpers read the activity field, so a test must start the activity before calling
 * them.
 */
package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMSDK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Login and its errors (freeze, activation), the after-login announcement and the game's
 * data, session upkeep (timer, pause/resume, another device), setExtra, back key, logout and quit.
 * The SDK keeps its state in statics, so each test is a new app process: a distinct instrumented
 * package gives it a class loader of its own (Robolectric shares one between tests of equal config).
 */
@RunWith(AppTestRunner.class)
public class SessionTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own AppDriver.
     */
    private final AppDriver driver = new AppDriver(System.out);
    /**
     * Set from driver.start or driver.startAndLogin at the top of each test.
     */
    private UnityPlayerActivity activity;

    /** The after-login announcement (even one not to skip) holds back the game's data until closed; the queries. */
    @Test
    public void announcementThenGameData() throws Exception {
        // layoutJson is itself a JSON string inside the JSON body, which is why its quotes are
        // escaped twice.
        AppDriver.server("POST", "/standin/data", null, "{\"announcement\":{\"announcementId\":8,\"canSkip\":0,"
                + "\"layoutJson\":\"{\\\"title\\\":\\\"Event\\\",\\\"content\\\":\\\"Double coins this week.\\\"}\"}}");
        // The announcement is cleared even when an assertion fails, so later tests log in without
        // it.
        try {
            activity = driver.startAndLogin();
            assertTrue(waitForView(driver, "Double coins this week."));
            // While the announcement is open, no balance update has reached Unity and getVCBundles
            // still answers null.
            assertFalse(driver.unityGot("SDKBalanceUpdated"));
            assertNull(game("getVCBundles"));
            // Closing the dialog is what releases the game data.
            assertTrue(driver.click("OK"));
        } finally {
            AppDriver.server("POST", "/standin/data", null, "{\"announcement\":null}");
        }
        // The first SDKBalanceUpdated comes only after OK was clicked.
        assertTrue(driver.waitForUnity("SDKBalanceUpdated", 20000));
        assertFalse(activity.isFinishing());
        // The bundles can arrive later than the balance, so getVCBundles is polled until it
        // answers something other than null.
        waitFor("getVCBundles");
        JSONArray bundles = new JSONArray(game("getVCBundles"));
        JSONArray offered = new JSONObject(AppDriver.server("GET", "/standin/data", null, null)).getJSONArray("bundles");
        // The bundles the game gets must match the server's configured list in length and in the
        // first sku.
        assertEquals(offered.length(), bundles.length());
        assertEquals(offered.getJSONObject(0).getString("sku"), bundles.getJSONObject(0).getString("sku"));

        String token = game("getAccessToken");
        // The token has the JWT layout: three dot-separated parts, where the middle part is
        // Base64-encoded JSON.
        String[] parts = token.split("\\.");
        assertEquals(3, parts.length);
        String lid = game("getUserId");
        // The lid in the token's payload must equal the user id the game is given.
        assertEquals(Long.parseLong(lid), new JSONObject(new String(Base64.decode(parts[1], Base64.DEFAULT),
                StandardCharsets.UTF_8)).getLong("lid"));
        JSONObject wallet = new JSONObject(AppDriver.server("GET", "/bank/balance/" + lid, null, null));
        // getBalance is the sum of the paid and free balances as a decimal string; for example,
        // paidBalance 30 and freeBalance 20 give "50".
        assertEquals(String.valueOf(wallet.getInt("paidBalance") + wallet.getInt("freeBalance")), game("getBalance"));
        game("updateBalance");
        // Counts are cumulative, so the explicit updateBalance shows up as the second
        // SDKBalanceUpdated.
        assertTrue(waitForCount("SDKBalanceUpdated", 2));
    }

    /** Login errors: 409 with message "0" is a temporary freeze, any other a permanent one; Close ends the game. */
    @Test
    public void freezeDialogs() throws Exception {
        activity = driver.start();
        // The session starts without a login, so the Guest button below is the first login
        // attempt.
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        try {
            // With freeze 1, the Guest login ends in SDKSessionEror and shows the temporary-freeze
            // text.
            AppDriver.server("POST", "/standin/data", null, "{\"freeze\":1}");
            assertTrue(driver.click("Guest"));
            assertTrue(driver.waitForUnity("SDKSessionEror", 20000));
            assertNotNull(driver.find("This account has been frozen for a while. Please try again later."));
            // freeze 2 switches the server to the permanent variant; the retry goes through the
            // game's login call rather than the picker.
            AppDriver.server("POST", "/standin/data", null, "{\"freeze\":2}");
            game("login");
            assertTrue(waitForView(driver, "This account has been frozen permanently. Please contact customer service."));
        } finally {
            AppDriver.server("POST", "/standin/data", null, "{\"freeze\":0}");
        }
        // No login completed at any point, and the permanent dialog's Close button finishes the
        // activity.
        assertFalse(driver.unityGot("SDKLoginComplete"));
        assertTrue(driver.click("Close"));
        assertTrue(activity.isFinishing());
    }

    /** Login errors: 410 asks for the activation code; a wrong one is refused, the right one creates the session. */
    @Test
    public void activationCode() throws Exception {
        // A per-run code keeps runs apart; for example, nanoTime 987601234 gives 987601234 %
        // 100000 = 1234, so the code is "K1234".
        String code = "K" + System.nanoTime() % 100000;
        // From now on, the server answers a Guest login by asking for this code.
        AppDriver.server("POST", "/standin/data", null, "{\"activationCode\":\"" + code + "\"}");
        try {
            activity = driver.start();
            assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
            assertTrue(driver.click("Guest"));
            assertTrue(waitForView(driver, "activate_code_input"));
            // Appending X makes the code wrong without having to pick another value.
            assertTrue(driver.type("activate_code_input", code + "X"));
            assertTrue(driver.click("OK"));
            long end = System.currentTimeMillis() + 20000;
            // The refusal is shown only as a toast, so the loop polls Robolectric's toast count.
            while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
                driver.settle(500);
            }
            assertEquals("Activation failed. Please check the code and try again.", ShadowToast.getTextOfLatestToast());
            // The input stays on screen after a refusal, so the right code goes into the same
            // field.
            assertTrue(waitForView(driver, "activate_code_input"));
            assertFalse(driver.unityGot("SDKLoginComplete"));
            assertTrue(driver.type("activate_code_input", code));
            assertTrue(driver.click("OK"));
            assertTrue(driver.waitForUnity("SDKLoginComplete", 20000));
        } finally {
            // An empty code lets later logins through without activation.
            AppDriver.server("POST", "/standin/data", null, "{\"activationCode\":\"\"}");
        }
    }

    /** The session is updated on pause, on resume and every 180 s; a newer session elsewhere ends it. */
    @Test
    public void sessionUpkeep() throws Exception {
        activity = driver.startAndLogin();
        driver.home();
        // Going to the background posts one session update, and coming back posts another; the
        // counts include every message so far.
        assertTrue(waitForCount("SDKSessionUpdate", 1));
        driver.open();
        assertTrue(waitForCount("SDKSessionUpdate", 2));

        // The SDK's static timer is read by reflection, and its delay and period fields hold
        // milliseconds, so 180 s shows as 180000.
        Object timer = ReflectionHelpers.getStaticField(LCMSDK.class, "tm");
        assertEquals(180000, (int) ReflectionHelpers.getField(timer, "mDelay"));
        assertEquals(180000, (int) ReflectionHelpers.getField(timer, "mPeriod"));
        // The 180 s come: the timer's task runs (it keeps real time, not the looper's clock).
        ((TimerTask) ReflectionHelpers.getField(timer, "timerTask")).run();
        // Running the task by hand produces the third update.
        assertTrue(waitForCount("SDKSessionUpdate", 3));

        // Another device takes the lid: the app's session is no longer the newest.
        String token = game("getAccessToken");
        // The switch is posted with the current token as bearer, so the server now holds a newer
        // session for this lid.
        AppDriver.server("POST", "/auth/lid/switch", token, "{\"targetLid\":" + game("getUserId") + "}");
        driver.home();
        // The session update sent on the next pause is refused, which Unity sees as
        // SDKSessionEror.
        assertTrue(driver.waitForUnity("SDKSessionEror", 20000));
        driver.open();
        assertTrue(driver.click("Log in again"));
        // Logging in again is the second SDKLoginComplete, and it brings a token different from
        // the old one.
        assertTrue(waitForCount("SDKLoginComplete", 2));
        assertNotEquals(token, game("getAccessToken"));
    }

    /** The game's setExtra is posted and answered; back at most once per 500 ms; logout and login; quit. */
    @Test
    public void extraBackLogoutQuit() throws Exception {
        activity = driver.startAndLogin();
        // Filled by the listener below; the wait loop reads it between settle calls.
        final List<Request<?>> events = new ArrayList<Request<?>>();
        // The listener sits on the SDK's shared Volley queue and keeps only requests to
        // /rest/event/, so other traffic is ignored.
        VolleyManager.getInstance(activity).getRequestQueue().addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        if (request.getUrl().endsWith("/rest/event/")) {
                            events.add(request);
                        }
                    }
                });
        // A per-run value such as {"level":1234} means the event body cannot match one from an
        // earlier run.
        String value = "{\"level\":" + System.nanoTime() % 100000 + "}";
        game("setExtra", "{\"event\":\"level\",\"value\":" + value + "}");
        long end = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        // Exactly one event was posted, and its response was delivered.
        assertEquals(1, events.size());
        assertTrue(events.get(0).hasHadResponseDelivered());
        JSONObject event = new JSONObject(new String(events.get(0).getBody(), StandardCharsets.UTF_8));
        assertEquals("level", event.getString("event_name"));
        assertEquals(game("getUserId"), event.getString("lid"));
        // The value arrives as the same JSON text the game passed, carried as a string field.
        assertEquals(value, event.getString("value"));

        activity.onBackPressed();
        activity.onBackPressed();
        // The second press came within 500 ms of the first, so Unity was told of only one.
        assertEquals(1, count("SDKOnBackPressed"));
        Thread.sleep(600);
        // After the 600 ms sleep, the next press counts again.
        activity.onBackPressed();
        assertEquals(2, count("SDKOnBackPressed"));
        // Back presses only notify the game; they never finish the activity.
        assertFalse(activity.isFinishing());

        LCMSDK.logout();
        assertTrue(driver.waitForUnity("SDKLogoutComplete", 20000));
        // After logout the game's access token is null, and the picker's Guest button comes back.
        assertNull(game("getAccessToken"));
        assertTrue(waitForView(driver, "Guest") && driver.click("Guest"));
        assertTrue(waitForCount("SDKLoginComplete", 2));

        // quitSDK opens a confirmation dialog, and its Quit button finishes the activity.
        game("quitSDK");
        assertTrue(driver.click("Quit"));
        assertTrue(activity.isFinishing());
    }

    private String game(String funcname) {
        return game(funcname, null);
    }

    /**
     * Inserts args as raw JSON, so game("setExtra", "{...}") sends
     * {"funcname":"setExtra","args":{...}}. The return value is taken before settle runs the
     * callbacks the call queued.
     */
    private String game(String funcname, String args) {
        String r = activity.OnGameMessage("{\"funcname\":\"" + funcname + "\"" + (args == null ? "" : ",\"args\":" + args) + "}");
        driver.settle();
        return r;
    }

    /**
     * Calls the function directly with no settle after each call, and returns silently on timeout,
     * so the caller's later parse or assert is what fails.
     */
    private void waitFor(String funcname) {
        long end = System.currentTimeMillis() + 20000;
        while (activity.OnGameMessage("{\"funcname\":\"" + funcname + "\"}") == null && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
    }

    /**
     * Static so SocialAccountTest can share it; driver.find is given both visible texts and view
     * id names here.
     */
    static boolean waitForView(AppDriver driver, String name) {
        long end = System.currentTimeMillis() + 20000;
        while (driver.find(name) == null && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        return driver.find(name) != null;
    }

    /**
     * Returns whether at least n matching messages arrived within 20 s.
     */
    private boolean waitForCount(String text, int n) {
        long end = System.currentTimeMillis() + 20000;
        while (count(text) < n && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        return count(text) >= n;
    }

    /**
     * Counts messages that contain text as a substring, under the list's own lock, so any writer
     * that also synchronizes on it cannot change the list during the loop.
     */
    static int count(String text) {
        int n = 0;
        synchronized (UnityPlayer.SENT_MESSAGES) {
            for (String m : UnityPlayer.SENT_MESSAGES) {
                n += m.contains(text) ? 1 : 0;
            }
        }
        return n;
    }


}
