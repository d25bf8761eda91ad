/*
 * Bridges a game layer and the LCM SDK. Game commands arrive as JSON in OnGameMessage and become
 * SDK calls, while SDK events come back through one LCMSDK.EventHandler and reach the game as
 * named UnityInterface.SendNotification calls. Those events include init, login, session errors,
 * announcements and purchases. onCreate must run first: it stores the Activity, builds the event
 * handler and starts LCMSDK.init once the permission request completes, and the other lifecycle
 * methods forward to the SDK. Callbacks fill fields for the access token, User, id list, coin
 * bundle list and cached balances, which OnGameMessage reads or returns. Purchases go from lcmBuy
 * through an optional real-name check to doPurchase, which checks the wallet before going to the
 * store.
 */
package com.privaza.gc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMInitializer;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.shieldsdk.ShieldSDK;
import com.sydelix.shieldsdk.api.FilterApiCallback;
import com.sydelix.shieldsdk.api.InitApiCallback;
import com.sydelix.lcm.tracking.lib.utils.Base64;
import com.sydelix.lcm.tracking.lib.utils.Base64DecoderException;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.privaza.gc.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {
    private final String TAG = "SDKHelper";
    /**
     * Set in onCreate from the Activity's Application, so that Application must be an
     * LCMApplication or the cast there throws; read when deciding whether to start the first
     * in-game steps.
     */
    private LCMApplication lcmApplication;
    /**
     * Copy of lcmApplication.isFirstToLinkOrLoad() taken each time lcmStartToLoggingInToGame runs.
     */
    private boolean isFirstToLinkOrLoad = false;
    /**
     * The single session-occupied dialog, built on first need in lcmSessionError and reused
     * afterwards, so repeated errors never stack several copies.
     */
    private AlertDialog otherLoadDialog;

    /**
     * Built by initLCMSDKCallBack and passed to every LCMSDK.init call, including the retry from
     * the init failure dialog.
     */
    private LCMSDK.EventHandler lcmEventHandler;

    /**
     * Holds the last retry-or-quit dialog from lcmInitFaild or lcmSessionError.
     * dissmissOnSessionErrorDialog closes it when a later activation, update, login or session
     * update shows the problem has passed.
     */
    private Dialog sampleOnSessionErrorDialog;

    private  SPResource R;
    private List<SocialInfo> mLinkInfo;
    /**
     * User ids, refreshed after the first in-game steps and each session update, and cleared on
     * logout.
     */
    private List<IdBean> mIdBeanList;
    /**
     * Filled only by a successful fetch in lcmFirstlLoggingInToGame and null until then, so before
     * that a buy fails with "13" and getVCBundles returns null.
     */
    private List<VCBundle> vcBundleList;
    /**
     * Set in onCreate and used by every SDK call, dialog and toast here, so onCreate must come
     * first.
     */
    private Activity mActivity;
    /**
     * Time in ms of the last back press that was passed on; starting at 0 lets the first press
     * through.
     */
    private long mBackPressedTime = 0;
    /**
     * Cached wallet balances, written only by lcmSavePaidAndFree; getBalance returns their sum,
     * which is 0 before any wallet reply.
     */
    private int mPaidBalance = 0;
    private int mFreeBalance = 0;
    /**
     * Token from the last login or session update, returned by getAccessToken; null before login
     * and after logout or a session-occupied relogin.
     */
    private String mAccessToken;
    /**
     * Text built from the token, the user and any decoded token segments; it is only kept as a
     * string.
     */
    private String lastOnSessionUpdate;
    private User mUser;
    /**
     * Formatted code, message and type of the last init or session error, also written to the
     * error log.
     */
    private String lastOnSessionError;
    private String lastOnRemoteMessage;
    /**
     * Set to true only by a successful initShieldSDK; until then filterShieldWords returns the
     * message unchanged.
     */
    private  boolean mShieldSDKInited = false;
    /**
     * Last text delivered by the filter callback, cleared before each new filter request.
     */
    private String mShieldWordsResult;

    /**
     * Creates the GoogleHelper instance; all other setup waits for onCreate.
     */
    public SDKHelper(){
        mGoogleHelper = new GoogleHelper();
    }
    /**
     * Dismisses the dialog only if one exists and is still on screen, so it can be called when
     * none was ever shown.
     */
    private void dissmissOnSessionErrorDialog() {
        if (sampleOnSessionErrorDialog != null && sampleOnSessionErrorDialog.isShowing()) {
            sampleOnSessionErrorDialog.dismiss();
        }
    }
    /**
     * Builds the handler the SDK calls back into. It has to exist before onCreate's permission
     * callback passes it to LCMSDK.init, and most events end in a notification the game can react
     * to.
     */
    private void initLCMSDKCallBack() {
        lcmEventHandler = new LCMSDK.EventHandler() {
            @Override
            public void onInitComplete(LCMInitializer initializer) {
                Log.d(TAG, "lcm onInitComplete.");
                // A null error means init succeeded; any other value goes to the retry dialog in
                // lcmInitFaild.
                LCMError error = initializer.getLcmError();
                if (error == null) {
                    Log.i(TAG, "lcm onInitComplete-->success");
                    // On success the splash is hidden and the SDK is told to carry on before the
                    // game learns that init succeeded.
                    initializer.hideSplash();
                    initializer.continueProcessing();
                    UnityInterface.SendNotification("SDKInitSuccess");
                } else {
                    Log.i(TAG, "lcm onInitComplete-->failed");
                    lcmInitFaild(error);
                }
            }

            @Override
            public void onActivation(LCMActivation lcmActivation) {
                Log.d(TAG, "onActivation. activation:" + lcmActivation);
                // An activation or update prompt replaces any open error dialog, so that dialog is
                // closed before the SDK's own UI appears.
                dissmissOnSessionErrorDialog();
                lcmActivation.showDefaultUI();
            }

            @Override
            public void onUpdate(LCMUpdater lcmUpdater) {
                Log.d(TAG, "onUpdate. updater:" + lcmUpdater.toString());
                dissmissOnSessionErrorDialog();
                lcmUpdater.showDefaultUI();
            }

            @Override
            public void onAnnouncement(LCMAnnouncement lcmAnnouncement) {
                Log.d(TAG, "onAnnouncement. announcement:" + lcmAnnouncement);
                // Announcements shown before login need no follow-up, so their dismiss callback is
                // empty. After login, the steps in lcmStartToLoggingInToGame run once the
                // announcement is closed, or at once when none could be shown.
                if (lcmAnnouncement.isBeforeLoginAnnouncement()) {
                    lcmAnnouncement.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
                        @Override
                        public void onDismiss() {
                        }
                    });

                } else {
                    // Three cases start the login steps: no error (after the user closes the
                    // announcement), and ANNOUNCEMENT_NONE_ERROR or ANNOUNCEMENT_ERROR (at once).
                    // Any other error type skips them.
                    if(lcmAnnouncement.getLCMError()==null){
                        lcmAnnouncement.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
                            @Override
                            public void onDismiss() {
                                lcmStartToLoggingInToGame();
                            }
                        });
                    }else if (lcmAnnouncement.getLCMError().getErrorType()== LCMError.ErrorType.ANNOUNCEMENT_NONE_ERROR){
                        Log.d(TAG, "No announcement");
                        lcmStartToLoggingInToGame();
                    }else if(lcmAnnouncement.getLCMError().getErrorType()== LCMError.ErrorType.ANNOUNCEMENT_ERROR){
                        Log.d(TAG, "Check announcement error");
                        lcmStartToLoggingInToGame();
                    }
                }
            }

            @Override
            public void onSessionUpdate(String token, User user) {
                // Session updates share the token and user bookkeeping with login; see
                // lcmSessionUpdate.
                lcmSessionUpdate(token,user);
            }

            @Override
            public void onLoginComplete(String s, User user) {

                dissmissOnSessionErrorDialog();
                // The token is split on dots, and the first two parts are Base64-decoded into the
                // text only when there are exactly three parts. For "a.b.c", a and b are decoded,
                // while "a.b" gives two parts and is skipped. String.split drops trailing empty
                // parts, so "a.b." also counts as two. A decode failure only prints the stack
                // trace and leaves the extra text empty.
                String decodedAccessTokenMsg = "";
                if (s != null && s.length() > 0) {
                    String[] sd = s.split("\\.");
                    if (sd != null && sd.length == 3) {
                        try {
                            decodedAccessTokenMsg += "\n\ndecodedAccessToken:\n" + new String(Base64.decode(sd[0].getBytes())) + "\n" + new String(Base64.decode(sd[1].getBytes()));
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mAccessToken = s;
                // user must be non-null here, since toString and getLinkInfo are called on it.
                lastOnSessionUpdate = "accessToken: " + s + "\n\nuser:\n" + user.toString() + decodedAccessTokenMsg;
                Log.d(TAG, "user:\n" + user.toString());

                mUser = user; // remember the user object;
                // Linked social accounts are fetched through a callback and stored in mLinkInfo; a
                // failure is logged and shown as a long toast but does not stop login.
                mUser.getLinkInfo(mActivity, new User.GetLinkInfoCallback() {
                    @Override
                    public void onComplete(List<SocialInfo> list, LCMError error) {
                        if (error != null) {
                            String errMsg = "getLinkInfo failed.\n" +
                                    "errorCode:" + error.getErrorCode() + "\n" +
                                    "errorMsg:" + error.getErrorMsg();
                            Log.e(TAG, errMsg);
                            Utils.showLongToastOnUiThread(mActivity,errMsg);
                        } else {
                            Log.d(TAG, "getLinkInfo success");
                            mLinkInfo = list;
                        }
                    }
                });

               // The game is notified first; the optional Google connect and then the announcement
               // check follow in that order.
               UnityInterface.SendNotification("SDKLoginComplete");
               // The Google connect happens here only when the login-time mode is LOGIN and
               // GetStoreType returns GOOGLE; in STARTUP mode it was already requested from
               // onCreate.
               if (mGoogleLoginTime == GoogleLoginEnum.LOGIN && GetStoreType().equals("GOOGLE")) {
                   GoogleHelper.onConnectRequest(mActivity,mUser.getStoreAccount().getFrom());
               }
               // The announcement check leads to onAnnouncement, whose post-login branch starts
               // lcmStartToLoggingInToGame.
               LCMSDK.checkAnnouncement();

            }

            @Override
            public void onSessionError(LCMError lcmError) {
                lcmSessionError(lcmError);
            }

            @Override
            public void onLogoutComplete(String s) {
                Log.i(TAG, "onLogoutComplete:" + s);

                // Logout drops the ids, token and user, tells the game, then calls LCMSDK.login at
                // once so the player goes back into the login flow.
                mIdBeanList = null;
                mAccessToken = null;
                mUser = null;
                UnityInterface.SendNotification("SDKLogoutComplete");
                LCMSDK.login();

            }

            @Override
            public void onQuitComplete(String s) {
                Log.i(TAG, "onQuitComplete==>extra:" + s);
                // Quitting the SDK finishes the Activity.
                mActivity.finish();
            }

            @Override
            public void onRemoteMessage(final String message, final String extras) {
                // The Runnable reads this field when it runs on the UI thread, so if another
                // message arrives first, the newer text is shown.
                lastOnRemoteMessage = "message: " + message + "\nextras: " + extras;
                Log.d(TAG, lastOnRemoteMessage);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showLongToast(mActivity, lastOnRemoteMessage);
                    }
                });
            }
        };
    }
    /**
     * First in-game steps: fetch the coin bundles and, once they arrive, recover pending store
     * payments against them; balance and ids are refreshed separately.
     */
    private void lcmFirstlLoggingInToGame() {
        Log.i(TAG, "lcmFirstlLoggingInToGame()");

        VCBundle.getAsList(mActivity, new VCBundle.VCBundleCallback() {
            @Override
            public void onComplete(List<VCBundle> list, LCMError error) {
                if (error == null) {
                    Log.i(TAG, "getVCBundles complete, " + list.size());
                    for (int i = 0; i < list.size(); i++) {
                        Log.i(TAG, "getVCBundles sku " + i + " " + list.get(i).getSku());
                    }
                    // Keeping the list lets lcmBuy find bundles by sku and lets getVCBundles
                    // return them. Recovery needs the same list, so it starts only after the fetch
                    // succeeds.
                    vcBundleList = list;
                    // Recovered payments are only logged here. The order id and developer payload
                    // are read with optString, so missing keys log as empty strings.
                    LCMSDK.recover(mActivity, vcBundleList, new LCMSDK.OnRepayListener() {
                        @Override
                        public void onComplete(String transactionId, JSONObject jsonObject) {
                            Log.i(TAG, "storeRepay success");
                            Log.i(TAG, "transactionId:" + transactionId);
                            Log.i(TAG, "orderId:" + jsonObject.optString("orderId"));
                            Log.i(TAG, "developerPayload:" + jsonObject.optString("developerPayload"));
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.i(TAG, "repay--errorCode:" + i + ",errorMsg:" + s);
                        }
                    });

                } else {
                    Log.e(TAG, "getVCBundles error, " + error.getErrorMsg());
                    // A fetch error leaves vcBundleList as it was, so it stays null if no fetch
                    // has succeeded, and later buys fail with "13".
                    Toast.makeText(mActivity, "getVCBundles error, " + error.getErrorMsg(), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Both refreshes are started here rather than from the bundle callback, so neither waits
        // for or depends on the bundle fetch.
        lcmUpdateBalance();
        lcmUpdateIdBean();
    }
    /**
     * Shows a dialog the player cannot cancel. Yes re-runs LCMSDK.init with the same handler,
     * which can come back here if init fails again; No finishes the Activity.
     */
    private void lcmInitFaild(final LCMError error) {
        lastOnSessionError = "errorCode: " + error.getErrorCode() + "\n" +
                "errorMsg: " + error.getErrorMsg() + "\n" +
                "errorType: " + error.getErrorType();
        Log.e(TAG, lastOnSessionError);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message uses the "net_no" key by default and "net_auth_error" for
                // AUTH_STORE_ACCOUNT_ERROR.
                String errStr = R.getString("net_no");
                if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR) {
                    errStr = R.getString("net_auth_error");
                }
                // A failure while building or showing the dialog only prints a stack trace.
                try {
                    sampleOnSessionErrorDialog = new AlertDialog.Builder(mActivity)
                            .setTitle("Info")
                            .setMessage(errStr)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface arg0, int arg1) {
                                    LCMSDK.init(mActivity, lcmEventHandler);
                                    arg0.dismiss();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    mActivity.finish();
                                }
                            }).create();
                    sampleOnSessionErrorDialog.setCancelable(false);
                    sampleOnSessionErrorDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * The only place that updates the cached balances. Each call also sends SDKBalanceUpdated, so
     * a getBalance made after that notification sees the new values.
     */
    private void lcmSavePaidAndFree(int paidBalance, int freeBalance) {
        mPaidBalance = paidBalance;
        mFreeBalance = freeBalance;

        UnityInterface.SendNotification("SDKBalanceUpdated");
    }
    /**
     * Reports a completed buy to the game with the bundle's sku and an extra string: the store
     * order id, or a generated number when the wallet covered the bundle.
     */
    private void lcmSendProps(VCBundle vc, String extra) {
        UnityInterface.SendNotification("SDKBuySuccess",vc.getSku(),extra);
    }
    /**
     * Turns an SDK session error into a reaction. Every error first sends SDKSessionEror, and then
     * the error type picks one of five paths.
     */
    private void lcmSessionError(LCMError error) {
        lastOnSessionError = "errorCode: " + error.getErrorCode() + "\n" +
        "errorMsg: " + error.getErrorMsg() + "\n" +
        "errorType: " + error.getErrorType();
        Log.e(TAG, lastOnSessionError); 

        UnityInterface.SendNotification("SDKSessionEror");  
        // A session taken by another device shows the one shared dialog, whose only button clears
        // the token and user and logs in again. Another occurrence while it is showing does
        // nothing, and later ones reuse the built dialog.
        if (error.getErrorType() == LCMError.ErrorType.AUTH_SESSION_OCCUPIED){
            if (otherLoadDialog==null||!otherLoadDialog.isShowing()) {
                if (otherLoadDialog==null) {
                    otherLoadDialog = new AlertDialog.Builder(mActivity)
                            .setTitle(R.getString("net_another_device_title"))
                            .setMessage(R.getString("net_another_device"))
                            .setPositiveButton(R.getString("net_another_device_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mAccessToken = null;
                                    mUser = null;
                                    LCMSDK.login();
                                }
                            })
                            .create();
                    otherLoadDialog.setCanceledOnTouchOutside(false);
                    otherLoadDialog.setCancelable(false);
                }
                otherLoadDialog.show();
            }
        }else if(error.getErrorType() == LCMError.ErrorType.BIND_ACCOUNT_ERROR){
            // A bind conflict only shows a short toast with a fixed message.
            Toast.makeText(mActivity.getApplicationContext(),"该facebook/line账号已经被link过，请换一个facebook/line账号进行link.",Toast.LENGTH_SHORT).show();
        }else if (error.getErrorType() == LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY
                ||error.getErrorType() == LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT  ){

            // Both freeze types show a dialog whose text joins the "freezing_txt" entry with the
            // temporary or permanent tip, and closing it finishes the Activity. The tip starts as
            // the temporary one and the switch then sets it by type.
            String errorTipsString = R.getString("freezing_temporary");
            switch (error.getErrorType()) {

                case AUTH_USER_FREEZE_TEMPORARY:
                    errorTipsString = R.getString("freezing_temporary");
                    break;
                case AUTH_USER_FREEZE_PERMANENT:
                    errorTipsString = R.getString("freezing_permanent");
                    break;
            }
            AlertDialog.Builder freezingDialog = new AlertDialog.Builder(mActivity);
            freezingDialog.setTitle(R.getString("freezing_message"));
            freezingDialog.setMessage(R.getString("freezing_txt")+errorTipsString);
            freezingDialog.setIcon(R.getDrawableForId("ic_launcher"));
            freezingDialog.setPositiveButton(R.getString("freezing_close"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
            freezingDialog.create().show();

        }else if (error.getErrorType() == LCMError.ErrorType.AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT) {

            // For AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT the dialog has only an OK button, which
            // finishes the Activity.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(mActivity);
            errorDialog.setTitle("no google account");
            errorDialog.setMessage("no google account, please login google account");
            errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mActivity.finish();
                }
            });
            errorDialog.show();
        }else {
            // Every other error type gets the retry-or-quit dialog stored in
            // sampleOnSessionErrorDialog: Yes calls LCMSDK.login again and No finishes the
            // Activity. AUTH_STORE_CREDENTIAL_ERROR uses the "net_auth_error" text and the rest
            // use "net_no".
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errStr = R.getString("net_no");
                    if (error.getErrorType()
                            == LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR) {
                        errStr = R.getString("net_auth_error");
                    }
                    try {
                        sampleOnSessionErrorDialog = new AlertDialog.Builder(mActivity)
                                .setTitle("Info")
                                .setMessage(errStr)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface arg0, int arg1) {
                                        LCMSDK.login();
                                        arg0.dismiss();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                        mActivity.finish();
                                    }
                                }).create();
                        sampleOnSessionErrorDialog.setCancelable(false);
                        sampleOnSessionErrorDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
 }
    /**
     * Stores the token and user the same way login does, but then sends SDKSessionUpdate and
     * re-reads the id list instead of running the link-info and announcement steps.
     */
    private void lcmSessionUpdate(String s,  User user) {
        dissmissOnSessionErrorDialog();
        String decodedAccessTokenMsg = "";
        if (s != null && s.length() > 0) {
            String[] sd = s.split("\\.");
            if (sd != null && sd.length == 3) {
                try {
                    decodedAccessTokenMsg += "\n\ndecodedAccessToken:\n" + new String(Base64.decode(sd[0].getBytes())) + "\n" + new String(Base64.decode(sd[1].getBytes()));
                } catch (Base64DecoderException e) {
                    e.printStackTrace();
                }
            }
        }
        mAccessToken = s;
        lastOnSessionUpdate = "accessToken: " + s + "\n\nuser:\n" + user.toString() + decodedAccessTokenMsg;
        Log.d(TAG, "user:\n" + user.toString());

        mUser = user;
        UnityInterface.SendNotification("SDKSessionUpdate");
        Log.d(TAG, "Update IdBeanList because status in IdBean has changed");
        LCMSDK.getAllUserIds(mActivity, new LCMSDK.OnGetAllUserIdsComplete() {
            @Override
            public void onComplete(List<IdBean> idBeanList, LCMError error) {
                if (error == null) {
                    // On error the previous mIdBeanList is kept and only a long toast is shown.
                    mIdBeanList = idBeanList;
                } else {
                    Toast.makeText(mActivity, "getAllUserIds error, " + error.getErrorMsg(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Runs the first in-game steps only when the application reports isFirstToLinkOrLoad as false;
     * when it is true, nothing else happens here.
     */
    private void lcmStartToLoggingInToGame() {
        isFirstToLinkOrLoad = lcmApplication.isFirstToLinkOrLoad();
        Log.i(TAG, "sampleStartToLoggingInToGame: isFirstToLinkOrLoad=" + isFirstToLinkOrLoad);

        if (!isFirstToLinkOrLoad) {
            lcmFirstlLoggingInToGame();
        }

    }
    /**
     * On success, caches the paid and free amounts and notifies the game. An error only logs and
     * shows a long toast, leaving the cached values unchanged.
     */
    private void lcmUpdateBalance() {
        Wallet.getCurrentBalance(mActivity, new Wallet.WalletCallback() {
            @Override
            public void onComplete(Wallet wallet, LCMError error) {
                Log.d(TAG, "getCurrentBalance complete");

                if (error == null) {
                    Log.d(TAG, "wallet,wallet: " + wallet);
                    lcmSavePaidAndFree(wallet.getPaidBalance(), wallet.getFreeBalance());
                } else {
                    Log.e(TAG, "LCMError: " + error);
                    Utils.showLongToast(mActivity, "get current balance error.\n" + error.toString());
                }
            }
        });
    }
    /**
     * The same id-list refresh as at the end of lcmSessionUpdate, used by the first in-game steps.
     */
    private void lcmUpdateIdBean() {
        Log.d(TAG, "Update IdBeanList because status in IdBean has changed");
        LCMSDK.getAllUserIds(mActivity, new LCMSDK.OnGetAllUserIdsComplete() {
            @Override
            public void onComplete(List<IdBean> idBeanList, LCMError error) {
                if (error == null) {
                    mIdBeanList = idBeanList;
                } else {
                    Toast.makeText(mActivity, "getAllUserIds error, " + error.getErrorMsg(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns an empty string before login or after the user is cleared, so callers can compare
     * with equals without a null check.
     */
    public String GetStoreType() {
        if (mUser == null) {
            return "";
        }
        return mUser.getStoreAccount().getStoreType();
    }
    /**
     * The single entry point for game commands. The JSON must carry a "funcname" string, and some
     * commands also read an "args" object. Query commands return a string, while all others,
     * unknown names and a JSON parse error return null. optString gives an empty string when
     * "funcname" is missing, so such a message matches no branch.
     */
    public String OnGameMessage(String json) {
        Log.i(TAG, "OnGameMessage --> " + json);
        JSONObject layoutJson = null;
        try {
            layoutJson = new JSONObject(json);
            String funcName = layoutJson.optString("funcname");
            if (funcName.equals("initSDK")) {
                // LCMSDK.init is posted to the UI thread here, while the other commands call the
                // SDK on the calling thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {                        
                        LCMSDK.init(mActivity, lcmEventHandler);
                    }
                });
            } else if (funcName.equals("quitSDK")) {
                LCMSDK.quit();  
            } else if (funcName.equals("login")) {
                LCMSDK.login();
            } else if (funcName.equals("launchAppDetail")) {
                // Expects args with appPkg and an optional marketPkg. Missing keys become empty
                // strings, and an empty appPkg makes launchAppDetail do nothing.
                JSONObject args = layoutJson.optJSONObject("args");
                String appPkg = args.optString("appPkg");
                String marketPkg = args.optString("marketPkg");
                launchAppDetail(appPkg, marketPkg);
            } else if (funcName.equals("showCS")) {
                LCMSDK.showCS(mActivity);
            } else if (funcName.equals("showAccount")) {
                LCMSDK.showAccount(mActivity);
            } else if (funcName.equals("getAccessToken")) {
                return mAccessToken;
            } else if (funcName.equals("getUserId")) {
                // Returns null instead of an id when no user is logged in.
                return mUser == null ? null : String.valueOf(mUser.getUserId());
            } else if (funcName.equals("updateBalance")) {
                lcmUpdateBalance();
            } else if (funcName.equals("getBalance")) {
                // The sum of the cached balances, e.g. paid 30 and free 20 give "50". It reflects
                // the last wallet reply rather than a fresh query, so updateBalance must be sent
                // first to get a current value.
                return String.valueOf(mFreeBalance + mPaidBalance);
            } else if (funcName.equals("getVCBundles")) {
                // Each bundle becomes a JSON object with sku, desc, priceTier, value,
                // displayPrice, price and currency, in list order. When no list has been fetched
                // yet, the branch falls through and null is returned.
                if (vcBundleList != null) {
                    JSONArray vcBundleArray = new JSONArray();
                    for (int i = 0; i < vcBundleList.size(); i++) {
                        VCBundle bundle = vcBundleList.get(i);
                        JSONObject bundleJson = new JSONObject();
                        bundleJson.put("sku", bundle.getSku());
                        bundleJson.put("desc", bundle.getBundleDesc());
                        bundleJson.put("priceTier", bundle.getPriceTier());
                        bundleJson.put("value", bundle.getValue());
                        bundleJson.put("displayPrice", bundle.getDisplayPrice());
                        bundleJson.put("price", bundle.getPrice());
                        bundleJson.put("currency", bundle.getCurrency());
                        vcBundleArray.put(bundleJson);
                    }

                    return vcBundleArray.toString();
                }
            } else if (funcName.equals("openURL")) {
                // Returns an empty string without opening anything.
                return "";
            } else if (funcName.equals("setExtra")) {

                // The "value" arg must be a JSON object; its serialized text is passed to
                // LCMSDK.setExtra together with the event name.
                JSONObject args = layoutJson.optJSONObject("args");
                String event = args.optString("event");
                String value = args.optJSONObject("value").toString();
                LCMSDK.setExtra(event, value);

            } else if (funcName.equals("buy")) {

                // Starts a purchase whose outcome reaches the game later as SDKBuySuccess,
                // SDKBuyFail or SDKBuyCancel, not through this return value.
                JSONObject args = layoutJson.optJSONObject("args");
                String sku = args.optString("sku");
                String memo = args.optString("memo");
                String region = args.optString("region");
                lcmBuy(sku,memo,region);

            } else if (funcName.equals("showMenubar")) {
                LCMSDK.showMenubar(mActivity);
            } else if (funcName.equals("hideMenubar")) {
                LCMSDK.hideMenubar(mActivity);
            } else if (funcName.equals("unlockAchievement")) {
                // Achievement calls go to GoogleHelper with the store account's origin and are
                // skipped when no user is logged in; the store type is only logged.
                String store = GetStoreType();
                JSONObject args = layoutJson.optJSONObject("args");
                String achivementName = args.optString("achievementName");
                Log.i(TAG, "OnUnlockAcheive: begin " + achivementName + " storetype =" + store);
                if (mUser != null) {
                    GoogleHelper.unlockAchievement(mActivity,achivementName,mUser.getStoreAccount().getFrom());
                }
            } else if (funcName.equals("showAchievement")) {
                Log.i(TAG, "OnShowAcheives: begin  storetype =" + GetStoreType());
                if (mUser != null) {
                    GoogleHelper.showAchievement(mActivity,mUser.getStoreAccount().getFrom());
                }
            } else if (funcName.equals("loginPGS")) {
                GoogleHelper.InteractiveLogin(mActivity);
            } else if (funcName.equals("isPGSLoggedIn")) {
                // Reports GoogleHelper.isLoggedIn() as "true" or "false".
                return String.valueOf(GoogleHelper.isLoggedIn());
            } else if (funcName.equals("useCamera")) {
                // Requests the camera permission through the SDK; the callback only logs the
                // strings it receives.
                Map<String,Boolean> map = new HashMap<>();
                map.put(android.Manifest.permission.CAMERA,true);
                LCMSDK.registerPermissions(mActivity, map, new LCMSDK.OnRegisterPermissionListener() {
                    @Override
                    public void onRegisterPermissionsComplete(String... strings) {
                        if (strings!=null){
                            for (String str:strings) {
                                Log.i(TAG, "str:" + str);
                            }
                        }
                    }
                });
            }else if (funcName.equals("initShieldSDK")) {
                // Credentials and the game user id come from args and go straight to
                // initShieldSDK; filtering takes effect only once that init reports success.
                JSONObject args = layoutJson.optJSONObject("args");
                String consumerKey = args.optString("consumerKey");
                String consumerSecret = args.optString("consumerSecret");
                String gameUserId = args.optString("gameUserId");
                initShieldSDK(consumerKey, consumerSecret, gameUserId);
            } else if (funcName.equals("filterShieldWords")) {
                JSONObject args = layoutJson.optJSONObject("args");
                String message = args.optString("message");
              // Returns the filter outcome described at filterShieldWords.
              return  filterShieldWords(message);
            }

        } catch (JSONException e) {
            Log.e(TAG, "OnGameMessage error, layoutJson has wrong format, please check", e);
        }
        return null;
    }
    /**
     * Always returns true.
     */
    public boolean UseSDK() {

        return true;
    }
    /**
     * Chooses when the Google connect request is made: STARTUP uses onCreate's permission
     * callback, and LOGIN uses onLoginComplete for a GOOGLE store account.
     */
    public enum GoogleLoginEnum{
        STARTUP,
        LOGIN,


    }
    /**
     * Starts at STARTUP, which selects the onCreate path.
     */
    private GoogleLoginEnum mGoogleLoginTime = GoogleLoginEnum.STARTUP;

    /**
     * The bundle chosen by the last lcmBuy, read again by the real-name callback when it
     * completes.
     */
    VCBundle vcBundle = null;

    GoogleHelper mGoogleHelper;
    /**
     * Checks the wallet first. A balance error fails the buy with "10"; otherwise the balances are
     * cached and compared with the bundle value. Only a shortfall starts a store purchase: paid 30
     * plus free 20 gives 50, so a bundle of value 60 goes to the store while one of value 50 does
     * not.
     */
    public void doPurchase(final VCBundle vcBundle, final String extra) {

        Wallet.getCurrentBalance(mActivity, new Wallet.WalletCallback() {
            @Override
            public void onComplete(Wallet wallet, LCMError error) {
                Log.d(TAG, "getCurrentBalance complete");

                if (error == null) {
                    Log.d(TAG, "wallet,wallet: " + wallet);
                    lcmSavePaidAndFree(wallet.getPaidBalance(), wallet.getFreeBalance());
                } else {
                    Log.e(TAG, "LCMError: " + error);
                    Utils.showLongToast(mActivity, "get current balance error.\n" + error.toString());
                    lcmPayFail("10");
                    return;
                }

                Log.d(TAG, "Starting purchase: " + vcBundle.getSku());
                int totalBalance = wallet.getPaidBalance() + wallet.getFreeBalance();
                Log.i(TAG, "totalBalance: " + totalBalance);
                // Only go to the store when the wallet cannot cover the bundle
                if (totalBalance < vcBundle.getValue()) {
                    vcBundle.purchase(mActivity, extra, new VCBundle.PurchaseCallback() {
                        @Override
                        public void onComplete(Wallet wallet, JSONObject jsonObject, String extra, LCMError error) {
                            String orderId = null;
                            String payType = null;
                            // Purchase errors become game results. BANK_PURCHASE_NO_GOOGLE_ACCOUNT
                            // fails with "12,1" and shows an explaining dialog,
                            // BANK_PURCHASE_CANCEL is reported as a cancel with the numeric error
                            // code, and anything else fails with "12,2". The return skips the
                            // success log.
                            if (error != null) {
                                Log.e(TAG, "Purchase error. \nerror: " + error);
                                if (error.getErrorType() == LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT) {
                                    lcmPayFail("12,1");
                                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(mActivity);
                                    errorDialog.setTitle(R.getString("google_no_account"));
                                    errorDialog.setMessage(R.getString("google_no_account_content"));
                                    errorDialog.setPositiveButton(R.getString("google_ok"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                } else if (error.getErrorType() == LCMError.ErrorType.BANK_PURCHASE_CANCEL) {
                                    lcmPayCancel(String.valueOf(error.getErrorCode()));
                                } else {
                                    lcmPayFail("12,2");
                                }
                                return;
                            } else {
                                // On success, the wallet returned with the purchase refreshes the
                                // cached balances. The store's orderId is then sent with the sku:
                                // it is null when no JSON came back and empty when the key is
                                // missing.
                                lcmSavePaidAndFree(wallet.getPaidBalance(), wallet.getFreeBalance());
                                if (jsonObject != null) {
                                    orderId = jsonObject.optString("orderId");
                                    payType = jsonObject.optString("payType");
                                }
                                lcmSendProps(vcBundle, orderId);
                            }
                            Log.d(TAG, "Purchase success. \n" +
                                    "paidBalance: " + wallet.getPaidBalance() + "\n" +
                                    "freeBalance: " + wallet.getFreeBalance() + "\n" +
                                    "currency: " + wallet.getCurrency() + "\n" +
                                    "orderId: " + orderId + "\n" +
                                    "payType: " + payType
                            );
                        }
                    });
                } else {
                    // When the wallet already covers the bundle, no store purchase is made. The
                    // game is told of success with a number from Utils.random(10000000, 19999999)
                    // as the extra in place of an order id.
                    Log.i(TAG, "enough coins");
                    lcmSendProps(vcBundle, Utils.random(10000000, 19999999) + "");
                }
            }
        });

    }

    /**
     * Without a successful init, the message is returned unchanged. Otherwise the stored result is
     * cleared, the filter request is made, and the method returns whatever mShieldWordsResult
     * holds at that moment. Results with code 1 are also sent to the game as
     * ShieldWordsResultUpdate, while code 0 only stores and logs the text.
     */
    public String filterShieldWords(String message) {

        if (mShieldSDKInited){
            mShieldWordsResult = null;
            ShieldSDK.getInstance().filterShieldWords(message, new FilterApiCallback() {
                @Override
                public void onFinish(int code, String s) {
                    if(code == 1){
                        Log.i(TAG, "Shieldsdk filter Success: " + s);
                       mShieldWordsResult = s;
                       UnityInterface.SendNotification("ShieldWordsResultUpdate",mShieldWordsResult);
                    }else if (code == 0){
                        mShieldWordsResult = s;
                        Log.i(TAG, "Shieldsdk filter failed: " + s);
                    }
                }

            });
            return mShieldWordsResult;
        }
        return message;
    }

    /**
     * Only onSuccess sets the game user id and the mShieldSDKInited flag; a failure is just
     * logged, so filtering stays off.
     */
    public void initShieldSDK(final String consumerKey, final  String consumerSecret, final String userId) {
        ShieldSDK.getInstance().initFilter(mActivity, consumerKey, consumerSecret, new InitApiCallback() {
            @Override
            public void onFailure(String s) {
                Log.i(TAG, s);
            }

            @Override
            public void onSuccess(String s) {
                ShieldSDK.getInstance().setGameUserId(userId);
                mShieldSDKInited = true;
                Log.i(TAG, "Shieldsdk init Success " + s);
            }
        });

    }

    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (!appPkg.equals("")) {
                Uri uri = Uri.parse("market://details?id=" + appPkg);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                if (!marketPkg.equals("")) {
                    goToMarket.setPackage(marketPkg);
                }
                // NEW_TASK lets the market page open as its own task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(goToMarket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Finds the first bundle whose sku matches and hands it to doPurchase with the memo as the
     * purchase extra. Fails with "13" when no bundle list has been fetched, and with "14" when the
     * sku is not in it.
     */
    public void lcmBuy(String sku,String memo,String region) {

        if (vcBundleList!=null){
            vcBundle = null;
            for (int i = 0; i < vcBundleList.size(); i++) {
                if (sku.equals(vcBundleList.get(i).getSku())) {
                    vcBundle = vcBundleList.get(i);
                    break;
                }
            }

            if(vcBundle==null){
                lcmPayFail("14");
                return;
            }


            // For region "cn", a required real-name check runs first. The buy continues if the
            // check succeeds or is cancelled with the skippable code; otherwise it stops with a
            // toast and no fail notification. Other regions, and users who need no check, go
            // straight to doPurchase.
            if(region.equals("cn")){//Only China need do it;
                if(LCMSDK.isUserNeedRealNameRegister(mActivity)){

                    LCMSDK.doRealNameAuth(mActivity, new LCMSDK.OnRealNameListener() {
                        @Override
                        public void onComplete(String s, LCMError error) {
                                if (error == null || error.getErrorCode() == LCMError.ErrorType.REAL_NAME_CANCEL_AND_CAN_SKIP.getErrorCode()) {
                                    doPurchase(vcBundle,memo);
                                } else {
                                    Log.e(TAG, "doRealNameAuth canceled and can not skip.");
                                    Utils.showLongToast(mActivity, "doRealNameAuth canceled and can not skip.");
                                }
                        }
                    });

                }else{
                    doPurchase(vcBundle,memo);
                }
            }else{
                doPurchase(vcBundle,memo);
            }
        }else{
            lcmPayFail("13");
        }
    }

    /**
     * Reports a cancelled purchase to the game; doPurchase passes the SDK error code as text.
     */
    void lcmPayCancel(String reson) {
        UnityInterface.SendNotification("SDKBuyCancel",reson);
        Log.i(TAG, "PayCancel : "  + reson);
    }
    /**
     * Reports a failed purchase with a short code: "10" balance read error, "12,1" no Google
     * account, "12,2" other store error, "13" no bundle list, "14" unknown sku.
     */
    void lcmPayFail(String err) {
        UnityInterface.SendNotification("SDKBuyFail",err);
        Log.i(TAG, "PayFail : "  + err);
    }
    /**
     * Only logs; success reaches the game through lcmSendProps instead.
     */
    void lcmPaySuccess(String billingNo) {
        Log.i(TAG, "PaySuccess : " + billingNo);
    }
    /**
     * Activity results are passed to LCMSDK first and then to GoogleHelper.
     */
    public void onActivityResult(int i, int i1, Intent intent) {
        LCMSDK.onActivityResult(mActivity, i, i1, intent);
        GoogleHelper.onActivityResultConnected(mActivity,i,i1,intent);
    }
    public void onBackPressed() {
        Date curDate = new Date();
        // Ignore repeated back presses within 500 ms
        if ((curDate.getTime() - mBackPressedTime) > 500) {
            // Only a press that gets through stores its time, so dropped presses don't extend the
            // window. With the last passed press at 1000 ms, a press at 1300 is dropped (300 ms)
            // and one at 1600 passes (600 ms).
            UnityInterface.SendNotification("SDKOnBackPressed");
            mBackPressedTime = curDate.getTime();
        }
    }
    /**
     * This and the remaining lifecycle methods forward the matching Activity callback to LCMSDK
     * with the stored Activity.
     */
    public void onConfigurationChanged(Configuration config) {
        LCMSDK.onConfigurationChanged(mActivity, config);
    }
    /**
     * Must run before anything else. It stores the Activity, reads the LCMApplication, takes the
     * SPResource instance and builds the event handler, then requests storage permissions.
     * LCMSDK.init runs only from the permission callback, so init waits for that request to
     * complete.
     */
    public void onCreate(Activity activity) {
        mActivity = activity;
        lcmApplication = (LCMApplication) mActivity.getApplication();
        this.R = SPResource.getInstance(mActivity);
        initLCMSDKCallBack();
        Map<String,Boolean> map = new HashMap<>();
        map.put(android.Manifest.permission.READ_EXTERNAL_STORAGE,true);
        map.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,true);
        LCMSDK.registerPermissions(mActivity, map, new LCMSDK.OnRegisterPermissionListener() {
            @Override
            public void onRegisterPermissionsComplete(String... strings) {
                if (strings!=null){
                    for (String str:strings) {
                        Log.i(TAG, "str:" + str);
                    }
                }
                LCMSDK.init(mActivity, lcmEventHandler);
                // With the login-time mode at STARTUP, the Google connect request is made here
                // with "GOOGLE" as the store origin.
                if (mGoogleLoginTime== GoogleLoginEnum.STARTUP){
                    GoogleHelper.onConnectRequest(mActivity,"GOOGLE");
                }
            }
        });

    }
    /**
     * Ends the whole process with System.exit(0) right after the SDK's cleanup, so nothing runs
     * after this.
     */
    public void onDestroy() {
        LCMSDK.onDestroy(mActivity);
        System.exit(0);
    }
    public void onNewIntent(Intent intent) {
        LCMSDK.onNewIntent(mActivity, intent);
    }
    public void onPause() {
        LCMSDK.onPause(mActivity);
    }
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        LCMSDK.onRequestPermissionsResult(i, strings, ints);
    }
    public void onRestart() {
        LCMSDK.onRestart(mActivity);
    }
    public void onResume() {
        LCMSDK.onResume(mActivity);
    }
    public void onStop() {
        LCMSDK.onStop(mActivity);
    } 
}
