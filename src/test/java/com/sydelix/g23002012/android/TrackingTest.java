package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.tracking.core.modules.monitor.MonitorJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking (the AOP events, the performance job, crash reports) and the ad providers named by
 * /auth/init. Each test is a new app process (see SessionTest).
 */
@RunWith(AppTestRunner.class)
public class TrackingTest {

    private final AppDriver driver = new AppDriver(System.out);
    private UnityPlayerActivity activity;

    /**
     * The login picker and the wallet's join points post their events; the scheduled job, run by the host, posts
     * the performance report; an uncaught exception posts a crash report and goes on to the previous handler.
     */
    @Test
    public void eventsPerformanceAndCrashReports() throws Throwable {
        // Kept so the finally block can restore it and later tests run with the usual handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Installed before start, so the app's crash handler set up during startup finds this one
        // as the handler to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        try {
            // Reports older than this are ignored by report(), so events from earlier runs against
            // the same server cannot satisfy the checks.
            long since = System.currentTimeMillis();
            activity = driver.startAndLogin();
            JSONObject shown = report("analytics-api.example", "loginShow", since);
            assertEquals("login", shown.getJSONObject("action").getString("type"));
            assertTrue(shown.has("crash"));

            Wallet.isShowBalance(activity, new Wallet.OnShowBalanceCallback() {
                @Override
                public void onComplete(Wallet wallet, boolean showBalance, LCMError error) {
                }
            });
            JSONObject start = report("analytics-api.example", "payStart", since);
            // The payStart event must carry the same user id that the game message getUserId
            // returns.
            assertEquals(activity.OnGameMessage("{\"funcname\":\"getUserId\"}"), start.getJSONObject("baseInfo").getString("lid"));
            activity.OnGameMessage("{\"funcname\":\"updateBalance\"}");
            assertEquals("pay", report("analytics-api.example", "payInit", since).getJSONObject("action").getString("type"));

            // Robolectric's JobScheduler only records the job, so the test builds the service and
            // starts it by hand with parameters taken from the pending JobInfo.
            JobInfo job = ((JobScheduler) driver.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(315);
            assertEquals(MonitorJobService.class.getName(), job.getService().getClassName());
            // 1800 * 1000 ms is a minimum delay of 30 minutes.
            assertEquals(1800 * 1000L, job.getMinLatencyMillis());
            MonitorJobService service = Robolectric.buildService(MonitorJobService.class).create().get();
            // true means the job goes on working after onStartJob returns; it must call
            // jobFinished later, which is checked once the report has been sent.
            assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null)));
            driver.settle();
            JSONObject performance = report("tracking.example", "performance", since);
            assertFalse(performance.getJSONObject("common").getString("memory").isEmpty());
            assertTrue(shadowOf(service).getIsJobFinished());

            // The nanoTime suffix makes the message unique, so the crash report matched below is
            // this crash and not an older one.
            final IllegalStateException crash = new IllegalStateException("crash " + System.nanoTime());
            Thread crashing = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw crash;
                }
            });
            // The thread has no handler of its own, so the exception reaches the default handler
            // chain; join waits for that handling to end.
            crashing.start();
            crashing.join();
            // Exactly one exception reached the test's handler, and it is the same object.
            assertEquals(1, handedOn.size());
            assertEquals(crash, handedOn.get(0));
            JSONObject crashed = report("tracking.example", "crashRecord", since);
            assertTrue(crashed.getJSONObject("crash").getString("crashLog").contains(crash.getMessage()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * The ad providers listed by /auth/init are initialised, get the login, the level set by setExtra (Adbrix
     * marks level 5) and the pause and resume of the game.
     */
    @Test
    public void adProvidersGetTheirEvents() throws Exception {
        AppDriver.server("POST", "/standin/data", null, "{\"advs\":["
                + "{\"advType\":\"adjust\",\"advParams\":{\"appToken\":\"adj-token\",\"purchaseToken\":\"adj-buy\"}},"
                + "{\"advType\":\"appsflyer\",\"advParams\":{\"devKey\":\"af-key\"}},"
                + "{\"advType\":\"facebook\",\"advParams\":{\"appid\":\"fb-ads\"}},"
                + "{\"advType\":\"tapjoy\",\"advParams\":{\"appkey\":\"tj-app\",\"appsecret\":\"tj-secret\"}},"
                + "{\"advType\":\"TalkingData\",\"advParams\":{\"appId\":\"td-app\",\"channelId\":\"td-channel\"}},"
                + "{\"advType\":\"adbrix\",\"advParams\":{}}]}");
        try {
            activity = driver.startAndLogin();
        } finally {
            // Reset in finally so a failed start still leaves other tests with no providers.
            AppDriver.server("POST", "/standin/data", null, "{\"advs\":[]}");
        }
        assertTrue(logged("Adjust", "onCreate: appToken=adj-token, environment=production"));
        assertTrue(logged("AppsFlyer", "startTracking: devKey=af-key"));
        // The expected id is not the appid given in advParams, so the logger is activated with
        // another value.
        assertTrue(logged("AppEventsLogger", "activateApp: applicationId=fb-app-id-placeholder"));
        assertTrue(logged("Tapjoy", "requestTapjoyConnect: appId=tj-app"));
        assertTrue(logged("TalkingData", "init: appId=td-app, channelId=td-channel"));
        assertTrue(logged("IgawCommon", "startApplication"));

        // The login events must carry the same id that getUserId returns.
        String lid = activity.OnGameMessage("{\"funcname\":\"getUserId\"}");
        assertTrue(logged("AppsFlyer", "trackEvent: af_login {af_customer_user_id=" + lid + "}"));
        assertTrue(logged("TalkingData", "onLogin: " + lid));

        // A level event hands its value JSON to Adbrix as cohort 1.
        activity.OnGameMessage("{\"funcname\":\"setExtra\",\"args\":{\"event\":\"level\",\"value\":{\"roleLevel\":5}}}");
        driver.settle();
        assertTrue(logged("IgawAdbrix", "setCustomCohort: COHORT_1={\"roleLevel\":5}"));

        // Going home must pause three of the providers, and reopening must resume two of them;
        // startSession is given the activity itself.
        driver.home();
        assertTrue(logged("Adjust", "onPause"));
        assertTrue(logged("AppEventsLogger", "deactivateApp"));
        assertTrue(logged("IgawCommon", "endSession"));
        driver.open();
        assertTrue(logged("Adjust", "onResume"));
        assertTrue(logged("IgawCommon", "startSession: " + activity));
    }

    /**
     * A prefix match allows trailing text, e.g. the Adjust onCreate line also ends with ",
     * logLevel=...", which the expected message leaves out.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the stand-in server to have received a report named name on host since the time given. */
    private JSONObject report(String host, String name, long since) throws Exception {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            JSONArray reports = new JSONObject(AppDriver.server("GET", "/standin/reports", null, null)).getJSONArray("reports");
            // Scans newest first, so the latest matching report is returned.
            for (int i = reports.length() - 1; i >= 0; i--) {
                JSONObject report = reports.getJSONObject(i);
                JSONObject body = report.optJSONObject("body");
                // Reports without a body are skipped; baseInfo.time is a string of milliseconds
                // compared with since.
                if (host.equals(report.getString("host")) && body != null
                        && name.equals(body.getJSONObject("action").getString("name"))
                        && Long.parseLong(body.getJSONObject("baseInfo").getString("time")) >= since) {
                    return body;
                }
            }
            // Fails the test once the deadline has passed; otherwise waits 500 ms and fetches the
            // list again.
            assertTrue("no " + name + " report", System.currentTimeMillis() < end);
            driver.settle(500);
        }
    }
}
