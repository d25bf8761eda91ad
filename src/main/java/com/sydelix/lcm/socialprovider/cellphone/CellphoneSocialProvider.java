/*
 * Provider for the "phoneno" type, built reflectively with an Activity and called through the
 * method names SocialProvider looks up. getSocialAccount checks its arguments and, when both are
 * present, hands the callback to MobileUtil, which opens the link dialog. The lifecycle methods
 * only log.
 */
package com.sydelix.lcm.socialprovider.cellphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CellphoneSocialProvider {

    private static final String TAG = CellphoneSocialProvider.class.getSimpleName();

    private OnGetSocialAccount onGetSocialAccount;

    /**
     * Error codes sent through onGetSocialAccountError; only PARAM_ERROR is used in this class.
     */
    public static class ErrorCode {
        public static int PARAM_ERROR = 701;
        public static int LOGIN_FAILED = 702;
        public static int FETCH_USER_INFO_FAILED = 703;
        public static int LOGIN_CANCELED = 704;
    }

    public CellphoneSocialProvider(Activity context) {
        SPLog.init(context);
    }

    private void doLink(final Activity activity, final String level, final OnGetSocialAccount onGetSocialAccount) {
        SPLog.d(TAG, "do link to cellphone number ...");
        MobileUtil.getInstance(activity).authorization(onGetSocialAccount);
    }

    /**
     * Four cases: a null activity with a callback reports PARAM_ERROR, and a missing callback with
     * an activity shows a toast. When both are null it only logs, and when both are present the
     * link starts. The callback is stored in the field before the checks, even when it is null.
     */
    public void getSocialAccount(Activity activity, String level, OnGetSocialAccount onGetSocialAccount) {
        SPLog.d(TAG, "invoke getSocialAccount()");
        this.onGetSocialAccount = onGetSocialAccount;
        if (activity == null && onGetSocialAccount != null) {
            onGetSocialAccount.onGetSocialAccountError(ErrorCode.PARAM_ERROR, "activity could not be null.");
            return;
        } else if (activity != null && onGetSocialAccount == null) {
            MobileUtil.showLongToast(activity, "onGetSocialAccount could not be null.");
        } else if (activity == null && onGetSocialAccount == null) {
            SPLog.e(TAG, "both activity and onGetSocialAccount counld not be null.");
        } else {
            doLink(activity, level, onGetSocialAccount);
        }
    }

    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        SPLog.d(TAG, "onActivityResult");
    }

    public void onPause(Activity context) {
        SPLog.d(TAG, "onPause");
    }

    public void onResume(Activity context) {
        SPLog.d(TAG, "onResume");
    }

    public void onSaveInstanceState(Activity context, Bundle outState) {
        SPLog.d(TAG, "onSaveInstanceState");
    }
}
