package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.socialprovider.cellphone.cellphone.SmsContent;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;


/** The store login picker and its screens, each ending in SDKLoginComplete, and their wrong input. */
@RunWith(AppTestRunner.class)
public class StoreLoginTest {

    /**
     * Prefixes of view id names, completed by a suffix such as MOBILE + "login_tv" or FORGOT +
     * "submit_tv".
     */
    private static final String MOBILE = "dena_store_tw_auth_mobile_id_";
    private static final String FORGOT = "dena_store_tw_auth_forgot_password_id_";
    /**
     * JUnit makes a new instance for each test, so each test drives its own app.
     */
    private final AppDriver driver = new AppDriver(System.out);

    /** The picker is built from /tw/init sorted by priority (unknown names left out); quick login saves an SSO token. */
    @Test
    public void pickerAndQuickLogin() throws Exception {
        // The current list is kept as raw JSON text so the finally block can restore it unchanged.
        String methods = new JSONObject(server("GET", "/standin/data", null)).getJSONArray("loginMethods").toString();
        // Sorting by priority gives oneClick (1), then pwd (2), then google (3); wechat, with the
        // same priority as pwd, gets no button. The assert below expects the labels Guest,
        // Account, Google in that order.
        server("POST", "/standin/data", "{\"loginMethods\":[{\"loginName\":\"google\",\"priority\":3},"
                + "{\"loginName\":\"oneClick\",\"priority\":1},{\"loginName\":\"wechat\",\"priority\":2},"
                + "{\"loginName\":\"pwd\",\"priority\":2}]}");
        List<String> buttons = new ArrayList<>();
        try {
            driver.start();
            assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
            driver.settle();
            // Each child of this layout is one method's button.
            ViewGroup slots = (ViewGroup) driver.find("dena_store_tw_login_layout");
            for (int i = 0; i < slots.getChildCount(); i++) {
                // Each label's view is found by id name through getIdentifier on the app's
                // resources.
                buttons.add(((TextView) slots.getChildAt(i).findViewById(driver.app.getResources().getIdentifier(
                        "dena_store_tw_auth_login_button_text", "id", driver.app.getPackageName()))).getText().toString());
            }
        } finally {
            // The original methods are restored before the assertions, so a failure here does not
            // leave the reduced list for later tests.
            server("POST", "/standin/data", "{\"loginMethods\":" + methods + "}");
        }
        assertEquals(Arrays.asList("Guest", "Account", "Google"), buttons);
        assertTrue(driver.click("Guest") && driver.waitForUnity("SDKLoginComplete", 30000));
        assertFalse(pickerShowing());
        // Quick login must have stored a non-empty ssoToken; a missing key reads as the empty
        // default and fails the test.
        assertFalse(storePrefs().getString("ssoToken", "").isEmpty());
    }

    /** The next start: the SSO token the last login saved logs the same account in without the picker. */
    @Test
    public void savedSsoTokenSkipsThePicker() throws Exception {
        // Logs in through the server API with a fresh device credential, so the SSO token belongs
        // to a new account; the inner credential JSON is quoted as a string inside the outer body.
        JSONObject last = new JSONObject(server("POST", "/tw/account/login", "{\"credential\":" + JSONObject.quote(
                "{\"loginMethod\":\"oneClick\",\"credential\":\"device-" + System.nanoTime() + "\"}") + "}"));
        // commit writes synchronously, so the token is saved before the app starts and looks for
        // it.
        storePrefs().edit().putString("ssoToken", last.getString("ssoToken")).commit();
        driver.start();
        assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
        // Zero means the picker was never shown, not merely that it is closed now.
        assertEquals(0, pickersShown());
        // The account the app logged in is the one the server login returned, compared by openId
        // against the auth class's static field.
        assertEquals(last.getJSONObject("userInfo").getString("openId"), DenaAuth.openId);
    }

    /** Mobile login: empty and invalid numbers, a short and a wrong code, then the code of the SMS filled in. */
    @Test
    public void mobileLoginWithTheCodeFromTheSms() throws Exception {
        // Registers SmsInbox for the sms authority, so the insert below reaches it.
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        driver.click("Mobile");
        // The area code defaults to 886.
        assertEquals("886", ((TextView) driver.find("dena_store_tw_auth_mobile_area_spinner_ctv")).getText().toString());
        driver.click(MOBILE + "verification_obtain_tv");
        // Asking for a code with an empty number fails locally with a toast.
        assertEquals("The mobile number is empty.", ShadowToast.getTextOfLatestToast());
        driver.type(MOBILE + "mobile_et", "12345");
        driver.click(MOBILE + "verification_obtain_tv");
        // A five-digit number is rejected the same way.
        assertEquals("Please enter a valid mobile number.", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        driver.type(MOBILE + "mobile_et", phone);
        // With a valid number but no code typed yet, the login button stays disabled.
        assertFalse(driver.find(MOBILE + "login_tv").isEnabled());
        driver.type(MOBILE + "verification_et", "12345");
        driver.click(MOBILE + "login_tv");
        // A five-digit code is refused before any request is made.
        assertEquals("Please enter a valid verification code.", ShadowToast.getTextOfLatestToast());
        driver.type(MOBILE + "verification_et", "000000");
        driver.click(MOBILE + "login_tv");
        // A six-digit code that was never sent gives the login-failed toast, and no login
        // completes.
        assertEquals("Login failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(driver.unityGot("SDKLoginComplete"));

        driver.click(MOBILE + "verification_obtain_tv");
        assertEquals("The code has been sent.", ShadowToast.getTextOfLatestToast());
        TextView getCode = (TextView) driver.find(MOBILE + "verification_obtain_tv");
        assertFalse(getCode.isEnabled());
        // Asking for a code disables the button and starts a countdown; the pattern accepts
        // "Resend (0)" up to "Resend (59)".
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("Resend \\([1-5]?\\d\\)"));

        // The SMS arrives: the phone's SMS store notifies its observers, the code goes into the field.
        String code = sentCode(phone, 1);
        // The body carries the marker read by reflection from SmsContent's constant, so it matches
        // whatever value the observer looks for.
        ContentValues sms = new ContentValues();
        sms.put("address", "10690000000000");
        sms.put("body", "[" + ReflectionHelpers.getStaticField(SmsContent.class, "MARKER_MOBAGE_TW")
                + "] Your verification code is " + code + ", valid for 10 minutes.");
        driver.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // The longer settle gives the observer time to read the inbox and fill in the field.
        driver.settle(2000);
        assertEquals(code, ((TextView) driver.find(MOBILE + "verification_et")).getText().toString());
        driver.click(MOBILE + "login_tv");
        assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
        assertFalse(pickerShowing());
    }

    /**
     * Account login: a wrong password; forgot password (by e-mail) with mismatched passwords, a wrong code, then the
     * code sent; login with the phone number and the new password, which the history offers after logout.
     */
    @Test
    public void forgotPasswordThenAccountLoginWithHistory() throws Exception {
        // An account with a phone number (mobile login) and an e-mail address bound.
        String phone = newPhone();
        // Deriving the e-mail from the random phone gives each run an e-mail not bound before.
        String email = "p" + phone + "@example.com";
        // Asks the server to send a code to this phone with type 3; sentCode(phone, 1) reads it
        // back below.
        server("POST", "/tw/account/verifycode", "{\"phone\":\"" + phone + "\",\"areaId\":886,\"type\":3}");
        // The mobile credential is the Base64 MD5 of "phone,code", for example
        // "0912345678,654321". The returned accessToken is the bearer for binding the e-mail.
        String bearer = new JSONObject(server("POST", "/tw/account/login", "{\"credential\":" + JSONObject.quote(
                "{\"loginMethod\":\"mobile\",\"credential\":\"" + MD5.encode2Base64(phone + "," + sentCode(phone, 1)) + "\"}")
                + "}")).getString("accessToken");
        server("POST", "/tw/account/verifyemail", "{\"email\":\"" + email + "\"}", bearer);
        // The binding uses the first code sent to the e-mail, so the reset below must use the
        // second.
        server("POST", "/tw/user/bind/email", "{\"account\":\"" + email + "\",\"verifyCode\":\"" + sentCode(email, 1) + "\"}", bearer);

        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        driver.click("Account");
        // The login button stays disabled while the fields are empty.
        assertFalse(driver.find("account_login_dialog_login_button").isEnabled());
        driver.type("account_login_dialog_account_edit_text", phone);
        driver.type("account_login_dialog_password_edit_text", "abc12345");
        driver.click("account_login_dialog_login_button");
        // abc12345 becomes the password only through the reset below, so here it is refused.
        assertEquals("Wrong account or password.", ShadowToast.getTextOfLatestToast());

        driver.click("account_login_dialog_forget_password_text_view");
        driver.type(FORGOT + "account_et1", email);
        driver.type(FORGOT + "new_password_et", "abc12345");
        driver.type(FORGOT + "new_password_again_et", "abc12346");
        driver.type(FORGOT + "verification_et1", "000000");
        driver.click(FORGOT + "submit_tv");
        // The mismatch is reported before the code is checked.
        assertEquals("The two passwords do not match.", ShadowToast.getTextOfLatestToast());
        driver.type(FORGOT + "new_password_again_et", "abc12345");
        driver.click(FORGOT + "submit_tv");
        // A code that was never requested for the reset is refused.
        assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
        driver.click(FORGOT + "verification_obtain_tv");
        assertEquals("The code has been sent.", ShadowToast.getTextOfLatestToast());
        // The second code sent to the e-mail is the one from the reset request just made.
        driver.type(FORGOT + "verification_et1", sentCode(email, 2));
        driver.click(FORGOT + "submit_tv");
        assertEquals("Your password has been reset.", ShadowToast.getTextOfLatestToast());

        // The login dialog still holds the phone number and abc12345 typed earlier, which is now
        // the account's password.
        driver.click("account_login_dialog_login_button");
        assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));

        // Logout (as the account screen does), then login again: the picker, the account history.
        LCMSDK.logout();
        assertTrue(driver.waitForUnity("SDKLogoutComplete", 30000));
        assertTrue(waitForView("Account") && driver.click("Account"));
        // After logout, the account history fills in both the account and the new password.
        assertEquals(phone, ((TextView) driver.find("account_login_dialog_account_edit_text")).getText().toString());
        assertEquals("abc12345", ((TextView) driver.find("account_login_dialog_password_edit_text")).getText().toString());
    }

    /** Forgot password: an invalid account, a password without digits; a number no account has gets the server's 404s. */
    @Test
    public void forgotPasswordOfAnUnknownAccount() throws Exception {
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        driver.click("Account");
        driver.click("account_login_dialog_forget_password_text_view");
        driver.type(FORGOT + "account_et1", "12345");
        driver.click(FORGOT + "verification_obtain_tv");
        // 12345 is neither a valid mobile number nor an e-mail, so no code is requested.
        assertEquals("Please enter a valid mobile number or e-mail.", ShadowToast.getTextOfLatestToast());
        String phone = newPhone();
        driver.type(FORGOT + "account_et1", phone);
        driver.type(FORGOT + "new_password_et", "abcdefgh");
        driver.type(FORGOT + "new_password_again_et", "abcdefgh");
        driver.type(FORGOT + "verification_et1", "123456");
        driver.click(FORGOT + "submit_tv");
        // abcdefgh has no digit, so the password rule fails before the account is looked up.
        assertEquals("Passwords need 6 to 16 characters with letters and digits.", ShadowToast.getTextOfLatestToast());
        driver.type(FORGOT + "new_password_et", "abc12345");
        driver.type(FORGOT + "new_password_again_et", "abc12345");
        driver.click(FORGOT + "submit_tv");
        // With a valid password the submit reaches the server, which has no account for this new
        // random number.
        assertEquals("The account does not exist.", ShadowToast.getTextOfLatestToast());
        driver.click(FORGOT + "verification_obtain_tv");
        assertEquals("No account is bound to this number or e-mail.", ShadowToast.getTextOfLatestToast());
        // The failed code request starts no countdown, so the button stays enabled.
        assertTrue(((TextView) driver.find(FORGOT + "verification_obtain_tv")).isEnabled());
    }

    /** Facebook, then (after logout) Google login: a cancelled sign-in screen keeps the picker, an accepted one logs in. */
    @Test
    public void facebookAndGoogleLogin() throws Exception {
        driver.start();
        assertTrue(driver.waitForUnity("SDKInitSuccess", 30000));
        // Each pair is a button label and the toast its cancelled sign-in shows; both providers go
        // through the same steps.
        for (String[] way : new String[][]{{"Facebook", "Facebook login was cancelled."}, {"Google", "Google sign-in was cancelled."}}) {
            assertTrue(waitForView(way[0]) && driver.click(way[0]));
            // false answers the sign-in screen as cancelled, and true below accepts it.
            driver.result(false, null);
            assertEquals(way[1], ShadowToast.getTextOfLatestToast());
            assertTrue(pickerShowing());
            driver.click(way[0]);
            driver.result(true, null);
            assertTrue(driver.waitForUnity("SDKLoginComplete", 30000));
            assertFalse(pickerShowing());
            // Clearing the list makes the second round wait for its own SDKLoginComplete and
            // SDKLogoutComplete rather than match the first round's.
            UnityPlayer.SENT_MESSAGES.clear();
            LCMSDK.logout();
            assertTrue(driver.waitForUnity("SDKLogoutComplete", 30000));
        }
    }

    /** The store login's saved state (the SSO token). */
    private SharedPreferences storePrefs() {
        // The same preference file the store login writes the ssoToken to.
        return driver.app.getSharedPreferences("DeNA_STORE_TW", Context.MODE_PRIVATE);
    }

    /**
     * Polls for up to 20 s with settle between checks and reports whether the view appeared.
     */
    private boolean waitForView(String name) {
        long end = System.currentTimeMillis() + 20000;
        while (driver.find(name) == null && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        return driver.find(name) != null;
    }

    private static boolean pickerShowing() {
        // Robolectric's list also keeps dialogs that have been closed, so isShowing picks out the
        // ones still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoginMethodPickerDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static int pickersShown() {
        int count = 0;
        // Counts every picker shown since the app started, whether open or closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof LoginMethodPickerDialog ? 1 : 0;
        }
        return count;
    }

    private static String newPhone() {
        // A random ten-digit number starting with 09; %08d pads to eight digits, so nextInt 1234
        // gives "0900001234".
        return String.format("09%08d", new Random().nextInt(100000000));
    }

    /** The nth code the stand-in server sent to address (it "sends" by keeping it: GET /standin/codes). */
    private static String sentCode(String address, int nth) throws Exception {
        JSONArray codes = new JSONObject(server("GET", "/standin/codes", null)).getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            // nth is decremented only when the address matches, because of the && order; nth 2
            // skips the first code sent to that address and returns the second.
            if (address.equals(codes.getJSONObject(i).getString("address")) && --nth == 0) {
                return codes.getJSONObject(i).getString("code");
            }
        }
        // Fewer than nth codes sent to this address fails the test.
        throw new AssertionError("the server sent no such code to " + address);
    }

    private static String server(String method, String path, String json) throws Exception {
        return server(method, path, json, null);
    }

    /**
     * AppDriver.server takes the bearer before the body, so the arguments are reordered here.
     */
    private static String server(String method, String path, String json, String bearer) throws Exception {
        return AppDriver.server(method, path, bearer, json);
    }

    /** The phone's SMS store (content://sms): a message delivered to the inbox notifies the store's observers. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Rows as _id, address, read, body; _id is the 1-based insertion position, and read 0
         * marks each message unread.
         */
        private final List<Object[]> inbox = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the selection and sort order and returns every message newest first; after
            // two inserts, the rows are _id 2 then 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "read", "body"});
            for (int i = inbox.size() - 1; i >= 0; i--) {
                cursor.addRow(inbox.get(i));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "vnd.android-dir/mms-sms";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inbox.add(new Object[]{inbox.size() + 1, values.getAsString("address"), 0, values.getAsString("body")});
            // notifyChange is what lets the app's SMS observer see the new message; without it,
            // the code field would stay empty.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, inbox.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The tests only add messages, so delete and update throw.
            throw new UnsupportedOperationException("messages are not deleted here");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("messages are not changed here");
        }
    }
}
