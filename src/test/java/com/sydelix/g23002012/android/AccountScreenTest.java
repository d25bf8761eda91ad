package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindemail.BindEmailActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile.BindMobileActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.setpassword.ModifyPasswordActivity;
import com.sydelix.lcm.store.dena.auth.dena.settings.setpassword.SetPasswordActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * The account screen (GET /tw/user/info) and its settings screens, each change reaching the stand-in
 * and showing on the account screen, logout; then wrong input and error answers. Each test is a new app process
 * (see SessionTest) logged in to a new account.
 */
@RunWith(AppTestRunner.class)
public class AccountScreenTest {

    /**
     * JUnit makes a new instance per test, so each test starts with activity null and a fresh
     * driver.
     */
    private final AppDriver driver = new AppDriver(System.out);
    /**
     * Set by the first openAccountScreen. Later calls reuse the running activity.
     */
    private UnityPlayerActivity activity;

    @Test
    public void settingsChangeTheAccount() throws Exception {
        openAccountScreen();
        assertEquals(String.valueOf(account().getLong("userId")), text("account_info_uid"));
        // A new account starts at Low, level 1. Password, mobile and e-mail each raise it by one,
        // up to Very high, 4.
        assertLevel("Low", 1);
        driver.click("account_info_nickname");
        driver.type("account_info_nickname", "Hero");
        // Clicking the root view ends the nickname edit and sends it.
        driver.click("account_info_rootview");
        assertEquals("Nickname changed.", ShadowToast.getTextOfLatestToast());

        setPassword("abc123");
        assertLevel("Medium", 2);
        // Numbers and e-mails come from nanoTime so repeated runs against the same server never
        // reuse an address.
        String phone = newPhone();
        driver.click("Bind mobile");
        submit("id_settings_bind_mobile_", phone, false, "phone_number_et", phone);
        assertNotNull(driver.find(phone));
        assertLevel("High", 3);
        String email = "i7." + System.nanoTime() + "@example.com";
        driver.click("Bind e-mail");
        submit("id_settings_bind_email_", email, false, "email_et", email);
        assertNotNull(driver.find(email));
        assertLevel("Very high", 4);

        driver.click("Change password");
        // A password change sends no code, so codeTo is null.
        submit("id_settings_modify_pwd_", null, false, "old_et", "abc123", "new_et", "abc456", "confirm_et", "abc456");
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
        String phone2 = newPhone();
        driver.click(phone);
        // The code for a mobile change goes to the old number, and for an e-mail change to the old
        // address.
        submit("id_settings_modify_mobile_", phone, false, "new_et", phone2, "new_again_et", phone2);
        String email2 = "i7." + System.nanoTime() + "@example.com";
        driver.click(email);
        submit("id_settings_modify_email_", email, false, "new_et", email2, "new_again_et", email2);
        driver.click("Bind Facebook");
        driver.result(true, null);
        // The items become their "change" forms, in the default order, and Facebook reads Linked.
        assertEquals(Arrays.asList("Change password", phone2, email2, "Linked", "Log out"), grid());

        // The stand-in has it all, a new account screen shows it, and the new password logs in.
        JSONObject me = account();
        assertEquals(Arrays.asList("Hero", phone2, email2, 17), Arrays.asList(me.getString("nickName"),
                me.getString("phoneNo"), me.getString("email"), me.getInt("level")));
        driver.click("account_info_close");
        openAccountScreen();
        assertEquals("Hero", text("account_info_nickname"));
        assertEquals(Arrays.asList("Change password", phone2, email2, "Linked", "Log out"), grid());
        assertLevel("Very high", 4);
        // The password is sent as Base64 of its MD5 digest. The credential object travels as a
        // quoted JSON string inside the outer object.
        String pwd = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("abc456".getBytes("UTF-8")));
        AppDriver.server("POST", "/tw/account/login", null, "{\"credential\":" + JSONObject.quote(new JSONObject()
                .put("loginMethod", "pwd").put("credential", new JSONObject().put("account", email2).put("password", pwd)
                        .toString()).toString()) + "}");

        // Logout: confirm, the game hears of it, and the login picker comes back.
        driver.click("Log out");
        // The first click opens the confirmation, and this one, with the same label, confirms it.
        driver.click("Log out");
        assertTrue(driver.unityGot("SDKLogoutComplete"));
        assertTrue(SessionTest.waitForView(driver, "Guest"));
        assertTrue(driver.click("Guest"));
        // The first SDKLoginComplete came at launch. This waits up to 20 seconds for the guest
        // login's.
        long end = System.currentTimeMillis() + 20000;
        while (SessionTest.count("SDKLoginComplete") < 2 && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        assertEquals(2, SessionTest.count("SDKLoginComplete"));
    }

    /**
     * The grid from the server's itemList; mobile before a password; a nickname with a banned word (406); a wrong
     * old password (403); wrong SMS and e-mail codes. Each error leaves the screen open and the account unchanged.
     */
    @Test
    public void wrongInputAndErrorAnswers() throws Exception {
        // Priorities order the grid: phone 1, email 2, password 3, logout 4. The finally block
        // restores the empty list even if opening fails.
        AppDriver.server("POST", "/standin/data", null, "{\"accountItems\":[{\"id\":\"logout\",\"priority\":4},"
                + "{\"id\":\"password\",\"priority\":3},{\"id\":\"phone\",\"priority\":1},{\"id\":\"email\",\"priority\":2}]}");
        try {
            openAccountScreen();
        } finally {
            AppDriver.server("POST", "/standin/data", null, "{\"accountItems\":[]}");
        }
        // Without a password the item reads "Set password". It becomes "Change password" once one
        // exists.
        assertEquals(Arrays.asList("Bind mobile", "Bind e-mail", "Set password", "Log out"), grid());
        driver.click("Bind mobile");
        assertEquals("Please set a password first.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.front() instanceof SetPasswordActivity);
        driver.back();

        // With no nickname the field is empty (its prompt a hint), and an empty one is not sent.
        driver.click("account_info_nickname");
        // Nothing typed, so nothing is sent and no toast is expected.
        driver.click("account_info_rootview");
        // The server's first filter word makes the nickname certain to be rejected.
        String banned = new JSONObject(AppDriver.server("GET", "/standin/data", null, null)).getJSONArray("filterWords").getString(0);
        driver.click("account_info_nickname");
        driver.type("account_info_nickname", "Hero " + banned);
        driver.click("account_info_rootview");
        assertEquals("The nickname contains words that are not allowed.", ShadowToast.getTextOfLatestToast());
        // After a rejection the field stays editable.
        assertTrue(driver.find("account_info_nickname").isFocusable());
        assertEquals("", account().getString("nickName"));

        setPassword("abc123");
        driver.click("Change password");
        submit("id_settings_modify_pwd_", null, false, "old_et", "wrong99", "new_et", "abc456", "confirm_et", "abc456");
        assertEquals("The old password is wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.front() instanceof ModifyPasswordActivity);
        driver.back();

        String phone = newPhone();
        driver.click("Bind mobile");
        submit("id_settings_bind_mobile_", phone, true, "phone_number_et", phone);
        assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.front() instanceof BindMobileActivity);
        driver.back();
        String email = "i7." + System.nanoTime() + "@example.com";
        driver.click("Bind e-mail");
        submit("id_settings_bind_email_", email, true, "email_et", email);
        assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.front() instanceof BindEmailActivity);
        driver.back();
        JSONObject me = account();
        assertEquals(Arrays.asList("", "", 1), Arrays.asList(me.getString("phoneNo"), me.getString("email"), me.getInt("level")));
        assertEquals(Arrays.asList("Bind mobile", "Bind e-mail", "Change password", "Log out"), grid());
    }

    /**
     * The first time: a new account made on another device, whose SSO token this device kept, logs in at the
     * start. Then the game opens the account screen.
     */
    private void openAccountScreen() throws Exception {
        if (activity == null) {
            // A oneClick login with a unique credential makes a new account. Its SSO token is
            // stored before start, so the app logs in at launch.
            JSONObject made = new JSONObject(AppDriver.server("POST", "/tw/account/login", null, "{\"credential\":"
                    + JSONObject.quote("{\"loginMethod\":\"oneClick\",\"credential\":\"i7-" + System.nanoTime() + "\"}") + "}"));
            // commit writes before start reads the token.
            driver.app.getSharedPreferences("DeNA_STORE_TW", 0).edit().putString("ssoToken", made.getString("ssoToken")).commit();
            activity = driver.start();
            assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
        }
        // Each showAccount message opens the account screen again.
        activity.OnGameMessage("{\"funcname\":\"showAccount\"}");
        driver.settle();
        assertTrue(SessionTest.waitForView(driver, "account_fun_gridview"));
    }

    private void setPassword(String pwd) throws Exception {
        driver.click("Set password");
        submit("id_settings_set_pwd_", null, false, "input_et", pwd, "confirm_et", pwd);
        assertEquals("Password set.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A settings screen (its ids' prefix): the fields typed in (id, text pairs), then, if codeTo is not null, the
     * code sent there entered (or a wrong one), then confirmed.
     */
    private void submit(String screen, String codeTo, boolean wrongCode, String... fields) throws Exception {
        // fields holds id and text pairs; an odd count throws ArrayIndexOutOfBoundsException.
        // "old_et", "abc123" sets screen + "old_et".
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) driver.find(screen + fields[i])).setText(fields[i + 1]);
        }
        if (codeTo != null) {
            // The screen then counts down the time to a resend: the looper is run only a moment.
            driver.find(screen + "send_ll").performClick();
            driver.settle(3000);
            ((EditText) driver.find(screen + "verify_code_et")).setText(wrongCode ? wrong(code(codeTo)) : code(codeTo));
        }
        driver.click(screen + "confirm_btn");
    }

    /** The safety level's text and the level of its level-list image. */
    private void assertLevel(String text, int level) {
        assertEquals("Security level: " + text, text("account_info_safety_level_txt"));
        // The level-list image goes from level 1 to 4, matching the text.
        assertEquals(level, ((ImageView) driver.find("account_info_safety_level_image")).getDrawable().getLevel());
    }

    private List<String> grid() {
        ViewGroup grid = (ViewGroup) driver.find("account_fun_gridview");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid cell holds a TextView with the resource name btnName, looked up by name.
            names.add(((TextView) grid.getChildAt(i).findViewById(driver.app.getResources().getIdentifier(
                    "btnName", "id", driver.app.getPackageName()))).getText().toString());
        }
        return names;
    }

    private String text(String id) {
        return ((TextView) driver.find(id)).getText().toString();
    }

    /** The store account as the stand-in has it. */
    private static JSONObject account() throws Exception {
        return new JSONObject(AppDriver.server("GET", "/tw/user/info", DenaAuth.mAccessToken, null));
    }

    private static String newPhone() {
        // Always 10 digits: nanoTime % 100000000 = 1234567 gives "0901234567".
        return String.format("09%08d", System.nanoTime() % 100000000L);
    }

    /** The last code the stand-in "sent" to an address (GET /standin/codes). */
    static String code(String address) throws Exception {
        JSONArray codes = new JSONObject(AppDriver.server("GET", "/standin/codes", null, null)).getJSONArray("codes");
        String code = null;
        for (int i = 0; i < codes.length(); i++) {
            // The last matching entry wins, so a resent code replaces earlier ones.
            code = address.equals(codes.getJSONObject(i).getString("address")) ? codes.getJSONObject(i).getString("code") : code;
        }
        assertNotNull("no code for " + address, code);
        return code;
    }

    private static String wrong(String code) {
        // Never equals the real code and keeps six digits: "123456" becomes "123457", and "999999"
        // becomes "000000".
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }
}
