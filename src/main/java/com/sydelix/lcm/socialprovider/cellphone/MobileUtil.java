/*
 * Helpers for the cellphone provider: display size and orientation, toasts, phone number checks,
 * reading the raw "appinfo" resource, and a holder that opens MobileLinkDialog. The holder keeps
 * its activity and the last callback in static fields, so getInstance and authorization share
 * state across the process. getOnSocialAccount returns whatever callback authorization last
 * stored.
 */
package com.sydelix.lcm.socialprovider.cellphone;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydelix.lcm.socialprovider.cellphone.cellphone.MobileLinkDialog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class MobileUtil {

    private static final String TAG = MobileUtil.class.getSimpleName();

    /**
     * Static, so every instance reads the activity from the latest construction, not its own.
     */
    private static Activity mActivity;
    private static MobileUtil instance;

    public static final String REGEX_MOBILE_CN = "\\d{11}";
    public static final String REGEX_MOBILE_TW = "\\d{10}";
    public static final String REGEX_MOBILE_MAC_AND_HK = "\\d{8}";
    /**
     * Set by authorization and read back through getOnSocialAccount; null until authorization
     * first runs.
     */
    private static OnGetSocialAccount mOnGetSocialAccount;

	private static final String ENCODING = "utf-8";

	/**
     * 私有建構子，防止實例化
     * 
     * @param context
     */
    private MobileUtil(Activity context) {
        mActivity = context;
    }
    
    private Activity getActivity() {
        return mActivity;
    }

    /**
     * 從 raw 中讀取設定檔
     * 
     * @param context
     * @return
     */

    public static String getAppInfoFromRaw(Context context) {
        String res = "";
        try {
            int resId = SPResource.getInstance(context).getRaw("appinfo");
            // The buffer is sized from available() and filled by one read, then decoded as UTF-8.
            // On an IOException the stack trace is printed and res keeps its initial value.
            InputStream in = context.getResources().openRawResource(resId);

            // 获取文件的字节数
            int lenght = in.available();

            // 创建byte数组
            byte[] buffer = new byte[lenght];

            // 将文件中的数据读到byte数组中
            in.read(buffer);

            res = EncodingUtils.getString(buffer, ENCODING);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return res;
    }

    /**
     * 取得螢幕高度
     * 
     * @param context
     * @return 螢幕高度 (pixel)
     */
    public static int getDeviceHeight(Context context) {
        // Display height and width here are in pixels.
        int height = getWindowManager(context).getDefaultDisplay().getHeight();
        return height;

    }
    
    /**
     * 直欄或橫列顯示?
     * 
     * @param context
     * @return
     */
    public static int getDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * 取得螢幕寬度
     * 
     * @param context
     * @return
     */
    public static int getDeviceWidth(Activity context) {
        int width = getWindowManager(context).getDefaultDisplay().getWidth();
        return width;
    }

    /**
     * 取得 MobileUtil 的單一實體
     * 
     * @param context
     * @return
     */
    public static MobileUtil getInstance(Activity context) {
        // A new instance replaces the old one when no activity is stored or the given one differs
        // by equals. Passing the same activity again reuses the cached instance, creating it only
        // if missing.
        SPLog.d(TAG, "Instantiate " + TAG);
        if (null == mActivity) {
            instance = new MobileUtil(context);
        } else if (!mActivity.equals(context)) {
            instance = new MobileUtil(context);
        } else {
            if (null == instance) {
                instance = new MobileUtil(context);
            }
        }
        return instance;
    }

    /**
     * 回傳連結手機的回呼函式
     * 
     * @return
     */
    public static OnGetSocialAccount getOnSocialAccount() {
        return mOnGetSocialAccount;
    }
    
	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public static void showLongToast(Context context, int msgResId) {
		Toast.makeText(context, msgResId, Toast.LENGTH_LONG).show();
	}

	/**
	 * 顯示訊息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showShortToast(Context context, int msgResId) {
		Toast.makeText(context, msgResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 顯示訊息
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 驗證手機號碼 (中國、港澳、台灣)
	 * 
	 * @param mobile
	 * @return 合法的手機號碼?
	 */
	public static boolean validatePhoneNumber(String mobile) {
		// matches requires the whole string to fit a pattern, so only strings of exactly 11, 10 or
		// 8 digits pass. "12345678" passes through the 8-digit case. A 9-digit string or one with
		// a leading "+" fails all three and returns false, as do null and empty input.
		if (!TextUtils.isEmpty(mobile)) {
			if (mobile.matches(REGEX_MOBILE_CN)) {
				return true;
			} else if (mobile.matches(REGEX_MOBILE_MAC_AND_HK)){
                return true;
            } else if (mobile.matches(REGEX_MOBILE_TW)) {
                return true;
            }
		} 
		return false;
	}

    /**
     * 開啟參與連手機的視窗
     * 
     * @param onGetSocialAccount
     *            回呼函示執行 OnGetSocialAccount
     */
    public void authorization(OnGetSocialAccount onGetSocialAccount) {
        SPLog.d(TAG, "authorization");
        // Stored before the dialog opens, so getOnSocialAccount returns it from then on.
        mOnGetSocialAccount = onGetSocialAccount;
        // Uses the activity held in the static field, which is the one from the latest getInstance
        // call.
        MobileLinkDialog.showDialog(getActivity(), onGetSocialAccount, false);
    }

}
