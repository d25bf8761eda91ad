package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/** The force update from /auth/init: dialog, skip, download with progress, MD5 check, install. */
@RunWith(AppTestRunner.class)
public class UpdateTest {

    private final AppDriver driver = new AppDriver(System.out);

    @After
    public void noUpdate() throws Exception {
        AppDriver.server("POST", "/standin/data", null, "{\"forceUpdate\":null}");
    }

    @Test
    public void fullApkIsDownloadedCheckedAndInstalled() throws Exception {
        byte[] apk = bytes(300 * 1024 + 500, 1);
        forceUpdate(false, 1, "\"apkFile\":\"" + file(apk) + "\"");
        // Reports from earlier tests are still on the server; only those after this count belong
        // to this test.
        int tracked = trackStatuses().size();
        start();
        assertEquals("Version 2.0 is out.", ((TextView) driver.find("update_dialog_msg")).getText().toString());
        // canSkip is false here, so the dialog offers no skip button.
        assertEquals(View.GONE, driver.find("update_button_negative").getVisibility());

        driver.click("Update");
        Intent install = waitForInstall();
        // The download showed its progress notification (on its channel) and the dialog's bar.
        assertNotNull(driver.notifications().getNotificationChannel("lcm_update_download"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(md5(apk), md5(Files.readAllBytes(installed(install).toPath())));
        ProgressBar bar = (ProgressBar) driver.find("update_dialog_pb");
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("100%", ((TextView) driver.find("update_dialog_percent")).getText().toString());
        assertEquals(View.VISIBLE, driver.find("update_install_parent").getVisibility());
        assertEquals(Arrays.asList(0, 1), trackStatuses().subList(tracked, tracked + 2));
    }

    @Test
    public void patchIsAppliedToTheInstalledApkAndChecked() throws Exception {
        // The running app's own APK is the base, so a patch made from it applies to what is
        // installed.
        byte[] old = Files.readAllBytes(new File(driver.app.getApplicationInfo().sourceDir).toPath());
        byte[] apk = newVersion(old);
        forceUpdate(false, 1, "\"apkFile\":\"" + file(apk) + "\",\"patchFile\":\"" + file(patch(old, apk)) + "\"");
        int tracked = trackStatuses().size();
        start();
        driver.click("Update");
        Intent install = waitForInstall();
        assertTrue(installed(install).getName().endsWith("_2.0_patched.apk"));
        assertEquals(md5(apk), md5(Files.readAllBytes(installed(install).toPath())));
        assertEquals(Arrays.asList(0, 1), trackStatuses().subList(tracked, tracked + 2));
    }

    /** A patch made for another build gives an APK whose MD5 is not fileMd5: the full APK is downloaded instead. */
    @Test
    public void aPatchForAnotherBuildFallsBackToTheFullApk() throws Exception {
        byte[] old = Files.readAllBytes(new File(driver.app.getApplicationInfo().sourceDir).toPath());
        byte[] otherBuild = old.clone();
        // Overwriting 5000 bytes from offset 1000 makes a build unlike the installed one; the
        // patch applied to the installed APK then yields the wrong MD5.
        System.arraycopy(bytes(5000, 3), 0, otherBuild, 1000, 5000);
        byte[] apk = newVersion(otherBuild);
        forceUpdate(false, 1, "\"apkFile\":\"" + file(apk) + "\",\"patchFile\":\"" + file(patch(otherBuild, apk)) + "\"");
        int tracked = trackStatuses().size();
        start();
        driver.click("Update");
        Intent install = waitForInstall();
        assertTrue(installed(install).getName().endsWith("_2.0.apk"));
        assertEquals(md5(apk), md5(Files.readAllBytes(installed(install).toPath())));
        // Four reports are expected: the patch's start, its failure, the full download's start and
        // its success.
        List<Integer> statuses = trackStatuses().subList(tracked, tracked + 4);
        // The patch's failure (2) and the full download's start (0) may fall in the same millisecond.
        Collections.sort(statuses.subList(1, 3));
        assertEquals(Arrays.asList(0, 0, 2, 1), statuses);
    }

    /** A download resumed onto a damaged partial file does not match fileMd5: it is reported and not installed. */
    @Test
    public void aDownloadWithAWrongMd5IsNotInstalled() throws Exception {
        byte[] apk = bytes(300 * 1024, 4);
        forceUpdate(false, 1, "\"apkFile\":\"" + file(apk) + "\"");
        // The download's target file, prefilled with 1000 wrong bytes so the download resumes
        // after them.
        File partial = new File(Utils.getAppRootDir(driver.app) + "/download/"
                + MD5.encode2Hex(driver.app.getPackageName()) + "_2.0.apk");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), bytes(1000, 5));
        int tracked = trackStatuses().size();
        start();
        driver.click("Update");
        assertEquals(Arrays.asList(0, 2), trackStatuses().subList(tracked, tracked + 2));
        // 1000 kept bytes plus 306200 fetched give 307200 = 300 * 1024, proving it resumed rather
        // than restarted; the wrong head makes the MD5 fail.
        assertEquals(300 * 1024, partial.length());
        assertNull(install());
    }

    @Test
    public void skipGoesOnToLogin() throws Exception {
        forceUpdate(true, 1, "\"apkFile\":\"" + file(bytes(2048, 6)) + "\"");
        int tracked = trackStatuses().size();
        start();
        assertTrue(driver.click("Skip"));
        assertTrue(driver.click("Guest"));
        assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
        // Skipping sends no report at all.
        assertEquals(tracked, trackStatuses().size());
    }

    /** urlType 2: the link opens in the browser; with canSkip the dialog closes and login goes on meanwhile. */
    @Test
    public void aWebLinkOpensTheBrowserAndLoginGoesOn() throws Exception {
        forceUpdate(true, 2, "\"downloadUrl\":\"https://example.com/game\"");
        int tracked = trackStatuses().size();
        start();
        driver.click("Update");
        // driver.outside collects intents sent outside the app; the latest is the browser's.
        assertEquals("https://example.com/game", driver.outside.get(driver.outside.size() - 1).getDataString());
        assertEquals(Arrays.asList(0, 4), trackStatuses().subList(tracked, tracked + 2));
        assertTrue(driver.click("Guest"));
        assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
    }

    /** urlType 0: the Play Store opens at the game's page. */
    @Test
    public void aMarketUpdateOpensTheStore() throws Exception {
        forceUpdate(false, 0, "\"downloadUrl\":\"https://example.com/game\"");
        int tracked = trackStatuses().size();
        start();
        driver.click("Update");
        assertEquals("market://details?id=" + driver.app.getPackageName(),
                driver.outside.get(driver.outside.size() - 1).getDataString());
        assertEquals(Arrays.asList(0, 3), trackStatuses().subList(tracked, tracked + 2));
    }

    /** The file behind the install intent's content URI (the FileProvider shares the cache dir as "cache"). */
    private File installed(Intent install) {
        // Maps the content URI back to a file, e.g. path "/cache/a_2.0.apk" gives the cache dir's
        // "a_2.0.apk"; this depends on the provider naming the cache dir "cache".
        return new File(driver.app.getCacheDir(), install.getData().getPath().substring("/cache/".length()));
    }

    private Intent waitForInstall() {
        long end = System.currentTimeMillis() + 30000;
        // Lets the app run in 500 ms steps for up to 30 s; the assert fails the test if no install
        // intent came.
        while (install() == null && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        assertNotNull(install());
        return install();
    }

    /** The old APK with some bytes changed and more added. */
    private static byte[] newVersion(byte[] old) {
        // The copy is 10000 bytes longer; the new tail is filled by the third copy. old must be at
        // least about 20000 bytes or the middle copy overruns and arraycopy throws.
        byte[] apk = Arrays.copyOf(old, old.length + 10000);
        // Example: a 1,000,000-byte APK has bytes 500,000 to 519,999 replaced.
        System.arraycopy(bytes(20000, 2), 0, apk, old.length / 2, 20000);
        System.arraycopy(bytes(10000, 7), 0, apk, old.length, 10000);
        return apk;
    }

    private static byte[] patch(byte[] from, byte[] to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a bsdiff patch that turns from into to.
        Diff.diff(from, to, out);
        return out.toByteArray();
    }

    private Intent install() {
        for (Intent intent : driver.outside) {
            // The installer intent is the only ACTION_VIEW one with a MIME type; the browser and
            // store intents carry only data, so they are skipped.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getType() != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The status of each force-update report the stand-in server got, in the order of their times (Volley sends
     * them on several threads), waiting a moment for ones on the way.
     */
    private List<Integer> trackStatuses() throws Exception {
        // Reports go out asynchronously; settling gives ones in flight time to arrive, and is
        // skipped before the app has started.
        if (!driver.stack.isEmpty()) {
            driver.settle(1500);
        }
        JSONArray tracks = new JSONObject(AppDriver.server("GET", "/standin/track", null, null)).getJSONArray("tracks");
        List<JSONObject> reports = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            if (tracks.getJSONObject(i).getString("type").equals("forceupdate")) {
                reports.add(tracks.getJSONObject(i).getJSONObject("body"));
            }
        }
        // optLong gives 0 for a report without a time, so such reports sort first; List.sort is
        // stable for equal times.
        reports.sort(Comparator.comparingLong(report -> report.optLong("time")));
        List<Integer> statuses = new ArrayList<>();
        for (JSONObject report : reports) {
            statuses.add(report.getInt("status"));
        }
        return statuses;
    }

    /** Starts the app: init shows the update dialog before it reports its success to the game. */
    private void start() throws Exception {
        // The dialog is shown before SDKInitSuccess reaches Unity, so after this wait it can be
        // clicked.
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
    }

    private static void forceUpdate(boolean canSkip, int urlType, String files) throws Exception {
        // files is a raw JSON fragment placed last, e.g. forceUpdate(false, 1,
        // "\"apkFile\":\"X\"") ends with ..."description":"Version 2.0 is out.","apkFile":"X"}}.
        AppDriver.server("POST", "/standin/data", null, "{\"forceUpdate\":{\"targetAppVersion\":\"2.0\",\"canSkip\":"
                + canSkip + ",\"urlType\":" + urlType + ",\"description\":\"Version 2.0 is out.\"," + files + "}}");
    }

    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        // A fixed seed gives the same bytes on every run; distinct seeds give distinct contents.
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String file(byte[] bytes) throws Exception {
        // The server reads the file by its absolute path; deleteOnExit removes it when the JVM
        // ends.
        File f = File.createTempFile("update", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return f.getAbsolutePath();
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads back the leading zeros BigInteger
        // drops, so it is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
