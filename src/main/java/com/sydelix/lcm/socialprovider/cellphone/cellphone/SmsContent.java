/*
 * Watches the SMS content provider and, on each change, reads the newest inbox messages to find
 * one carrying a verification code. A message qualifies when it contains either of two marker
 * strings and a six-character alphanumeric token; a six-character run of digits and dots is then
 * taken as the code. The code is kept in the static verifyCode for the dialog's login check and
 * pushed into the dialog through MobileLinkDialog.setCode. previousId records the last message id
 * inspected, so a repeat notification for the same message does not fill the field again. register
 * and unRegister are called by MobileLinkDialog around its own lifetime.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.sydelix.lcm.socialprovider.cellphone.SPLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监控sms内容观察者
 */
public class SmsContent extends ContentObserver {

    private static final String TAG = SmsContent.class.getSimpleName();

    private static final String PHONE_NUMBER = "10690000000000";
    private static final String MARKER_MOBAGE_CN = "梦宝谷";
    private static final String MARKER_MOBAGE_TW = "夢寶谷";
    /**
     * Static so the dialog can read it without an instance; it keeps the last code until a later
     * match replaces it.
     */
    private static String verifyCode = "";

    private Activity mActivity;

    //短信数据库
    private Cursor cursor = null;

    //记录上一条短信的 _ID
    private int previousId = -1;

    //当前这条短信是否匹配
    private boolean isMatched = false;

    /**
     * At most this many of the newest inbox messages are checked per change notification.
     */
    private static final int QUERY_LIMIT = 2;

    public SmsContent(Handler h, Activity activity) {
        super(h);
        mActivity = activity;
    }

    /**
     * Takes the last run of digits and dots that is exactly six characters long: "code 123456,
     * valid 10 min" gives "123456", and a body with no such run gives "".
     */
    private String getDynamicPassword(String smsContent) {
        SPLog.d(TAG, "getDynamicPassword. smsBody = " + smsContent);

        String regEx = "[0-9\\.]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(smsContent);
        String dynamicPassword = "";
        while (m.find()) {
            if (m.group().length() == 6) {
                SPLog.d(TAG, m.group());
                dynamicPassword = m.group();
            }
        }
        SPLog.d(TAG, "Verification code: " + dynamicPassword);
        return dynamicPassword;
    }

    public static String getVerifyCode() {
        return verifyCode;
    }

    public static void setVerifyCode(String verifyCode) {
        SmsContent.verifyCode = verifyCode;
    }

    /**
     * Passes only if a marker string is present and some alphanumeric run is exactly six
     * characters, so "abc123" passes here even though getDynamicPassword would return "" for it.
     */
    private boolean smsContentFilter(String smsBody) {
        boolean smsMatched = false;
        SPLog.d(TAG, "smsContentFilter. smsBody = " + smsBody);

        if (!TextUtils.isEmpty(smsBody)) {
            if (smsBody.contains(MARKER_MOBAGE_CN) || smsBody.contains(MARKER_MOBAGE_TW)) {
                SPLog.d(TAG, "This sms contains \"" + MARKER_MOBAGE_CN + "\" or \"" + MARKER_MOBAGE_TW + "\"");

                String regEx = "[0-9a-zA-Z]+";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(smsBody);
                while (m.find()) {
                    if (m.group().length() == 6) {
                        SPLog.d(TAG, "This sms contains continuous 6 numbers : " + m.group());
                        smsMatched = true;
                    }
                }
            }
        }
        return smsMatched;
    }

    /**
     * @param selfChange
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        SPLog.d(TAG, "onChange");

        //读取收件箱中的短信
        cursor = mActivity.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"_id", "address", "read", "body"},
                null, null, "_id desc");

        // Without a cursor there is nothing to read and previousId stays unchanged.
        if (cursor == null) {
            return;
        }

        SPLog.d(TAG, "cursor.isBeforeFirst() " + cursor.isBeforeFirst() + " cursor.getCount()  " + cursor.getCount());

        if (cursor != null && cursor.getCount() > 0) {
            //收件箱中短信存在，按 _ID 倒序读取最新的短信
            int originalColIndex = cursor.getColumnIndex("_id");
            int bodyIndex = cursor.getColumnIndex("body");
            int smsId = -1;
            String smsBody = "";
            int queryCount = 0;
            // The cursor starts before the first row, so the first moveToNext lands on the newest
            // message. At most min(QUERY_LIMIT, count) rows are read, and the loop stops at the
            // first match.
            do {
                cursor.moveToNext();

                int position = cursor.getPosition();
                smsId = cursor.getInt(originalColIndex);
                SPLog.d(TAG, "position =" + position + ", smsId" + ":" + smsId);

                smsBody = cursor.getString(bodyIndex);
                if (smsContentFilter(smsBody)) {
                    SPLog.d(TAG, "sms content matched, break loop.");
                    isMatched = true;
                    break;
                } else {
                    SPLog.d(TAG, "sms content is not matched, get into another loop if necessary.");
                    isMatched = false;
                }
                queryCount++;
            } while (queryCount < QUERY_LIMIT && queryCount < cursor.getCount());

            SPLog.d(TAG,"isMatched:"+isMatched);
            SPLog.d(TAG,"previousId:"+previousId);
            SPLog.d(TAG,"smsId:"+smsId);
            // smsId is the id of the last row read, either the matching row or the last one
            // checked. A matched id equal to the previous one is treated as a repeat notification.
            if ( isMatched && previousId != smsId) {
                SPLog.d(TAG, "Sms content matched and previousId != smsId, set code into verificationCode EditView");
                //提取验证码
                String smsCode = "";
                smsCode = getDynamicPassword(smsBody);
                setVerifyCode(smsCode);
                MobileLinkDialog.setCode(smsCode);
            } else if (isMatched && previousId == smsId) {
                SPLog.d(TAG, "Sms content matched but previousId == smsId, DO NOT set code into verificationCode EditView");
            } else {
                SPLog.d(TAG, "Sms content does not match, do nothing");
            }

            ///更新最新一次 收件箱中短信的 _ID
            previousId = smsId;
        }
        //关闭游标
        cursor.close();
    }

    public void register() {
        SPLog.d(TAG, "Register sms monitor");

        // Passing true for descendants means changes under sub-paths such as the inbox also call
        // onChange.
        mActivity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, this);
    }

    public void unRegister() {
        SPLog.d(TAG, "Unregister sms monitor");

        // Must be called before the activity goes away, because the resolver keeps a reference to
        // this observer until then.
        mActivity.getContentResolver().unregisterContentObserver(this);
    }
}
