/*
 * Entry point for phone-number login. getInstance wraps an Activity; authorization stores the
 * callback in a static field and opens the login dialog with it; validatePhoneNumber checks the
 * format used by that dialog's send-code button.
 */
package com.sydelix.lcm.store.dena.auth.dena.mobile;

import android.app.Activity;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;

import java.util.regex.Pattern;

public class MobileUtil {
    private static final String TAG = MobileUtil.class.getSimpleName();
    private Activity mActivity;
    // 回调
    private static OnGetCredential mOnGetCredential;

    private MobileUtil(Activity activity) {
        mActivity = activity;
    }

    public static MobileUtil getInstance(Activity activity) {
        DenaAuthLog.d(TAG, "Instantiate " + TAG);
        return new MobileUtil(activity);
    }

    public void authorization(OnGetCredential onGetCredential, String domain) {
        DenaAuthLog.d(TAG, "authorization");
        mOnGetCredential = onGetCredential;
        MobileLoginDialog.showDialog(mActivity, onGetCredential, true);
    }

    public static OnGetCredential getOnGetCredential() {
        return mOnGetCredential;
    }

    public static boolean validatePhoneNumber(String phoneNumber) {
        // matches() needs the whole string to fit: "12345678" and "0912345678" pass, while nine
        // digits or a leading "+" fail.
        Pattern p = Pattern.compile("\\d{8}|\\d{10}");
        return p.matcher(phoneNumber).matches();
    }
}
