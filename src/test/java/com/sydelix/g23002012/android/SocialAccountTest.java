package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The User's social accounts (link, unlink, load, link-or-load) by phone and by Facebook, called as the
 * game would call them on LCMSDK.getCurrentUser(). Each test is a new app process (see SessionTest).
 */
@RunWith(AppTestRunner.class)
public class SocialAccountTest {

    /**
     * This is the prefix of the phone dialog's view names.
     */
    private static final String DIALOG = "dena_store_cn_auth_mobile_id_";
    private final AppDriver driver = new AppDriver(System.out);
    /** The arguments of each callback, in the order they came. */
    private final List<Object[]> results = new ArrayList<Object[]>();
    /**
     * taken is the index in results of the next callback not yet read.
     */
    private int taken;
    private UnityPlayerActivity activity;

    /**
     * By phone: a wrong code fails the link; the code of the SMS, arriving late and filled in, links the phone,
     * which is then listed. From a new lid the phone loads the lid that owns it; from another
     * new lid link-or-load takes the load path.
     */
    @Test
    public void phoneLinkLoadAndLinkOrLoad() throws Exception {
        Robolectric.setupContentProvider(StoreLoginTest.SmsInbox.class, "sms");
        activity = driver.startAndLogin();
        long owner = LCMSDK.getCurrentUser().getUserId();
        // This is a random ten-digit number, e.g. 4821 gives 0900004821, so repeats across runs
        // are unlikely.
        String phone = String.format("09%08d", new Random().nextInt(100000000));

        LCMSDK.getCurrentUser().linkAccount(activity, social("phoneno"), linkCallback());
        String code = askCode(phone);
        // Whichever of 000000 and 111111 differs from the sent code is the wrong one.
        enter(DIALOG + "verification_et", code.equals("000000") ? "111111" : "000000");
        press(DIALOG + "login_tv");
        Object[] r = result();
        assertEquals("phoneno", r[0]);
        // The failure comes as the server's 403 in the info JSON, with no LCMError.
        assertEquals(403, new JSONObject((String) r[1]).getJSONObject("serverInfo").getInt("code"));
        assertNull(r[2]);
        assertNull(links().get("phoneno"));

        // The code asked for before is used again. The number is retyped and the SMS fills the
        // code in.
        LCMSDK.getCurrentUser().linkAccount(activity, social("phoneno"), linkCallback());
        assertTrue(SessionTest.waitForView(driver, DIALOG + "mobile_et"));
        enter(DIALOG + "mobile_et", phone);
        sms(code);
        press(DIALOG + "login_tv");
        JSONObject linked = new JSONObject((String) result()[1]);
        assertEquals(200, linked.getJSONObject("serverInfo").getInt("code"));
        // The account is the area code before the number, e.g. 0912345678 gives 8860912345678.
        assertEquals("886" + phone, linked.getString("socialAccount"));
        assertEquals("886" + phone, links().get("phoneno"));

        // The phone belongs to owner, so loading it from the new lid must switch to owner.
        long second = resetUser();
        LCMSDK.getCurrentUser().loadAccount(activity, social("phoneno"), new User.LoadAccountCallback() {
            @Override
            public void onComplete(User userAfter, User userBefore, String accessToken, LCMError error) {
                results.add(new Object[]{userAfter, userBefore, accessToken, error});
            }
        });
        sms(askCode(phone));
        press(DIALOG + "login_tv");
        r = result();
        assertNull(r[3]);
        assertEquals(owner, ((User) r[0]).getUserId());
        assertEquals(second, ((User) r[1]).getUserId());
        assertEquals(owner, LCMSDK.getCurrentUser().getUserId());
        // The callback's token is the SDK's current token after the switch.
        assertEquals(r[2], LCMSDK.getAccessToken());

        long third = resetUser();
        LCMSDK.getCurrentUser().linkOrLoadAccount(activity, social("phoneno"), new User.LinkOrLoadAccountCallback() {
            @Override
            public void onComplete(String socialType, String socialInfo, User userAfter, User userBefore,
                                   String accessToken, LCMError error) {
                results.add(new Object[]{socialType, socialInfo, userAfter, userBefore, accessToken, error});
            }
        });
        sms(askCode(phone));
        press(DIALOG + "login_tv");
        r = result();
        assertNull(r[5]);
        // On the load path serverInfo code is 0, while a link reports 200.
        assertEquals(0, new JSONObject((String) r[1]).getJSONObject("serverInfo").getInt("code"));
        assertEquals(owner, ((User) r[2]).getUserId());
        assertEquals(third, ((User) r[3]).getUserId());
        assertEquals(owner, LCMSDK.getCurrentUser().getUserId());
    }

    /**
     * By Facebook: the signed-in account is linked and listed, then unlinked. Loading an account no lid owns is a
     * load error; a cancelled sign-in and an unknown social type are errors before the server.
     */
    @Test
    public void facebookLinkUnlinkAndErrors() throws Exception {
        activity = driver.startAndLogin();
        User user = LCMSDK.getCurrentUser();
        user.linkAccount(activity, social("facebook"), linkCallback());
        driver.settle();
        // The sign-in screen is answered as accepted.
        driver.result(true, null);
        Object[] r = result();
        assertEquals("facebook", r[0]);
        JSONObject linked = new JSONObject((String) r[1]);
        assertEquals(200, linked.getJSONObject("serverInfo").getInt("code"));
        String account = linked.getString("socialAccount");
        assertEquals(account, linked.getJSONObject("socialInfo").getString("userId"));
        assertEquals("Player " + account, linked.getJSONObject("socialInfo").getString("name"));
        assertEquals(account, links().get("facebook"));

        user.unlinkAccount(activity, social("facebook"), new User.UnlinkAccountCallback() {
            @Override
            public void onComplete(boolean success, LCMError error) {
                results.add(new Object[]{success, error});
            }
        });
        assertEquals(true, result()[0]);
        assertNull(links().get("facebook"));

        user.loadAccount(activity, social("facebook"), new User.LoadAccountCallback() {
            @Override
            public void onComplete(User userAfter, User userBefore, String accessToken, LCMError error) {
                results.add(new Object[]{userAfter, userBefore, accessToken, error});
            }
        });
        driver.settle();
        driver.result(true, null);
        r = result();
        // No user comes back. The error is a load error and the current user is kept.
        assertNull(r[0]);
        assertEquals(LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR, ((LCMError) r[3]).getErrorType());
        assertEquals(user, LCMSDK.getCurrentUser());

        user.linkAccount(activity, social("facebook"), linkCallback());
        driver.settle();
        // A cancelled sign-in fails with code 704 before any server call.
        driver.result(false, null);
        LCMError error = (LCMError) result()[2];
        assertEquals(LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR, error.getErrorType());
        assertEquals(704, error.getErrorCode());

        // An unknown type fails at once, so no sign-in screen is answered.
        user.linkAccount(activity, social("twitter"), linkCallback());
        assertEquals(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR, ((LCMError) result()[2]).getErrorType());
        assertNull(links().get("facebook"));
    }

    private static SocialInfo social(String type) {
        return SocialInfo.parseFromJson("{\"socialType\":\"" + type + "\"}");
    }

    private User.LinkAccountCallback linkCallback() {
        return new User.LinkAccountCallback() {
            @Override
            public void onComplete(String socialType, String userInfoJson, LCMError error) {
                results.add(new Object[]{socialType, userInfoJson, error});
            }
        };
    }

    /** Waits for the next callback and returns its arguments. */
    private Object[] result() {
        long end = System.currentTimeMillis() + 20000;
        // This waits for a callback beyond those already read. After 20 s it fails with "no
        // callback". Each callback is returned once.
        while (results.size() == taken && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        assertTrue("no callback", results.size() > taken);
        return results.get(taken++);
    }

    /**
     * The current lid's links, as the SDK lists them (getLinkInfo): social type to account. The guest account is
     * the device's, so the lid may hold links made by other tests too.
     */
    private Map<String, String> links() {
        final List<Object[]> listed = new ArrayList<Object[]>();
        LCMSDK.getCurrentUser().getLinkInfo(activity, new User.GetLinkInfoCallback() {
            @Override
            public void onComplete(List<SocialInfo> socialInfoList, LCMError error) {
                listed.add(new Object[]{socialInfoList, error});
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (listed.isEmpty() && System.currentTimeMillis() < end) {
            driver.settle(500);
        }
        assertNull(listed.get(0)[1]);
        Map<String, String> links = new HashMap<String, String>();
        for (Object o : (List<?>) listed.get(0)[0]) {
            // If a type is listed twice, the later account wins.
            links.put(((SocialInfo) o).getSocialType(), ((SocialInfo) o).getSocialAccount());
        }
        return links;
    }

    /** In the phone dialog: the number is typed and a code asked for; returns the code the server sent. */
    private String askCode(String phone) throws Exception {
        assertTrue(SessionTest.waitForView(driver, DIALOG + "mobile_et"));
        // The area code starts at 886.
        assertEquals("886", ((TextView) driver.find("social_provider_cellphone_area_spinner_ctv")).getText().toString());
        // Codes are counted before asking, so the new one is at index sent: with 2 earlier codes
        // it is codes.get(2).
        int sent = codes("886" + phone).size();
        enter(DIALOG + "mobile_et", phone);
        // The toast count is taken before the press so only a newer toast counts.
        int toasts = ShadowToast.shownToastCount();
        press(DIALOG + "verification_obtain_tv");
        assertTrue(toast(toasts, "The code has been sent."));
        List<String> codes = codes("886" + phone);
        assertEquals(sent + 1, codes.size());
        return codes.get(sent);
    }

    private static List<String> codes(String address) throws Exception {
        JSONArray all = new JSONObject(AppDriver.server("GET", "/standin/codes", null, null)).getJSONArray("codes");
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < all.length(); i++) {
            if (address.equals(all.getJSONObject(i).getString("address"))) {
                codes.add(all.getJSONObject(i).getString("code"));
            }
        }
        return codes;
    }

    /** The SMS with the code arrives; the dialog's SMS observer fills the code in. */
    private void sms(String code) {
        ContentValues sms = new ContentValues();
        sms.put("address", "10690000000000");
        // The observer takes the code out of the body.
        sms.put("body", "[夢寶谷] " + code + " is your verification code");
        driver.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        driver.settle(1500);
        assertEquals(code, ((TextView) driver.find(DIALOG + "verification_et")).getText().toString());
    }

    /*
     * The phone dialog's countdown ticks every second while a code is on its way, so after acting on the dialog
     * the looper is run for a short while only (the callbacks and toasts are waited for).
     */

    private void enter(String name, String text) {
        ((EditText) driver.find(name)).setText(text);
        driver.settle(1500);
    }

    private void press(String name) {
        driver.find(name).performClick();
        driver.settle(1500);
    }

    /** Waits for a toast after the first toasts shown; tells whether it says text. */
    private boolean toast(int toasts, String text) {
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            driver.settle(300);
        }
        // Only the latest toast is compared, so an earlier one of several is not checked.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** LCMSDK.resetUser: a new lid becomes current; returns it. */
    private long resetUser() {
        LCMSDK.resetUser(activity, new LCMSDK.OnResetUserComplete() {
            @Override
            public void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error) {
                results.add(new Object[]{oldUser, newUser, newAccessToken, error});
            }
        });
        Object[] r = result();
        assertNull(r[3]);
        assertNotNull(r[1]);
        // The new user must also be the SDK's current one.
        assertEquals(((User) r[1]).getUserId(), LCMSDK.getCurrentUser().getUserId());
        return ((User) r[1]).getUserId();
    }
}
