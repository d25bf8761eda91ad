/*
 * Drives the game activity with the JSON messages Unity sends to OnGameMessage, then checks what
 * comes back: the return value, messages sent to Unity, intents the app sends out
 * (AppDriver.outside), permission requests and toasts. Each test starts from a fresh AppDriver.
 * The Play Games test logs in first; the other test only waits for init.
 */
package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.privaza.gc.GoogleHelper;
import com.privaza.gc.UnityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Play Games sign-in and achievements; the store page, camera permission, test dialog and openURL. */
@RunWith(AppTestRunner.class)
public class GameExtrasTest {

    @Test
    public void playGamesSignInUnlockAndAchievements() throws Exception {
        // A new process: no Play Games account yet (these statics outlive one test's app).
        ReflectionHelpers.setStaticField(GoogleHelper.class, "m_Account", null);
        // Signing out as well means loginPGS has to go through the sign-in screen, whose answer
        // driver.result supplies.
        GoogleSignIn.getClient(null, null).signOut();
        AppDriver driver = new AppDriver(System.out);
        UnityPlayerActivity activity = driver.startAndLogin();
        // nanoTime keeps the name unique, so UNLOCKED, a static set, cannot already hold it from
        // another test.
        String achievement = "ach-" + System.nanoTime();
        String unlock = "{\"funcname\":\"unlockAchievement\",\"args\":{\"achievementName\":\"" + achievement + "\"}}";
        activity.OnGameMessage(unlock);
        // An unlock sent before Play Games login is not recorded.
        assertFalse(AchievementsClient.UNLOCKED.contains(achievement));
        activity.OnGameMessage("{\"funcname\":\"loginPGS\"}");
        driver.settle();
        // The first sign-in is refused, so Unity gets no success message and isPGSLoggedIn answers
        // "false"; the second attempt below is accepted.
        driver.result(false, null);
        assertEquals("false", activity.OnGameMessage("{\"funcname\":\"isPGSLoggedIn\"}"));
        assertFalse(driver.unityGot("SDKPGSLoginSuccess"));
        activity.OnGameMessage("{\"funcname\":\"loginPGS\"}");
        driver.settle();
        driver.result(true, null);
        assertTrue(driver.unityGot("SDKPGSLoginSuccess"));
        assertEquals("true", activity.OnGameMessage("{\"funcname\":\"isPGSLoggedIn\"}"));
        activity.OnGameMessage(unlock);
        assertTrue(AchievementsClient.UNLOCKED.contains(achievement));
        activity.OnGameMessage("{\"funcname\":\"showAchievement\"}");
        driver.settle();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, last(driver).getAction());
    }

    @Test
    public void storePageCameraDialogAndOpenUrl() throws Exception {
        AppDriver driver = new AppDriver(System.out);
        UnityPlayerActivity activity = driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        activity.OnGameMessage("{\"funcname\":\"launchAppDetail\",\"args\":{\"appPkg\":\"com.example.game\",\"marketPkg\":\"com.android.vending\"}}");
        driver.settle();
        assertEquals("market://details?id=com.example.game", last(driver).getDataString());
        assertEquals("com.android.vending", last(driver).getPackage());
        activity.OnGameMessage("{\"funcname\":\"useCamera\"}");
        driver.settle();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Called directly on UnityInterface, not through a game message.
        UnityInterface.showDialog();
        driver.settle();
        assertTrue(driver.click("确定"));
        assertEquals("show dialog", ShadowToast.getTextOfLatestToast());
        // openURL with no args answers an empty string.
        assertEquals("", activity.OnGameMessage("{\"funcname\":\"openURL\"}"));
    }

    private static Intent last(AppDriver driver) {
        // The intent most recently sent outside the app.
        return driver.outside.get(driver.outside.size() - 1);
    }
}
