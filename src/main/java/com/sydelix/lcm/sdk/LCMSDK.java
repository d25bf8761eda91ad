/*
 * Acts as the static entry point of an Android SDK that a host game activity drives. init loads
 * the app configuration, picks server hosts by region, asks the server for store type and
 * settings, and builds the store, push and advertising providers before it reports through
 * EventHandler.onInitComplete. Login runs as a chain of callbacks: checkAgreementAndLogin, then
 * login, then getStoreCredential, then createSession, which gathers device data into a capability
 * JSON, opens a session and reports onLoginComplete. All state lives in static fields that every
 * method shares, so init must succeed before the other calls, and the host must forward its
 * lifecycle methods here. A timer, pause and resume keep the session fresh through updateSession,
 * gated by mBlockResume, while recovery, repay, tracking and clipboard helpers sit beside this
 * flow.
 */
package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.common.LCMDBHelper;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.entity.Capability;
import com.sydelix.lcm.entity.HostConfigClassMap;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.google.OnConsume;
import com.sydelix.lcm.google.OrderUtils;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.agreement.LCMAgreementDialog;
import com.sydelix.lcm.sdk.agreement.LCMAgreementTask;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncementDialog;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncementTask;
import com.sydelix.lcm.sdk.authorize.AuthApiConst;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.authorize.LCMSessionTask;
import com.sydelix.lcm.sdk.bank.LCMBankTask;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.permission.PermissionDefaultDialog;
import com.sydelix.lcm.sdk.push.NotificationBean;
import com.sydelix.lcm.sdk.push.UploadTokenTask;
import com.sydelix.lcm.sdk.tools.LCMTools;
import com.sydelix.lcm.sdk.tools.LCMToolsSpUtil;
import com.sydelix.lcm.sdk.update.DownloadService;
import com.sydelix.lcm.sdk.update.LCMUpdateDialog;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.StoreAccount;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;
import com.sydelix.lcm.track.TrackManager;
import com.sydelix.lcm.tracking.TraceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Every member is static, so one set of fields is shared by all callers
 * for as long as the class stays loaded.
 */
public class LCMSDK {
    private static final String TAG = LCMSDK.class.getSimpleName();

    /**
     * Set before any setup work, so a second init call returns at once. resetIsSDKInit clears it
     * on each failure branch of the init server request, which lets the host retry init.
     */
    private static boolean isSDKInited = false;
    /**
     * getStoreCredential compares the store provider's error code with the literal 5555, the same
     * value. On a match it reports AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT instead of a generic
     * credential error.
     */
    private static final int GOOGLE_ACCOUNT_NOT_LOGIN_ERROR_CODE = 5555;
    /**
     * Receives every result of this class. Only init sets it, and most callbacks use it without a
     * null check, so nearly every public method here expects init to have run.
     */
    private static LCMSDK.EventHandler mEventHandler;
    /**
     * The host activity passed to init. It is reused as the Context for preferences, network
     * checks, dialogs, providers and the clipboard listener.
     */
    private static Activity mActivity;
    /**
     * Activation code set through setAuthCode and copied into the capability JSON by
     * getCapabilities. createSession clears it on both success and failure, after saving a copy
     * for its 410 handling.
     */
    private static String activeCodeM;
    /**
     * Credential string from the store provider, stored by getStoreCredential and sent by
     * createSession. createSession also parses it as JSON and looks for credential.yybLoadSession.
     * cleanLoginInfo sets it to null.
     */
    private static String credential;
    /**
     * Device and app JSON that getCapabilities produced for the last createSession. cleanLoginInfo
     * sets it to null.
     */
    private static JSONObject capability;
    private static StoreProvider storeProvider;
    private static PushMessageProvider pushProvider;
    private static AdvertisementProvider adProvider;
    private static PreferencesUtils spUtil;
    private static RequestQueue requestQueue;
    private static String storeType;
    /**
     * Holds the apiProvider and storeType entries taken from the init response. The same map
     * object is handed to StoreProvider.getInstance and to the application, and getCapabilities
     * reads both entries back from it.
     */
    private static Map<String, String> storeInfoMap = new HashMap<>();
    /**
     * Maps a region code to a HostConfig class name. getHostConfigClassMap fills it on first use.
     */
    private static Map<String, String> hostConfigClassMap;
    private static LCMApplication application;
    /**
     * sandbox, region, affcode and environment are filled from appInfo during init. environment is
     * normalized there to dev, live or stage.
     */
    private static boolean sandbox;
    private static String region;
    private static String affcode;
    private static String environment;
    /**
     * Holds the result of Utils.getSignatureMD5. The appInfo md5 entry replaces it when that entry
     * is non-empty. init logs the value and passes it to the application.
     */
    private static String signatureSHA1;
    /**
     * Store account of the login in progress or of the current user. getStoreCredential replaces
     * it with a new object each time. Session create, update, switch and reset attach it to the
     * User objects they return.
     */
    private static StoreAccount storeAccountInfo;
    /**
     * Key/value settings loaded by LCMApplication.loadAppInfo and keyed by the AppInfoKeyEnum
     * strings. init substitutes an empty map when loading yields null, and the init response can
     * add storeType to it.
     */
    private static Map<String, String> appInfo;
    private static LCMDBHelper mDBHelper;
    /**
     * When true, pause and resume skip the session refresh. init sets it at start, login and
     * logout also set it, and a successful createSession clears it, so no refresh runs while a
     * login flow is under way.
     */
    private static boolean mBlockResume = false;
    /**
     * mTimerHandler turns timer messages into updateSession calls. tm owns the 180000 ms schedule:
     * it is started after login and on resume, closed on pause and logout, and released in
     * onDestroy.
     */
    private static Handler mTimerHandler;
    private static TimerManager tm;
    /**
     * Clipboard service and listener registered by registerClipEvents. They are kept so onDestroy
     * can remove the listener.
     */
    private static ClipboardManager mClipboardManager;
    private static ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener;
    /**
     * Keywords that isMatchClipboard looks for in copied text; a match opens the LCMTools screen.
     */
    private static final String[] CLIP_BOARD_MATCHS_STRINGs = new String[]{"LCMSDK9.4.6", "lcmsdktools"};
    /**
     * isSplashComplete and isInitComplete form a two-way handshake. The splash timer and the init
     * response each set their own flag, and each delivers onInitComplete only if the other flag is
     * already set. hasSplash records whether a splash view was added at all.
     */
    private static boolean isSplashComplete = false;
    private static boolean isInitComplete = false;
    private static boolean hasSplash;
    private static ImageView mSplashIv;
    private static Timer splashTimer;
    /**
     * The announcement object from the init response. It is passed into LCMInitializer and read by
     * checkBeforeLoginAnnouncement, and is null when the response has none.
     */
    private static JSONObject beforeLoginAnnouncement;
    /**
     * The forceUpdate object from the init response. checkUpdate builds an LCMUpdater from it, or
     * reports no update when it is null.
     */
    private static JSONObject mForceUpdate;
    /**
     * Preference keys for the agreement state. checkAgreement, fetchAgreement and
     * showAgreementDialog use the same strings as literals, so a key change has to be made in
     * those places as well.
     */
    private static final String SP_NAME_AGREEMENT_CHECKED = "lcm_agreement_checked";
    private static final String SP_NAME_AGREEMENT_VERSION = "lcm_agreement_version";
    private static final String SP_NAME_AGREEMENT_CONTENT = "lcm_agreement_content";
    /**
     * agreementVersion from the init response. It is 0 when absent, which makes checkAgreement
     * skip the agreement entirely.
     */
    private static int agreementVersion;
    private static SPResource R;
    /**
     * The advs array from the init response. Each element is an object with an advType field,
     * consumed by initAdProvider.
     */
    private static JSONArray advsJsonArray;
    /**
     * Names of the advertising providers that initAdProvider created. pause, resume, setExtra and
     * createSession look each provider up again by these names. init creates it empty, so it is
     * null before the first init.
     */
    public static List<String> advTypeList;
    /**
     * Shared error object for the offline case. init creates it once, and every onSessionError
     * call for a missing network reuses it.
     */
    private static LCMError LCMERROR_NETWORK_NOT_CONNECT;
    /**
     * Counts consecutive updateSession failures that are neither 403 nor 409. A success or a 403
     * resets it; the sixth failure raises onSessionError and resets it.
     */
    private static int sessionErrCount;
    /**
     * Writes the active sandbox, env and app version back under the CONFIG_* keys, which
     * changeAppEnvironment reads on the next init.
     */
    private static LCMToolsSpUtil sLCMToolsSpUtil;
    /**
     * Built once in init and registered with the store provider. On logout it clears the login
     * state and reports onLogoutComplete.
     */
    private static StoreProvider.OnLogoutListener logoutListener;

    public LCMSDK() {
    }

    /**
     * Passes the enum's integer code to the store provider; for example, STORE_ACCOUNT_MANAGER
     * sends 0. Does nothing when there is no store provider, which is the case before init
     * succeeds and after onDestroy.
     */
    public static void additionalFunction(Activity activity, LCMAdditionalFunction function) {
        if(storeProvider != null) {
            storeProvider.additionalFunction(activity, function.getCode());
        }

    }

    /**
     * Removes one posted notification from the tray by its id. checkPushNotification uses it so
     * that delivered messages do not stay in the tray.
     */
    private static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /**
     * Lets values saved under the CONFIG_* keys override appInfo, so the env and sandbox chosen
     * earlier apply on this start. init calls it right after loading appInfo and before reading
     * region, sandbox and env from it.
     */
    private static void changeAppEnvironment() {
        if(appInfo == null) {
            return;
        }
        LCMToolsSpUtil util = new LCMToolsSpUtil(mActivity);
        String env = util.getCommonString("CONFIG_ENV");
        String sandbox = util.getCommonString("CONFIG_SANDBOX");
        String appVersion = util.getCommonString("CONFIG_APP_VERSION");
        LCMLog.e(TAG, "############################### change environment #######################");
        LCMLog.i(TAG, " change environment cccc sandbox===: " + sandbox);
        LCMLog.i(TAG, " change environment cccc env===: " + env);
        LCMLog.e(TAG, "############################### change environment #######################");
        // env and sandbox are only overridden as a pair. If either saved value is empty, both
        // appInfo entries stay as loaded.
        if(!TextUtils.isEmpty(env) && !TextUtils.isEmpty(sandbox)) {
            appInfo.put(AppInfoKeyEnum.ENV, env);
            appInfo.put(AppInfoKeyEnum.SANDBOX, sandbox);
        }

        // The saved app version is applied only when getDebugMode returns true; otherwise the
        // configured version is kept.
        if(getDebugMode() && !TextUtils.isEmpty(appVersion)) {
            appInfo.put(AppInfoKeyEnum.APPVERSION, appVersion);
        }

    }

    // Returns 0: do not show agreement, 1: show the stored agreement, 2: fetch and show the agreement.
    private static int checkAgreement(int agreeVersionByInit) {
        LCMLog.d(TAG, "check agreement. agreementVersion: " + agreeVersionByInit);
        int checkResult = 0;
        // Worked cases: server version 3 with stored version 3 and checked true gives 0. Stored 3
        // with checked false gives 1. Stored 2, or no stored value (-1), gives 2. A server version
        // of 0 gives 0 without reading preferences.
        if(agreeVersionByInit >= 1) {
            if(spUtil == null) {
                spUtil = new PreferencesUtils(mActivity);
            }

            boolean agreementChecked = spUtil.getCommonBoolean("lcm_agreement_checked");
            int localAgreementVersion = spUtil.getCommonInt("lcm_agreement_version", -1);
            LCMLog.d(TAG, "agreementChecked: " + agreementChecked);
            LCMLog.d(TAG, "localVersion: " + localAgreementVersion);
            // localAgreementVersion >= 0 excludes the -1 default returned when no version was ever
            // stored. A stored version newer than the server's also counts as current.
            if(localAgreementVersion >= 0 && localAgreementVersion >= agreeVersionByInit) {
                checkResult = (agreementChecked?0:1);
            } else {
                checkResult = 2;
            }
        } else {
            LCMLog.w(TAG, "agreementVersion not passed by init API");
        }

        String msg = "";
        switch(checkResult) {
            case 0:
                msg = "Do not show agreement";
                break;
            case 1:
                msg = "Do not fetch agreement, just show agreement";
                break;
            case 2:
                msg = "Fetch agreement and show agreement";
        }

        LCMLog.d(TAG, "checkAgreement result: " + checkResult + ". " + msg);
        return checkResult;
    }

    /**
     * Entry point for logging in. Result 0 goes straight to login, 1 shows the agreement text
     * saved earlier, and 2 fetches it. In cases 1 and 2, login starts only after the user accepts
     * in showAgreementDialog, or when the fetch finds no agreement.
     */
    public static void checkAgreementAndLogin() {
        int checkResult = checkAgreement(agreementVersion);
        switch(checkResult) {
            case 0:
                login();
                break;
            case 1:
                if(spUtil == null) {
                    spUtil = new PreferencesUtils(mActivity);
                }

                String agreementContentFromSP = spUtil.getCommonString("lcm_agreement_content");
                showAgreementDialog(agreementContentFromSP);
                break;
            case 2:
                fetchAgreement(agreementVersion);
        }

    }

    /**
     * Asks the server for an announcement and always answers through onAnnouncement. The answer is
     * a real announcement; ANNOUNCEMENT_NONE_ERROR when the response is null or has no id of 0 or
     * more; or ANNOUNCEMENT_ERROR when the request fails.
     */
    public static void checkAnnouncement() {
        LCMLog.d(TAG, "checkAnnouncement()");
        LCMAnnouncementTask.getInstance(mActivity).checkAnnouncement(new LCMAnnouncementTask.CheckAnnouncementListener() {
            public void onSuccess(JSONObject response) {
                LCMLog.d(LCMSDK.TAG, "checkAnnouncement success. response: " + response);
                LCMAnnouncement announcement = null;
                // An announcementId of -1 means no announcement. optInt falls back to -1 when the
                // key is missing, so a missing id and an explicit -1 are treated the same.
                if(response != null && response.optInt("announcementId", -1) >= 0) {
                    LCMLog.w(LCMSDK.TAG, "Has announcement!");
                    int announcementId = response.optInt("announcementId", -1);
                    String layoutJson = response.optString("layoutJson");
                    long startTime = response.optLong("startTime");
                    long endTime = response.optLong("endTime");
                    int canSkip = response.optInt("canSkip", -1);
                    String targetStoreType = response.optString("targetStoreType");
                    String targetCountry = response.optString("targetCountry");
                    String arget_affcode = response.optString("targetAffcode");
                    String targetLid = response.optString("targetLid");
                    String targetAppVersion = response.optString("targetAppVersion");
                    String targetSdkVersion = response.optString("targetSdkVersion");
                    // Passes false as the last argument, while checkBeforeLoginAnnouncement passes
                    // true for the same set of fields.
                    announcement = new LCMAnnouncement(LCMSDK.mActivity, announcementId, layoutJson, startTime, endTime, canSkip, targetStoreType, targetCountry, arget_affcode, targetLid, targetAppVersion, targetSdkVersion, false);
                } else {
                    LCMLog.w(LCMSDK.TAG, "No announcement!");
                    announcement = new LCMAnnouncement(new LCMError(LCMError.ErrorType.ANNOUNCEMENT_NONE_ERROR), false);
                }

                LCMSDK.mEventHandler.onAnnouncement(announcement);
            }

            public void onError(LCMError error) {
                LCMLog.e(LCMSDK.TAG, "checkAnnouncement error. " + error.toString());
                LCMAnnouncement announcement = new LCMAnnouncement(new LCMError(LCMError.ErrorType.ANNOUNCEMENT_ERROR), false);
                LCMSDK.mEventHandler.onAnnouncement(announcement);
            }
        });
    }

    /**
     * Turns the init response's announcement object into an LCMAnnouncement and hands it to
     * onAnnouncement. Returns true when one was delivered and false when the parameter is null.
     * The parameter shadows the field of the same name.
     */
    public static boolean checkBeforeLoginAnnouncement(JSONObject beforeLoginAnnouncement) {
        LCMLog.w(TAG, "Check before login announcement!");
        if(beforeLoginAnnouncement == null) {
            LCMLog.w(TAG, "No before login announcement!");
            return false;
        } else {
            LCMLog.w(TAG, "Has before login announcement!");
            int announcementId = beforeLoginAnnouncement.optInt("announcementId", -1);
            String layoutJson = beforeLoginAnnouncement.optString("layoutJson");
            long startTime = beforeLoginAnnouncement.optLong("startTime");
            long endTime = beforeLoginAnnouncement.optLong("endTime");
            int canSkip = beforeLoginAnnouncement.optInt("canSkip", -1);
            String targetStoreType = beforeLoginAnnouncement.optString("targetStoreType");
            String targetCountry = beforeLoginAnnouncement.optString("targetCountry");
            String arget_affcode = beforeLoginAnnouncement.optString("targetAffcode");
            String targetLid = beforeLoginAnnouncement.optString("targetLid");
            String targetAppVersion = beforeLoginAnnouncement.optString("targetAppVersion");
            String targetSdkVersion = beforeLoginAnnouncement.optString("targetSdkVersion");
            LCMAnnouncement announcement = new LCMAnnouncement(mActivity, announcementId, layoutJson, startTime, endTime, canSkip, targetStoreType, targetCountry, arget_affcode, targetLid, targetAppVersion, targetSdkVersion, true);
            mEventHandler.onAnnouncement(announcement);
            return true;
        }
    }

    /**
     * Runs only for the GOOGLE store type. Reads the order list saved by OrderUtils, consumes
     * every entry not yet marked is_google_order_consume, and after each successful consume marks
     * the order by its sku. Consume errors are ignored, and a malformed order list stops the loop
     * at the JSONException.
     */
    private static void checkGoogleOrder() {
        if(storeType.equals("GOOGLE")) {
            try {
                final OrderUtils utils = new OrderUtils(mActivity);
                String orderjson = utils.getOrders();
                LCMLog.d(TAG, "google purchase:" + orderjson);
                if(!TextUtils.isEmpty(orderjson)) {
                    JSONArray jArr = new JSONArray(orderjson);

                    for(int i = 0; i < jArr.length(); ++i) {
                        JSONObject json = jArr.getJSONObject(i);
                        // A missing flag counts as not consumed, so entries without it are
                        // consumed too.
                        boolean googleOrderConsume = json.optBoolean("is_google_order_consume", false);
                        if(!googleOrderConsume) {
                            OnConsume consumeListener = new OnConsume() {
                                public void success(JSONObject info) {
                                    try {
                                        utils.modifyOrder(info.optString("sku"));
                                    } catch (JSONException e) {
                                        LCMLog.d(LCMSDK.TAG, "modify order exception");
                                    }

                                }

                                public void error(JSONObject errInfo) {
                                }
                            };
                            startConsume(json, consumeListener);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the error tracks saved locally for this user. The key is lcm_track plus the user id,
     * so user 1234 reads lcm_track1234. A null user does nothing.
     */
    private static void checkLocalErrorTracks(User user) {
        if(user != null) {
            long Lid = user.getUserId();
            PreferencesUtils spUtil = new PreferencesUtils(mActivity);
            Set<String> localTracks = spUtil.getCommonStringSet("lcm_track" + Lid);
            LCMLog.d(TAG, "=======>checkLocalErrorTracks. Lid=" + Lid);
            if(localTracks != null && localTracks.size() > 0) {
                LCMLog.d(TAG, "====================== LOCAL_ERROR_TRACKS START ======================");
                outputStringSet(localTracks);
                LCMLog.d(TAG, "====================== LOCAL_ERROR_TRACKS END ======================");
                // The whole set goes to LCMBankTask.track in one call, with true as the first
                // argument.
                LCMBankTask.getInstance(mActivity).track(true, localTracks);
            } else {
                LCMLog.d(TAG, "No local error tracks need to be tracked");
            }

        }
    }

    /**
     * Delivers pending push messages stored in the database. Cancels each notification, collects
     * the row ids, sends exactly one onRemoteMessage, then deletes all collected rows. Returns
     * true when rows existed.
     */
    public static boolean checkPushNotification(Activity activity) {
        int i = 0;
        LCMLog.w(TAG, "Check push notification!");
        List<NotificationBean> notifications = mDBHelper.selectAll();
        if(notifications.size() > 0) {
            LCMLog.w(TAG, "Has push notification!");
            Bundle b = activity.getIntent().getExtras();
            // The launch intent carries notificationId when the app was opened from a
            // notification. -1 means it was not, or that the intent had no extras.
            int notificationId = b == null?-1:b.getInt("notificationId", -1);
            int[] ids = new int[notifications.size()];
            String message = "";
            String extras = "";
            String launchMessage = "";
            String launchExtras = "";

            for(i = 0; i < notifications.size(); ++i) {
                cancelNotification(activity, notifications.get(i).getNotificationId());
                ids[i] = notifications.get(i).getId();
                int currentNotificationId = notifications.get(i).getNotificationId();
                message = notifications.get(i).getMessage();
                extras = notifications.get(i).getExtras();
                // Example: rows for notifications 7, 8 and 9, with the app opened from 8, deliver
                // the message of 8. When opened normally, message and extras keep the values of
                // row 9, the last one in the list. If the launch id matches no row, empty strings
                // are delivered.
                if(currentNotificationId == notificationId) {
                    launchMessage = message;
                    launchExtras = extras;
                }

                LCMLog.d(TAG, "Notification exists! \nnotificationId: " + currentNotificationId + "\nmessage: " + message + "\nextras: " + extras);
            }

            if(notificationId != -1) {
                LCMLog.i(TAG, "App is launched by notification. \nnotificationId: " + notificationId + "\nmessage: " + launchMessage + "\nextras: " + launchExtras);
                message = launchMessage;
                extras = launchExtras;
            }

            mEventHandler.onRemoteMessage(message, extras);
            // All rows are removed even though only one message was reported, so the other
            // messages are not delivered again.
            mDBHelper.delete(ids);
            return true;
        } else {
            LCMLog.w(TAG, "No push notification!");
            // i is still 0 on this branch, so this returns false.
            return i != 0;
        }
    }

    /**
     * Reports the forceUpdate object saved by init as an LCMUpdater through onUpdate and returns
     * true. Returns false when init received none.
     */
    public static boolean checkUpdate() {
        LCMLog.w(TAG, "Check update!");
        if(mForceUpdate == null) {
            LCMLog.w(TAG, "No update!");
            return false;
        } else {
            LCMLog.w(TAG, "Has update!");
            String targetAppVersion = mForceUpdate.optString("targetAppVersion");
            String downloadUrl = mForceUpdate.optString("downloadUrl");
            boolean canSkip = mForceUpdate.optBoolean("canSkip");
            int urlType = mForceUpdate.optInt("urlType");
            String fileMD5 = mForceUpdate.optString("fileMd5");
            String updateDescription = mForceUpdate.optString("description");
            String patchUrl = mForceUpdate.optString("patchUrl");
            String patchMd5 = mForceUpdate.optString("patchMd5");
            LCMUpdater updater = new LCMUpdater(mActivity, targetAppVersion, downloadUrl, canSkip, urlType, fileMD5, updateDescription, patchUrl, patchMd5);
            mEventHandler.onUpdate(updater);
            return true;
        }
    }

    /**
     * Resets everything tied to the signed-in user: token and user in the application, store
     * account fields, credential, activation code and capability. Then stops the session timer and
     * push work. The logout listener calls it before onLogoutComplete.
     */
    private static void cleanLoginInfo(Activity activity) {
        if(application != null) {
            application.setAccessToken(null);
            application.setUser(null);
        }

        if(storeAccountInfo != null) {
            storeAccountInfo.setFrom(null);
            storeAccountInfo.setStoreCredential(null);
            storeAccountInfo.setStoreUserId(null);
        }

        credential = null;
        setAuthCode(null);
        capability = null;
        if(tm != null) {
            tm.closeTimer();
        }

        if(pushProvider != null) {
            pushProvider.stopWork(activity);
        }

    }

    /**
     * Clears activeCodeM only when one is set, so the log line marks a real clear.
     */
    private static void clearActivationCode() {
        if(!Utils.isEmpty(activeCodeM)) {
            LCMLog.w(TAG, "Clear activate code!");
            setAuthCode(null);
        }

    }

    /**
     * Merges two sources and sends the result to LCMBankTask.recovery: purchases whose server
     * notify failed, saved locally as JSON strings, and the store's recovery list. The local set
     * is deleted once the recovery call completes.
     */
    private static void combineStoreAndNotify(Set<String> localNotifyErrorTracks, JSONObject recoveryResponse) {
        LCMLog.d(TAG, "=======>Combine notify-error purchases and store-recovery purchases");
        try {
            // A null response, a missing recoveryList and an empty one are all normalized to
            // {recoveryList: []}, so the branches below can read the array without null checks.
            if(recoveryResponse == null || recoveryResponse.optJSONArray("recoveryList") == null || recoveryResponse.optJSONArray("recoveryList").length() == 0) {
                recoveryResponse = new JSONObject();
                recoveryResponse.put("recoveryList", new JSONArray());
            }

            JSONObject json = new JSONObject();
            // Four cases. Nothing local and nothing from the store gives an empty list. Only a
            // store list is used as is. Only local entries are parsed into a new array. When both
            // exist, local entries are appended to the store's own array, so 3 store entries plus
            // 2 local ones send 5.
            if((localNotifyErrorTracks == null || localNotifyErrorTracks.size() == 0) && recoveryResponse.optJSONArray("recoveryList").length() == 0) {
                json.put("recoveryList", new JSONArray());
            } else if((localNotifyErrorTracks == null || localNotifyErrorTracks.size() == 0) && recoveryResponse.optJSONArray("recoveryList").length() > 0) {
                json = recoveryResponse;
            } else if(localNotifyErrorTracks != null && localNotifyErrorTracks.size() >= 0 && recoveryResponse.optJSONArray("recoveryList").length() == 0) {
                JSONArray jArr = new JSONArray();
                Iterator<String> iterator = localNotifyErrorTracks.iterator();

                while(iterator.hasNext()) {
                    String localNotifyErrorTrack = iterator.next();
                    // Each saved string must be a JSON object. One malformed entry throws, the
                    // catch below logs it, and nothing is sent this round.
                    jArr.put(new JSONObject(localNotifyErrorTrack));
                }

                json.put("recoveryList", jArr);
            } else if(localNotifyErrorTracks != null && localNotifyErrorTracks.size() >= 0 && recoveryResponse.optJSONArray("recoveryList").length() > 0) {
                JSONArray recoveryList = recoveryResponse.optJSONArray("recoveryList");
                Iterator<String> iterator = localNotifyErrorTracks.iterator();

                while(iterator.hasNext()) {
                    String localNotifyErrorTrack = iterator.next();
                    recoveryList.put(new JSONObject(localNotifyErrorTrack));
                }

                json.put("recoveryList", recoveryList);
            } else {
                json.put("recoveryList", new JSONArray());
            }

            recoveryResponse = json;
            LCMLog.d(TAG, "Purchases need to be recovered: " + recoveryResponse.toString());
            // Skips the server call entirely when the merged list is empty.
            if(recoveryResponse != null && recoveryResponse.optJSONArray("recoveryList") != null && recoveryResponse.optJSONArray("recoveryList").length() != 0) {
                LCMBankTask.getInstance(mActivity).recovery(recoveryResponse, new LCMBankTask.OnRecovery() {
                    public void onComplete(JSONObject response) {
                        String status = response.optString("status");
                        String message = response.optString("message");
                        // The local set is deleted on completion whatever status and message hold.
                        // On error it is kept for a later attempt.
                        LCMSDK.deleteNotifyErrorPurchase();
                    }

                    public void onError(String errorMsg) {
                    }
                });
            } else {
                LCMLog.d(TAG, "No purchase need to be recovered");
            }
        } catch (JSONException e) {
            LCMLog.e(TAG, "Error in recovery", e);
        }

    }

    /**
     * Second half of login. Collects device data through getCapabilities, then creates a session
     * with the stored credential. Success stores token and user, starts push, tracking and the
     * session timer, unblocks resume and reports onLoginComplete. Failures are mapped by HTTP
     * status to onActivation or onSessionError.
     */
    public static void createSession() {
        getCapabilities(mActivity).start(new com.sydelix.lcm.permission.async.Callback<JSONObject>() {
            // If collecting device data fails, the user sees the error text as a toast. 1000 ms
            // later the activity is finished and the process exits; no EventHandler callback is
            // made.
            public void onError(Exception e) {
                LCMLog.e(LCMSDK.TAG, e.getMessage(), e);
                LCMSDK.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LCMSDK.mActivity, e.getMessage(), 0).show();
                    }
                });
                LCMSDK.mTimerHandler.postDelayed(new Runnable() {
                    public void run() {
                        LCMSDK.mActivity.finish();
                        System.exit(0);
                    }
                }, 1000L);
            }

            public void onResult(JSONObject result) {
                LCMSDK.capability = result;
                LCMSessionTask.getInstance(LCMSDK.mActivity).createSession(LCMSDK.credential, LCMSDK.capability, new LCMSessionTask.OnSessionListener() {
                    public void onSuccess(JSONObject response) {
                        LCMLog.d(LCMSDK.TAG, "createSession success , response: " + response.toString());
                        LCMLog.d(LCMSDK.TAG, "createSession success , storeAccountInfo: " + LCMSDK.storeAccountInfo.toString());
                        // This request has used the activation code, so it is cleared whether or
                        // not the server accepted it.
                        LCMSDK.clearActivationCode();
                        String accessToken = response.optString("accessToken");
                        JSONObject userInfoJson = response.optJSONObject("userInfo");
                        if(userInfoJson != null) {
                            User user = User.parseFromJson(userInfoJson.toString());
                            // The server's store user id and type are copied into
                            // storeAccountInfo. That object also holds the credential, device
                            // token and advertising id, and it replaces the user's store account.
                            LCMSDK.storeAccountInfo.setStoreUserId(user.getStoreAccount().getStoreUserId());
                            LCMSDK.storeAccountInfo.setStoreType(user.getStoreAccount().getStoreType());
                            user.setStoreAccount(LCMSDK.storeAccountInfo);

                            try {
                                // Tracking is initialized for this user id. A failure here is only
                                // printed, and login goes on.
                                TrackManager.init(LCMSDK.mActivity, HostConfig.getInstance().getDomain(), String.valueOf(user.getUserId()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            LCMLog.d(LCMSDK.TAG, "initToken received");
                            if(LCMSDK.application != null) {
                                LCMSDK.application.setAccessToken(accessToken);
                                LCMSDK.application.setUser(user);
                            }

                            if(LCMSDK.storeProvider != null) {
                                LCMSDK.storeProvider.storeTrack(LCMSDK.mActivity, null);
                            }

                            if(LCMSDK.pushProvider != null) {
                                LCMLog.i(LCMSDK.TAG, "Do initPushNotification(Services will be initiated now).");
                                LCMSDK.pushProvider.initPushNotification(LCMSDK.mActivity, new PushMessageProvider.PushMessageListener() {
                                    public void onMessageSent(String messageId) {
                                        LCMLog.d(LCMSDK.TAG, "OnMessageSent.\nmsgId: " + messageId);
                                    }

                                    public void onDeletedMessages() {
                                        LCMLog.d(LCMSDK.TAG, "OnDeletedMessages.");
                                    }

                                    public void onDeviceTokenRefresh(String deviceToken) {
                                        LCMLog.d(LCMSDK.TAG, "onDeviceTokenRefresh.\ndeviceToken: " + deviceToken);
                                        LCMSDK.storeAccountInfo.setDeviceToken(deviceToken);
                                        LCMSDK.doUploadDeviceToken(LCMSDK.mActivity, deviceToken);
                                    }

                                    public void onMessageReceived(String clientMessageId, String message, String extras) {
                                        LCMLog.d(LCMSDK.TAG, "OnMessageReceived.\nfrom: " + clientMessageId + "\nmessage: " + message + "\nextras: " + extras);
                                        LCMSDK.mEventHandler.onRemoteMessage(message, extras);
                                    }

                                    public void onSendError(String clientMessageId, String errorMessage) {
                                        LCMLog.d(LCMSDK.TAG, "onSendError.\nmsgId: " + clientMessageId + "\nerror: " + errorMessage);
                                    }
                                });
                            }

                            // The periodic session refresh starts only once a session exists, and
                            // resume is unblocked at the same moment.
                            LCMSDK.tm.startTimer();
                            LCMLog.d(LCMSDK.TAG, "createSession finished successfully, unblock resume!");
                            LCMSDK.shouldBlockResume(false);
                            try {
                                // If the credential JSON has credential.yybLoadSession equal to
                                // the string true, the method returns here. Session, timer and
                                // push are set up, but no advertising events, onLoginComplete or
                                // push check follow. A credential that is not JSON is only
                                // printed, and the normal path continues.
                                if(LCMSDK.credential != null) {
                                    JSONObject credentialJson = (new JSONObject(LCMSDK.credential)).getJSONObject("credential");
                                    LCMLog.i(LCMSDK.TAG, "getyybLoadSession-----credentialJson=" + credentialJson);
                                    if(credentialJson.has("yybLoadSession")) {
                                        String yybLoadSession = credentialJson.getString("yybLoadSession");
                                        if(yybLoadSession.equals("true")) {
                                            LCMLog.i(LCMSDK.TAG, "channel YYB inGame relogin , no need notificate game ");
                                            return;
                                        }
                                    }

                                    LCMLog.i(LCMSDK.TAG, "channel YYB NormalLogin need notificate game ");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // For each advertising provider created during init, sends a register
                            // event when the store marked this user new, then a login event. The
                            // name compared below selects the one provider that also gets
                            // onRegister and onLogin calls. An error for one provider is printed
                            // and the loop moves on.
                            if(LCMSDK.advTypeList != null) {
                                Iterator<String> iterator = LCMSDK.advTypeList.iterator();

                                while(iterator.hasNext()) {
                                    String advType = iterator.next();

                                    try {
                                        JSONObject eventParams = new JSONObject();
                                        eventParams.put("userid", user.getUserId());
                                        if(advType.equals("TalkingData")) {
                                            // newUserFlag comes from the store credential
                                            // extension. The comparison ignores case, so TRUE or
                                            // True also count.
                                            if(!TextUtils.isEmpty(LCMSDK.storeAccountInfo.getNewUserFlag()) && LCMSDK.storeAccountInfo.getNewUserFlag().equalsIgnoreCase("true")) {
                                                AdvertisementProvider.getInstance(LCMSDK.mActivity, advType).onRegister(String.valueOf(user.getUserId()));
                                                AdvertisementProvider.getInstance(LCMSDK.mActivity, advType).trackEvent(LCMSDK.mActivity, "trackRegister", eventParams);
                                                LCMLog.i(LCMSDK.TAG, "talkingdata onRegister , user is new User");
                                            }

                                            AdvertisementProvider.getInstance(LCMSDK.mActivity, advType).onLogin(String.valueOf(user.getUserId()));
                                            LCMLog.i(LCMSDK.TAG, "talkingdata onLogin");
                                        } else {
                                            if(!TextUtils.isEmpty(LCMSDK.storeAccountInfo.getNewUserFlag()) && LCMSDK.storeAccountInfo.getNewUserFlag().equalsIgnoreCase("true")) {
                                                AdvertisementProvider.getInstance(LCMSDK.mActivity, advType).trackEvent(LCMSDK.mActivity, "trackRegister", eventParams);
                                                LCMLog.i(LCMSDK.TAG, "adType : " + advType + " --> onRegister , user is new User");
                                            }

                                            AdvertisementProvider.getInstance(LCMSDK.mActivity, advType).trackEvent(LCMSDK.mActivity, "trackLogin", eventParams);
                                            LCMLog.i(LCMSDK.TAG, "adType : " + advType + " -->onRegister , user is new User");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The game learns of the login before pending push messages are
                            // delivered and store tracks are sent.
                            LCMSDK.mEventHandler.onLoginComplete(accessToken, user);
                            LCMSDK.checkPushNotification(LCMSDK.mActivity);
                            TrackManager.storeTrack(LCMSDK.mActivity);
                        } else {
                            // A response without userInfo is treated as a session error, even if
                            // it carries an access token.
                            LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_SESSION_ERROR));
                        }

                    }

                    public void onError(VolleyError error) {
                        LCMLog.e(LCMSDK.TAG, "createSession error: " + Utils.getErrorMsgFromVolleyError(error));
                        // The code is copied before clearActivationCode so the 410 case can still
                        // tell whether one was sent.
                        String activeCode = LCMSDK.activeCodeM;
                        clearActivationCode();
                        // Without a network response, the status falls back to the
                        // LCM_NETWORK_ERROR code, which reaches the default branch.
                        int httpCode = LCMError.ErrorType.LCM_NETWORK_ERROR.getErrorCode();
                        if(error.networkResponse != null) {
                            httpCode = error.networkResponse.statusCode;
                        }

                        switch(httpCode) {
                            case 409:
                                // 409 means a frozen user. An error body of exactly 0 gives the
                                // temporary freeze type; any other body gives the permanent one.
                                LCMError onSessionError = !"0".equals(Utils.getErrorMsgFromVolleyError(error))?new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT):new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY);
                                LCMSDK.mEventHandler.onSessionError(onSessionError);
                                break;
                            case 410:
                                LCMLog.e(LCMSDK.TAG, "errorCode:" + httpCode + ", so an activation code is needed.");
                                LCMLog.e(LCMSDK.TAG, "activeCodeM" + activeCode);
                                // A 410 after a code was sent means that code was rejected, so the
                                // user is told before the activation screen appears again.
                                if(!TextUtils.isEmpty(activeCode)) {
                                    Utils.showLongToast(LCMSDK.mActivity, LCMSDK.R.getString("lcm_activate_error"));
                                }

                                try {
                                    // The error body is expected to be JSON with layout_json,
                                    // which builds the activation screen. If it cannot be parsed,
                                    // the case falls back to AUTH_SESSION_ERROR.
                                    String errorBody = Utils.getErrorMsgFromVolleyError(error);
                                    JSONObject errJson = new JSONObject(errorBody);
                                    String errMsg = errJson.optString("err_msg");
                                    String layoutJson = errJson.optString("layout_json");
                                    LCMActivation activation = new LCMActivation(LCMSDK.mActivity, layoutJson);
                                    LCMSDK.mEventHandler.onActivation(activation);
                                } catch (Exception ex) {
                                    LCMLog.e(LCMSDK.TAG, "Activation code is needed, but error encountered getting layoutJson", ex);
                                    LCMSDK.mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_ERROR));
                                }
                                break;
                            default:
                                LCMSDK.mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_ERROR));
                        }

                    }
                });
            }
        });
    }

    /**
     * Removes the saved set of notify-failed purchases by writing null under
     * lcm_notify_error_purchases, the key that queryNotifyErrorPurchase reads.
     */
    private static void deleteNotifyErrorPurchase() {
        LCMLog.d(TAG, "=======>Delete notify-error purchases from SharedPreferences");
        PreferencesUtils spUtil = new PreferencesUtils(mActivity);
        spUtil.setCommonStringSet("lcm_notify_error_purchases", null);
    }

    /**
     * Runs the store's real-name flow and maps its result codes. 6001 reports success with no
     * error, 6002 a cancel the game may skip, 6003 a cancel it may not skip. Any other code, or a
     * missing store provider, leaves the callback uncalled.
     */
    public static void doRealNameAuth(Activity activity, final OnRealNameListener callback) {
        if(storeProvider == null) {
            LCMLog.e(TAG, "store provider is null, cannot get real name auth.");
        } else {
            storeProvider.doRealNameAuth(activity, new StoreProvider.OnRealNameListener() {
                public void onComplete(String userId, int errCode, String errMsg) {
                    LCMLog.i(LCMSDK.TAG, "doRealNameAuth onComplete.result:" + userId + ", errCode:" + errCode + ", errMsg:" + errMsg);
                    switch(errCode) {
                        case 6001:
                            callback.onComplete(userId, null);
                            break;
                        case 6002:
                            callback.onComplete(userId, new LCMError(LCMError.ErrorType.REAL_NAME_CANCEL_AND_CAN_SKIP));
                            break;
                        case 6003:
                            callback.onComplete(userId, new LCMError(LCMError.ErrorType.REAL_NAME_CANCEL_AND_NOT_SKIP));
                    }

                }
            });
        }

    }

    /**
     * Sends a refreshed push device token to the server; the result is only logged.
     */
    private static void doUploadDeviceToken(Activity activity, String deviceToken) {
        LCMLog.d(TAG, "doUploadDeviceToken()");
        UploadTokenTask.getInstance(activity.getApplication()).uploadDeviceToken(deviceToken, new UploadTokenTask.OnUploadToken() {
            public void onSuccess(JSONObject response) {
                LCMLog.d(LCMSDK.TAG, "UploadDeviceToken success. response: " + response);

                try {
                    String status = response.getString("status");
                    String message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public void onError(String errorMsg) {
                LCMLog.e(LCMSDK.TAG, "UploadDeviceToken error. errorMsg: " + errorMsg);
            }
        });
    }

    /**
     * Only a BitmapDrawable can be converted. Any other drawable yields null, which makes
     * zoomSplash return null and showSplashView show no splash.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        } else {
            return null;
        }
    }

    /**
     * Downloads the agreement for the given version. Non-empty content is saved with the version
     * the server returned, then shown. Empty content means no agreement applies, so login starts
     * directly. A failed request goes to onSessionError.
     */
    private static void fetchAgreement(int agreeVersionByInit) {
        LCMAgreementTask.getInstance(mActivity).fetchAgreement(agreeVersionByInit, new LCMAgreementTask.FetchAgreementListener() {
            public void onSuccess(JSONObject response) {
                LCMLog.d(LCMSDK.TAG, "fetch agreement success. response=" + response);
                String agreementContent = null;
                int agreementVersion = 0;
                if(response != null) {
                    agreementContent = response.optString("agreementContent");
                    agreementVersion = response.optInt("agreementVersion");
                }

                if(!TextUtils.isEmpty(agreementContent)) {
                    LCMLog.d(LCMSDK.TAG, "Server finds matched agreement, show agreement dialog.");
                    if(LCMSDK.spUtil == null) {
                        LCMSDK.spUtil = new PreferencesUtils(LCMSDK.mActivity);
                    }

                    LCMLog.d(LCMSDK.TAG, "Store agreement into SharedPreferences. \nversion: " + agreementVersion + "\ncontent: " + agreementContent);
                    // The saved version and content let the next start use case 1 of
                    // checkAgreement when the version has not changed. The checked flag itself is
                    // written only when the user accepts.
                    LCMSDK.spUtil.setCommonInt("lcm_agreement_version", agreementVersion);
                    LCMSDK.spUtil.setCommonString("lcm_agreement_content", agreementContent);
                    LCMSDK.showAgreementDialog(agreementContent);
                } else {
                    LCMLog.w(LCMSDK.TAG, "Server can not find matched agreement, go on directly.");
                    LCMSDK.login();
                }

            }

            public void onError(LCMError error) {
                LCMLog.e(LCMSDK.TAG, "fetch agreement error. error=" + error);
                LCMSDK.mEventHandler.onSessionError(error);
            }
        });
    }

    /**
     * Null before init has set the application, and after logout.
     */
    public static String getAccessToken() {
        return application != null?application.getAccessToken():null;
    }

    /**
     * An empty string after init when appInfo has no affcode. Stays null before init, and when
     * appInfo failed to load.
     */
    public static String getAffcode() {
        return affcode;
    }

    /**
     * Fetches every user id tied to this account. The callback gets the list with a null error, or
     * null with AUTH_GET_ALL_USER_IDS_ERROR.
     */
    public static void getAllUserIds(Activity activity, final OnGetAllUserIdsComplete onGetAllUserIdsComplete) {
        LCMAuthorizationTask.getInstance(activity).getAllUserIds(new LCMAuthorizationTask.GetAllUserIdsListener() {
            public void onSuccess(List<IdBean> userId) {
                LCMLog.d(LCMSDK.TAG, "getAllUserIds success.");
                onGetAllUserIdsComplete.onComplete(userId, null);
            }

            public void onError(VolleyError error) {
                LCMLog.e(LCMSDK.TAG, "getAllUserIds error. errorMsg: " + Utils.getErrorMsgFromVolleyError(error));
                onGetAllUserIdsComplete.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_ALL_USER_IDS_ERROR));
            }
        });
    }

    /**
     * Timeline of the returned set: fade in from 500 ms to 1500 ms with deceleration, hold, then
     * fade out from 2000 ms to 3000 ms with acceleration. The false argument keeps each child's
     * own interpolator.
     */
    private static Animation getAnimation() {
        AlphaAnimation alphaAnimationIn = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimationIn.setInterpolator(new DecelerateInterpolator());
        alphaAnimationIn.setStartOffset(500L);
        alphaAnimationIn.setDuration(1000L);
        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.0F, 0.0F);
        alphaAnimationOut.setInterpolator(new AccelerateInterpolator());
        alphaAnimationOut.setStartOffset(2000L);
        alphaAnimationOut.setDuration(1000L);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimationIn);
        animationSet.addAnimation(alphaAnimationOut);
        return animationSet;
    }

    /**
     * Builds the capability JSON sent with createSession: static device and app fields first, then
     * an async chain that adds identifiers one by one. With READ_PHONE_STATE granted, the chain is
     * IMEI, IMSI, MAC, network type, Android id. Without it, IMEI and IMSI are skipped and the
     * chain starts at MAC.
     */
    private static AsyncJob<JSONObject> getCapabilities(Context activity) {
        // appInfo's appVersion wins. The manifest version name is used only when it is empty.
        String appVersion = appInfo.get(AppInfoKeyEnum.APPVERSION);
        if(TextUtils.isEmpty(appVersion)) {
            LCMLog.d(TAG, "\'appVersion\' not set in appinfo.conf, get versionName from Manifest.xml");
            appVersion = Utils.getVersionName(mActivity);
        }

        Capability entity = new Capability();
        entity.setProductId(application.getProductId());
        entity.setBundleId(Utils.getPackageName(activity));
        // The signature field is filled from getSignatureMD5 here, not from the signatureSHA1
        // field that appInfo's md5 entry can override.
        entity.setSignatureSHA1(Utils.getSignatureMD5(activity));
        entity.setApiProvider(storeInfoMap.get("apiProvider"));
        entity.setStoreType(storeInfoMap.get("storeType"));
        entity.setGoogleClientId("");
        entity.setAdvertisingId(storeAccountInfo.getAdvertisingId());
        entity.setDeviceToken(storeAccountInfo.getDeviceToken());
        entity.setAppVersion(appVersion);
        // The same literal that getSDKVersion returns and init logs, so all three places change
        // together.
        entity.setSdkVersion("RC9.5.6");
        entity.setSandbox(sandbox);
        entity.setStage(false);
        entity.setEnv(appInfo.get(AppInfoKeyEnum.ENV));
        entity.setManufacturer(Utils.getManufacturer());
        entity.setDeviceName(Utils.getDeviceName());
        entity.setOsVersion(Utils.getOSVersion());
        entity.setLocale(Utils.getLocale(activity));
        entity.setCarrier(Utils.getCarrier(activity));
        entity.setDeviceWidth(Utils.getDeviceWidth(activity));
        entity.setDeviceHeight(Utils.getDeviceHeight(activity));
        entity.setTimeZoneName(Utils.getTimeZoneName());
        entity.setTimeZoneOffset(Utils.getTimeZoneOffset());
        entity.setIdfa(Build.SERIAL);
        entity.setRegion(region);
        entity.setAffcode(affcode);
        entity.setActiveCodeM(activeCodeM);
        entity.setDeviceLanguage(Locale.getDefault().getLanguage());
        LCMLog.d(TAG, "Set activeCode into capability. activeCode:" + activeCodeM);
        // Each flatMap stores the previous step's value into entity and starts the next lookup, so
        // the JSON is built only after the last step. The shared entity object carries the values
        // between steps.
        return (!PermissionUtils.checkPermission(mActivity, "android.permission.READ_PHONE_STATE")?PermissionUtils.getMacAddress(mActivity):PermissionUtils.getIMEI(mActivity).flatMap(new Func<String, AsyncJob<String>>() {
            public AsyncJob<String> call(String args) {
                entity.setImei(args);
                return PermissionUtils.getIMSI(LCMSDK.mActivity);
            }
        }).flatMap(new Func<String, AsyncJob<String>>() {
            public AsyncJob<String> call(String args) {
                entity.setImsi(args);
                return PermissionUtils.getMacAddress(LCMSDK.mActivity);
            }
        })).flatMap(new Func<String, AsyncJob<String>>() {
            public AsyncJob<String> call(String args) {
                entity.setMac(args);
                return PermissionUtils.getNetworkType(LCMSDK.mActivity);
            }
        }).flatMap(new Func<String, AsyncJob<String>>() {
            public AsyncJob<String> call(String args) {
                entity.setNetworkType(args);
                return PermissionUtils.getAndroidId(LCMSDK.mActivity);
            }
        }).flatMap(new Func<String, AsyncJob<JSONObject>>() {
            public AsyncJob<JSONObject> call(String args) {
                entity.setAndroidId(args);
                // The finished entity becomes the job's result, delivered to createSession's
                // onResult.
                return AsyncJob.wrapper(entity.toJson());
            }
        });
    }

    /**
     * Returns the signed-in user, or null before init and after logout.
     */
    public static User getCurrentUser() {
        if(application == null) {
            LCMLog.e(TAG, "LCMApplication is null, maybe not initialized yet!");
            return null;
        }
        return application.getUser_2();
    }

    /**
     * Debug mode comes first from the private preference file, where setDebugMode writes true or
     * false. Only when no value is stored does the manifest meta-data debugLog decide. No
     * activity, no meta-data or a lookup failure gives false.
     */
    public static boolean getDebugMode() {
        if(mActivity != null) {
            SharedPreferences sp = mActivity.getSharedPreferences("dena_lcm_debug_log.cfg", 0);
            String debug_log = sp.getString("lcm_debug_mode", "");

            try {
                if(!TextUtils.isEmpty(debug_log)) {
                    // Any stored text other than true, ignoring case, parses to false.
                    boolean isDebug = Boolean.parseBoolean(debug_log);
                    LCMLog.e(TAG, "debug node :isDebug:" + isDebug);
                    return isDebug;
                }

                ApplicationInfo applicationInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
                if(applicationInfo != null && applicationInfo.metaData != null) {
                    return applicationInfo.metaData.getBoolean("debugLog");
                }

                LCMLog.e(TAG, "no meta-data \'debugLog\' set, please check your AndroidManifest.xml");
            } catch (PackageManager.NameNotFoundException e) {
                LCMLog.e(TAG, "no debug log");
            }
        }

        return false;
    }

    /**
     * Created on first use and then reused.
     */
    private static Map<String, String> getHostConfigClassMap() {
        if(hostConfigClassMap == null) {
            hostConfigClassMap = new HostConfigClassMap();
        }

        return hostConfigClassMap;
    }

    public static Activity getLCMActivity() {
        return mActivity;
    }

    /**
     * The same literal that getCapabilities sends as sdkVersion.
     */
    public static String getSDKVersion() {
        return "RC9.5.6";
    }

    /**
     * First step of the login chain after login. Gets a credential from the store, then the store
     * account details, then calls createSession. Each failure is reported as the network error
     * when offline, and as a credential error otherwise.
     */
    private static void getStoreCredential() {
        LCMLog.d(TAG, "Invoke getStoreCredential()");
        LCMLog.d(TAG, "Get into getStoreCredential flow, block resume!");
        storeProvider.getStoreCredential(mActivity, new StoreProvider.OnGetCredential() {
            public void onGetToken(String extension, String credential) {
                LCMLog.d(LCMSDK.TAG, "getStoreCredential success. \nextension=" + extension);

                try {
                    // The credential is stored before the extension is parsed, so it is kept even
                    // when parsing fails.
                    LCMSDK.credential = credential;
                    JSONObject extensionJson = new JSONObject(extension);
                    // from is required: a missing key or a non-JSON extension throws and ends the
                    // flow with AUTH_STORE_CREDENTIAL_ERROR. newUserFlag is optional.
                    String from = extensionJson.getString("from");
                    String newUserFlag = extensionJson.optString("newUserFlag");
                    LCMSDK.storeAccountInfo = new StoreAccount();
                    LCMSDK.storeAccountInfo.setFrom(from);
                    LCMSDK.storeAccountInfo.setNewUserFlag(newUserFlag);
                    LCMSDK.storeAccountInfo.setStoreCredential(credential);
                } catch (JSONException e) {
                    LCMLog.e(LCMSDK.TAG, "Error getting \'from\' from \'extension\'.", e);
                    LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                    return;
                }

                LCMSDK.storeProvider.getStoreAccount(LCMSDK.mActivity, new StoreProvider.OnGetStoreAccount() {
                    public void onSuccess(String storeUserId, String deviceToken, String advertisingId) {
                        LCMLog.d(LCMSDK.TAG, "getStoreAccount success. \nstoreUserId: " + storeUserId + "\ndeviceToken: " + deviceToken + "\nadvertisingId: " + advertisingId);
                        LCMSDK.storeAccountInfo.setAdvertisingId(advertisingId);
                        // Only a non-empty device token from the store is stored.
                        if(!TextUtils.isEmpty(deviceToken)) {
                            LCMSDK.storeAccountInfo.setDeviceToken(deviceToken);
                        }

                        LCMSDK.storeAccountInfo.setStoreType(LCMSDK.storeType);
                        LCMSDK.storeAccountInfo.setStoreUserId(storeUserId);
                        LCMSDK.createSession();
                    }

                    // When online, failing to read the store account does not stop login:
                    // createSession still runs with the credential alone.
                    public void onError(int errorCode, String errorMsg) {
                        LCMLog.e(LCMSDK.TAG, "getStoreAccounterrorCode: " + errorCode + "; errorMsg: " + errorMsg);
                        if(NetworkUtils.getInstance(LCMSDK.mActivity).isOnline()) {
                            LCMSDK.createSession();
                        } else {
                            LCMSDK.mEventHandler.onSessionError(LCMSDK.LCMERROR_NETWORK_NOT_CONNECT);
                        }

                    }
                });
            }

            public void onError(int errorCode, String errorMsg) {
                LCMLog.d(LCMSDK.TAG, "getStoreCredential error: " + errorMsg);
                if(NetworkUtils.getInstance(LCMSDK.mActivity).isOnline()) {
                    LCMLog.d(LCMSDK.TAG, "getStoreCredential flow finished with failure, unblock resume!");
                    // 5555 is the store's code for a missing account and matches
                    // GOOGLE_ACCOUNT_NOT_LOGIN_ERROR_CODE.
                    if(errorCode == 5555) {
                        LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT));
                    } else {
                        LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                    }
                } else {
                    LCMSDK.mEventHandler.onSessionError(LCMSDK.LCMERROR_NETWORK_NOT_CONNECT);
                }

            }
        });
    }

    public static void hideMenubar(Activity activity) {
        LCMLog.i(TAG, "hideMenubar");
        if(storeProvider != null) {
            storeProvider.hideMenubar(activity);
        }

    }

    /**
     * Main setup. Records the activity and handler, shows an optional splash, loads appInfo,
     * selects server hosts and creates the push provider. Then asks the server for store type and
     * settings. The asynchronous reply builds the ad and store providers and triggers
     * onInitComplete, which waits until the splash timer has also finished.
     */
    public static void init(final Activity activity, final LCMSDK.EventHandler eventHandler) {
        Log.i(TAG, "init");
        // A repeated call returns without calling the handler again.
        if(isSDKInited) {
            LCMLog.i(TAG, "LCMSDK has inited,return");
        } else {
            isSDKInited = true;
            if(LCMERROR_NETWORK_NOT_CONNECT == null) {
                LCMERROR_NETWORK_NOT_CONNECT = new LCMError(LCMError.ErrorType.LCM_NETWORK_ERROR);
            }

            LCMLog.init(activity);
            TraceManager.init(activity);
            // Resume is blocked from the start, so pause and resume refresh nothing until a
            // session has been created.
            shouldBlockResume(true);
            sessionErrCount = 0;
            // A null activity or handler ends in the IllegalArgumentException below.
            if(activity != null && eventHandler != null) {
                requestQueue = VolleyManager.getInstance(activity).getRequestQueue();
                mEventHandler = eventHandler;
                mActivity = activity;
                R = SPResource.getInstance(mActivity);
                application = (LCMApplication) activity.getApplication();
                advTypeList = new ArrayList<>();
                activity.getWindow().setFlags(1024, 1024);
                // showSplashView adds the splash image over the content and returns whether it
                // did. The image view is kept in mSplashIv and handed to LCMInitializer.
                hasSplash = showSplashView(activity);
                LCMLog.d(TAG, "hasSplash:" + hasSplash);
                if(hasSplash) {
                    splashTimer = new Timer();
                    // Runs on the Timer's background thread 2000 ms after init, which is why the
                    // callback goes through runOnUiThread. If the init reply has not arrived yet,
                    // only the flag is set, and the reply path delivers onInitComplete instead.
                    TimerTask splashTask = new TimerTask() {
                        public void run() {
                            LCMSDK.isSplashComplete = true;
                            if(LCMSDK.isInitComplete) {
                                LCMLog.d(LCMSDK.TAG, "isSplashComplete --- callback to onInitComplete.");
                                final LCMInitializer lcmInitialization = new LCMInitializer(activity, null, LCMSDK.beforeLoginAnnouncement, LCMSDK.mSplashIv);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        LCMSDK.mEventHandler.onInitComplete(lcmInitialization);
                                    }
                                });
                            }

                        }
                    };
                    splashTimer.schedule(splashTask, 2000L);
                }

                initTimerHandler();
                mDBHelper = new LCMDBHelper(activity);
                // loadAppInfo may return null. changeAppEnvironment then returns early, and the
                // null branch below substitutes an empty map with version 1.0.
                appInfo = application.loadAppInfo();
                changeAppEnvironment();
                registerClipEvents();
                // Computed before appInfo is checked, so a signature exists even when appInfo
                // failed to load.
                signatureSHA1 = Utils.getSignatureMD5(mActivity);
                String version;
                if(appInfo == null) {
                    appInfo = new HashMap<>();
                    version = "1.0";
                } else {
                    // affcode defaults to an empty string and region is upper-cased. sandbox
                    // parses with Boolean.parseBoolean, so a missing or misspelled value means
                    // false.
                    affcode = appInfo.get(AppInfoKeyEnum.AFFCODE);
                    if(affcode == null) {
                        affcode = "";
                    }

                    region = Utils.toUpperCase(appInfo.get(AppInfoKeyEnum.REGION));
                    sandbox = Boolean.parseBoolean(appInfo.get(AppInfoKeyEnum.SANDBOX));
                    environment = appInfo.get(AppInfoKeyEnum.ENV);
                    storeType = appInfo.get(AppInfoKeyEnum.STORETYPE);
                    version = appInfo.get(AppInfoKeyEnum.APPVERSION);
                    // A non-empty md5 entry in appInfo replaces the signature computed from the
                    // package.
                    if(!TextUtils.isEmpty(appInfo.get(AppInfoKeyEnum.MD5))) {
                        signatureSHA1 = appInfo.get(AppInfoKeyEnum.MD5);
                    }

                    // Any env other than dev, live or stage, including none, becomes live; prod,
                    // for example, turns into live.
                    if(TextUtils.isEmpty(environment) || !"dev".equals(environment) && !"live".equals(environment) && !"stage".equals(environment)) {
                        environment = "live";
                    }
                }

                LCMLog.i(TAG, "****************************** INFO ******************************");
                LCMLog.i(TAG, "sdkVersion: RC9.5.6");
                LCMLog.i(TAG, "packageName: " + activity.getPackageName());
                LCMLog.i(TAG, "appInfo: " + appInfo);
                LCMLog.i(TAG, "Signature MD5: " + signatureSHA1);
                LCMLog.i(TAG, "****************************** INFO ******************************");
                application.setRegion(region);
                application.setSandbox(sandbox);
                application.setSignatureSHA1(signatureSHA1);
                LCMLog.e(TAG, "############################### change environment #######################");
                LCMLog.i(TAG, " change environment sandbox ==: " + sandbox);
                LCMLog.i(TAG, " change environment   env   ==: " + environment);
                LCMLog.e(TAG, "############################### change environment #######################");
                // Current values are saved under the CONFIG_* keys so that changeAppEnvironment
                // applies them on the next start.
                sLCMToolsSpUtil = new LCMToolsSpUtil(application);
                sLCMToolsSpUtil.setCommonString("CONFIG_SANDBOX", appInfo.get(AppInfoKeyEnum.SANDBOX));
                sLCMToolsSpUtil.setCommonString("CONFIG_ENV", environment);
                sLCMToolsSpUtil.setCommonString("CONFIG_APP_VERSION", version);
                // Host configuration must exist before any server request, so it is set up here,
                // ahead of getStoreType below.
                initServerConfig(region, sandbox, environment);
                // A missing push provider is only logged. init continues, and later push calls are
                // skipped by their null checks.
                if(initPushProvider(activity)) {
                    pushProvider.onCreate(activity);
                } else {
                    LCMLog.w(TAG, "No Push Message Provider Instance initiated, Push function can not run properly!");
                }

                logoutListener = new StoreProvider.OnLogoutListener() {
                    public void onLogout(String extra) {
                        LCMLog.i(LCMSDK.TAG, "logout success");
                        LCMLog.i(LCMSDK.TAG, "logout extra:" + extra);
                        LCMSDK.cleanLoginInfo(LCMSDK.mActivity);
                        LCMSDK.mEventHandler.onLogoutComplete(extra);
                    }
                };
                // Handles the init/getStoreType reply. A non-JSON body, a store provider that
                // cannot be created, or a request error each reset isSDKInited and report
                // onInitComplete with an error.
                LCMAuthorizationTask.GetStoreTypeListener getStoreTypeListener = new LCMAuthorizationTask.GetStoreTypeListener() {
                    public void onSuccess(String getStoreTypeResponse) {
                        LCMLog.d(LCMSDK.TAG, "auth/init success. √∫: " + getStoreTypeResponse);

                        JSONObject joStoreType;
                        try {
                            joStoreType = new JSONObject(getStoreTypeResponse);
                        } catch (JSONException e) {
                            LCMLog.e(LCMSDK.TAG, e.getMessage(), e);
                            LCMSDK.resetIsSDKInit();
                            LCMSDK.mEventHandler.onInitComplete(new LCMInitializer(new LCMError(LCMError.ErrorType.AUTH_STORE_TYPE_ERROR)));
                            return;
                        }

                        String productId = joStoreType.optString("productId");
                        // A storeType given in appInfo wins. The server's value is used only when
                        // appInfo has none, and is then written back into appInfo.
                        if(TextUtils.isEmpty(LCMSDK.storeType)) {
                            LCMSDK.storeType = joStoreType.optString(AppInfoKeyEnum.STORETYPE);
                            LCMSDK.appInfo.put(AppInfoKeyEnum.STORETYPE, LCMSDK.storeType);
                        }

                        String apiProvider = joStoreType.optString("apiProvider");
                        LCMSDK.mForceUpdate = joStoreType.optJSONObject("forceUpdate");
                        LCMSDK.advsJsonArray = joStoreType.optJSONArray("advs");
                        int linkOrLoadFirst = joStoreType.optInt("linkLoadFront");
                        LCMSDK.agreementVersion = joStoreType.optInt("agreementVersion", 0);
                        int isMigration = joStoreType.optInt("isMigration", 0);
                        // Any non-zero linkLoadFront sets the application's first-to-link-or-load
                        // flag; 0 or absent clears it.
                        if(linkOrLoadFirst != 0) {
                            LCMSDK.application.setFirstToLinkOrLoad(true);
                        } else {
                            LCMSDK.application.setFirstToLinkOrLoad(false);
                        }

                        // May be null; LCMInitializer and checkBeforeLoginAnnouncement both
                        // receive it as it is.
                        LCMSDK.beforeLoginAnnouncement = joStoreType.optJSONObject("announcement");
                        LCMSDK.storeInfoMap.put("apiProvider", apiProvider);
                        LCMSDK.storeInfoMap.put("storeType", LCMSDK.storeType);
                        LCMSDK.application.setStoreInfoMap(LCMSDK.storeInfoMap);
                        LCMSDK.application.setProductId(productId);
                        // A repayFlag of exactly 1 enables the repay path in recover.
                        LCMSDK.application.setRepayFlag(joStoreType.optInt("repayFlag") == 1);
                        LCMLog.i(LCMSDK.TAG, "mmmmmmmmmmmmmmmmmmmmmmmmmmm:" + (joStoreType.optInt("repayFlag") == 1) + "");
                        LCMSDK.initAdProvider(LCMSDK.mActivity, LCMSDK.advsJsonArray);
                        // Extra settings for the store provider, sent as a JSON string: the host
                        // domain and isMigration as a boolean, so isMigration 1 becomes true.
                        JSONObject extra = new JSONObject();

                        try {
                            extra.put("domain", HostConfig.getInstance().getDomain());
                            extra.put("isMigration", isMigration == 1);
                        } catch (Exception e) {
                            LCMLog.e(LCMSDK.TAG, "StoreProvider.getInstance extra generate error.", e);
                        }

                        try {
                            LCMSDK.storeProvider = StoreProvider.getInstance(activity, LCMSDK.storeInfoMap, extra.toString());
                        } catch (StoreProviderException e) {
                            LCMLog.e(LCMSDK.TAG, e.getMessage(), e);
                            LCMSDK.resetIsSDKInit();
                            LCMSDK.mEventHandler.onInitComplete(new LCMInitializer(new LCMError(LCMError.ErrorType.AUTH_STORE_PROVIDER_ERROR)));
                            return;
                        }

                        // getInstance may return null for an unknown provider, which is reported
                        // the same way as an exception.
                        if(LCMSDK.storeProvider == null) {
                            LCMSDK.resetIsSDKInit();
                            String errMsg = "Can not find StoreProvider. apiProvider = " + apiProvider;
                            LCMLog.e(LCMSDK.TAG, errMsg);
                            LCMSDK.mEventHandler.onInitComplete(new LCMInitializer(new LCMError(LCMError.ErrorType.AUTH_STORE_PROVIDER_ERROR)));
                        } else {
                            LCMSDK.storeProvider.onCreate(activity);
                            LCMSDK.storeProvider.setOnLogoutListener(LCMSDK.mActivity, LCMSDK.logoutListener);
                            // isInitComplete is set before the splash flag is checked, so a splash
                            // timer that fires after this point sees it and delivers the callback.
                            LCMSDK.isInitComplete = true;
                            LCMInitializer initialization;
                            // Without a splash, the callback goes out at once. With a finished
                            // splash, it goes out here and the timer is cancelled. With a splash
                            // still running, nothing happens here and the timer task delivers it.
                            if(!LCMSDK.hasSplash) {
                                initialization = new LCMInitializer(activity, null, LCMSDK.beforeLoginAnnouncement, LCMSDK.mSplashIv);
                                LCMSDK.mEventHandler.onInitComplete(initialization);
                            } else if(LCMSDK.isSplashComplete) {
                                LCMLog.d(LCMSDK.TAG, "isInitComplete --- callback to onInitComplete.");
                                initialization = new LCMInitializer(activity, null, LCMSDK.beforeLoginAnnouncement, LCMSDK.mSplashIv);
                                LCMSDK.mEventHandler.onInitComplete(initialization);
                                if(LCMSDK.splashTimer != null) {
                                    LCMSDK.splashTimer.cancel();
                                }
                            }
                        }

                    }

                    public void onError(VolleyError error) {
                        LCMSDK.resetIsSDKInit();
                        LCMLog.e(LCMSDK.TAG, "init/getStoreType error: " + error);
                        LCMSDK.mEventHandler.onInitComplete(new LCMInitializer(new LCMError(error, LCMError.ErrorType.AUTH_STORE_TYPE_ERROR)));
                    }
                };
                // Starts the asynchronous init request; init returns before any EventHandler
                // callback.
                LCMAuthorizationTask.getInstance(activity).getStoreType(getStoreTypeListener);
            } else {
                LCMLog.e(TAG, "Host activity or eventHandler could not be null.");
                throw new IllegalArgumentException("Host activity or eventHandler could not be null.");
            }
        }
    }

    /**
     * Overload that sets a permission explanation dialog and requests only the default
     * permissions.
     */
    public static void init(final Activity activity, final LCMSDK.EventHandler eventHandler, Dialog permissionDialog) {
        init(activity, eventHandler, null, permissionDialog);
    }

    public static void init(final Activity activity, final LCMSDK.EventHandler eventHandler, Map<String, Boolean> permissions) {
        init(activity, eventHandler, permissions, null);
    }

    /**
     * Requests runtime permissions first and runs the two-argument init in the completion
     * callback. READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE are always
     * added with true, overwriting any entries the caller put for them. A map passed by the caller
     * is changed in place.
     */
    public static void init(final Activity activity, final LCMSDK.EventHandler eventHandler, Map<String, Boolean> perms, Dialog permissionDialog) {
        if(permissionDialog != null) {
            PermissionUtils.setPermissionInfoDialog(permissionDialog);
        }

        if(perms == null) {
            perms = new HashMap<>();
        }

        perms.put("android.permission.READ_PHONE_STATE", true);
        perms.put("android.permission.WRITE_EXTERNAL_STORAGE", true);
        perms.put("android.permission.READ_EXTERNAL_STORAGE", true);
        registerPermissions(activity, perms, new LCMSDK.OnRegisterPermissionListener() {
            public void onRegisterPermissionsComplete(String... permissions) {
                LCMSDK.init(activity, eventHandler);
            }
        });
    }

    /**
     * Creates one advertising provider per advs element and records its advType only when
     * getInstance returns one. A JSON error on one element skips just that element. adProvider
     * ends up holding the last provider created.
     */
    private static void initAdProvider(final Activity activity, JSONArray providerJsonArray) {
        if(providerJsonArray != null) {
            LCMLog.i(TAG, "Start to initiate advertisement providers. advsJsonArray=" + providerJsonArray);

            for(int i = 0; i < providerJsonArray.length(); ++i) {
                try {
                    JSONObject advJson = (JSONObject)providerJsonArray.get(i);
                    String advType = advJson.optString("advType");
                    adProvider = AdvertisementProvider.getInstance(activity, advType);
                    if(adProvider != null) {
                        adProvider.init(activity, advJson);
                        advTypeList.add(advType);
                    }
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Initiating advertisement provider failed.", e);
                }
            }
        }

    }

    /**
     * Both overloads only store the dialog in PermissionUtils, which uses it for later permission
     * requests.
     */
    public static void initPermissionDescriptionDialog(Activity activity, String title, String msgText, String btnText) {
        PermissionUtils.setPermissionInfoDialog(PermissionDefaultDialog.create(activity, title, msgText, btnText));
    }

    public static void initPermissionDescriptionDialog(Dialog dialog) {
        PermissionUtils.setPermissionInfoDialog(dialog);
    }

    /**
     * Region CN asks Utils.getPushType for the push type; every other region uses google. Returns
     * whether a provider instance could be created.
     */
    private static boolean initPushProvider(Activity activity) {
        String pushMessageType = "google";
        if("CN".equals(region)) {
            pushMessageType = Utils.getPushType(mActivity);
        }

        LCMLog.i(TAG, "Do initPushProvider(Services have not initiated yet). pushMessageType: " + pushMessageType);
        pushProvider = PushMessageProvider.getInstance(activity, pushMessageType);
        if(pushProvider != null) {
            return true;
        } else {
            String errMsg = "Can not instantiate PushMessageProvider. pushMessageType = " + pushMessageType;
            LCMLog.e(TAG, errMsg);
            return false;
        }
    }

    /**
     * Picks the HostConfig class for the region and builds it through its (boolean sandbox, String
     * env) constructor. Any reflection failure, including an unknown or null region, is only
     * printed, and HostConfig.setInstance then receives null.
     */
    private static void initServerConfig(String region, boolean sandbox, String env) {
        String className = getHostConfigClassMap().get(region);
        LCMLog.i(TAG, "************************ initServerConfig ************************");
        LCMLog.i(TAG, "className: " + className);
        LCMLog.i(TAG, "sandbox: " + sandbox);
        LCMLog.i(TAG, "environment: " + env);
        HostConfig instance = null;

        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(new Class[]{Boolean.TYPE, String.class});
            instance = (HostConfig)constructor.newInstance(new Object[]{Boolean.valueOf(sandbox), env});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        HostConfig.setInstance(instance);
        LCMLog.i(TAG, "domain: " + (instance != null ? instance.getDomain() : null));
        LCMLog.i(TAG, "************************ initServerConfig ************************");
    }

    /**
     * Handler for the session timer: messages with what 0 refresh the session while a user is
     * signed in. The no-argument Handler binds to the looper of the thread running init, so its
     * messages are handled there.
     */
    private static void initTimerHandler() {
        mTimerHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 0:
                        if(LCMSDK.application != null && LCMSDK.application.getUser_2() != null) {
                            LCMLog.d(LCMSDK.TAG, "Update session every 3 minutes.");
                            LCMSDK.updateSession("update");
                        } else {
                            LCMLog.w(LCMSDK.TAG, "Update session every 3 minutes. Not logged in yet, skip updateSession");
                        }
                    // Case 0 has no break, so control continues here and super.handleMessage runs
                    // for it as well.
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // 180000 ms is the 3 minutes named in the log text.
        tm = new TimerManager(mTimerHandler, 180000, 180000);
    }

    /**
     * Reads the flag set from linkLoadFront in the init reply.
     */
    public static boolean isFirstToLinkOrLoad() {
        return application.isFirstToLinkOrLoad();
    }

    /**
     * Builds the regex .*keyword+.* for each keyword and stops at the first match. The + repeats
     * only the keyword's last character, and each dot in a keyword matches any character. The test
     * therefore means "contains the keyword", with dots as wildcards; lcmsdktools matches "open
     * lcmsdktoolss now".
     */
    public static boolean isMatchClipboard(String fromClipboard, String[] matchStrings) {
        boolean is = false;
        String[] patterns = matchStrings;
        int count = matchStrings.length;

        for(int index = 0; index < count; ++index) {
            String matchString = patterns[index];
            String pattern = ".*" + matchString + "+.*";
            if(Pattern.compile(pattern).matcher(fromClipboard).matches()) {
                is = true;
                break;
            }
        }

        return is;
    }

    public static boolean isSandbox() {
        return sandbox;
    }

    /**
     * Returns false when there is no store provider, otherwise the store's own answer.
     */
    public static boolean isUserNeedRealNameRegister(Activity activity) {
        LCMLog.i(TAG, "isUserNeedRealNameRegister");
        boolean needRealNameRegister = false;
        if(storeProvider == null) {
            LCMLog.e(TAG, "store provider is null, cannot get real name auth.");
        } else {
            needRealNameRegister = storeProvider.isUserNeedRealNameRegister(activity);
            LCMLog.i(TAG, "isUserNeedRealNameRegister:" + needRealNameRegister);
        }

        return needRealNameRegister;
    }

    /**
     * Checks connectivity, blocks resume refreshes, then starts getStoreCredential. When offline
     * it reports the shared network error and does nothing else.
     */
    public static void login() {
        LCMLog.i(TAG, "login");
        if(NetworkUtils.getInstance(mActivity).isOnline()) {
            shouldBlockResume(true);
            getStoreCredential();
        } else {
            mEventHandler.onSessionError(LCMERROR_NETWORK_NOT_CONNECT);
        }

    }

    /**
     * Resume is blocked before the store logs out, so no refresh runs for a user who is leaving.
     * The login state itself is cleared in the logout listener once the store confirms.
     */
    public static void logout() {
        LCMLog.i(TAG, "logout");
        LCMLog.d(TAG, "set mBlockResume in method \'logout\'");
        shouldBlockResume(true);
        if(storeProvider == null) {
            LCMLog.e(TAG, "store provider is null");
        } else {
            storeProvider.logout(mActivity);
        }

    }

    /**
     * Forwards the result to every social provider, then the store provider, then PermissionUtils,
     * so each can pick up its own request codes.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCMLog.i(TAG, "onActivityResult()");
        if(application != null && application.getAllSocialProviders() != null && !application.getAllSocialProviders().isEmpty()) {
            Iterator<Map.Entry<String, SocialProvider>> iterator = application.getAllSocialProviders().entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, SocialProvider> entry = iterator.next();
                if(entry.getValue() != null) {
                    entry.getValue().onActivityResult(activity, requestCode, resultCode, data);
                }
            }
        }

        if(storeProvider != null) {
            storeProvider.onActivityResult(activity, requestCode, resultCode, data);
        }

        PermissionUtils.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Lets the store provider and any open update, agreement, announcement or permission dialog
     * lay out again for the new configuration.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        LCMLog.d(TAG, "onConfigurationChanged()");
        if(storeProvider != null) {
            storeProvider.onConfigurationChanged(activity, newConfig);
        }

        LCMUpdateDialog.onConfigurationChanged(newConfig);
        if(LCMAgreementDialog.getInstance() != null) {
            LCMAgreementDialog.getInstance().onConfigurationChanged(newConfig);
        }

        if(LCMAnnouncementDialog.getInstance() != null) {
            LCMAnnouncementDialog.getInstance().onConfigurationChanged(newConfig);
        }

        if(PermissionDefaultDialog.getInstance() != null) {
            PermissionDefaultDialog.getInstance().onConfigChanged(newConfig);
        }

    }

    /**
     * Tears down in order: tracing, timer, pending Volley requests tagged request_tag, and the
     * download service if it is running. Then the store and push providers, which are set to null,
     * then permissions, application data and the clipboard listener.
     */
    public static void onDestroy(Activity activity) {
        LCMLog.i(TAG, "onDestroy()");
        TraceManager.onDestroy();
        if(tm != null) {
            tm.releaseTimer();
        }

        if(requestQueue != null) {
            requestQueue.cancelAll("request_tag");
        }

        LCMLog.w(TAG, "Cancel all of the unfinished volley requests!");
        if(Utils.isServiceRunning(activity, DownloadService.class.getName())) {
            LCMLog.d(TAG, "Stop " + DownloadService.class.getSimpleName() + ".");
            activity.stopService(new Intent(activity, DownloadService.class));
        }

        if(storeProvider != null) {
            storeProvider.onDestroy(activity);
        }

        if(pushProvider != null) {
            pushProvider.onDestroy(activity);
        }

        LCMLog.w(TAG, "========> Start to clear providers!");
        LCMLog.d(TAG, "Clear store provider!");
        storeProvider = null;
        LCMLog.d(TAG, "Clear push provider!");
        pushProvider = null;
        PermissionUtils.onDestroy(activity);
        if(application != null) {
            application.clear();
        }

        if (mClipboardManager != null && mClipChangedListener != null) {
            mClipboardManager.removePrimaryClipChangedListener(mClipChangedListener);
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        LCMLog.i(TAG, "onNewIntent()");
        // The new intent is stored on the activity, so later getIntent calls, such as
        // checkPushNotification's notificationId lookup, see it.
        activity.setIntent(intent);
        if(storeProvider != null) {
            storeProvider.onNewIntent(intent);
        }

    }

    /**
     * onPause and onResume are thin aliases for the deprecated pause and resume.
     */
    public static void onPause(Activity activity) {
        pause(activity);
    }

    /**
     * This overload feeds PermissionUtils and the next one feeds the store provider; a host that
     * needs both has to call both.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if(storeProvider != null) {
            storeProvider.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }

    }

    public static void onRestart(Activity activity) {
        LCMLog.i(TAG, "onRestart()");
        if(storeProvider != null) {
            storeProvider.onRestart(activity);
        }

    }

    public static void onResume(Activity activity) {
        resume(activity);
    }

    public static void onStop(Activity activity) {
        LCMLog.i(TAG, "onStop()");
        if(storeProvider != null) {
            storeProvider.onStop(activity);
        }

    }

    /**
     * Applies a refreshed session. Parses userInfo, copies the store user id and type into
     * storeAccountInfo, attaches it to the new user, stores token and user, and reports
     * onSessionUpdate.
     */
    private static void onUpdateSessionSuccess(JSONObject response) {
        LCMLog.d(TAG, "updateSession success");
        String newAccessToken = response.optString("accessToken");
        JSONObject userInfoJson = response.optJSONObject("userInfo");
        User newUser = User.parseFromJson(userInfoJson.toString());
        storeAccountInfo.setStoreUserId(newUser.getStoreAccount().getStoreUserId());
        storeAccountInfo.setStoreType(newUser.getStoreAccount().getStoreType());
        newUser.setStoreAccount(storeAccountInfo);
        if(application != null) {
            application.setAccessToken(newAccessToken);
            application.setUser(newUser);
        }

        mEventHandler.onSessionUpdate(newAccessToken, newUser);
    }

    /**
     * Logs each element on its own line; a null or empty set logs nothing.
     */
    private static void outputStringSet(Set<String> stringSet) {
        if(stringSet != null && !stringSet.isEmpty()) {
            Iterator<String> iterator = stringSet.iterator();

            while(iterator.hasNext()) {
                String str = iterator.next();
                LCMLog.d(TAG, str);
            }
        }

    }

    /**
     * Forwards pause to the social, store and ad providers and stops the session timer. Unless
     * resume is blocked, a background thread refreshes the session with action pause when a user
     * is signed in.
     */
    @Deprecated
    public static void pause(Activity activity) {
        LCMLog.i(TAG, "pause");
        LCMLog.i(TAG, "mBlockResume:" + mBlockResume);
        if(activity == null) {
            LCMLog.e(TAG, "activity could not be null.");
            throw new IllegalArgumentException("activity could not be null.");
        } else {
            if(application != null && application.getAllSocialProviders() != null && !application.getAllSocialProviders().isEmpty()) {
                Iterator<Map.Entry<String, SocialProvider>> iterator = application.getAllSocialProviders().entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry<String, SocialProvider> entry = iterator.next();
                    if(entry.getValue() != null) {
                        entry.getValue().onPause(activity);
                    }
                }
            }

            if(storeProvider != null) {
                storeProvider.onPause(activity);
            }

            if(advTypeList != null) {
                Iterator<String> advTypeIterator = advTypeList.iterator();

                while(advTypeIterator.hasNext()) {
                    String advType = advTypeIterator.next();
                    AdvertisementProvider.getInstance(activity, advType).onPause(activity);
                }
            }

            if(tm != null) {
                tm.closeTimer();
                LCMLog.d(TAG, "stop auto update session task.");
            }

            if(mBlockResume) {
                LCMLog.w(TAG, "block resume, skip updateSession");
            } else {
                (new Thread(new Runnable() {
                    public void run() {
                        if(LCMSDK.application != null && LCMSDK.application.getUser_2() != null) {
                            LCMLog.d(LCMSDK.TAG, "pause / Already logged in, so update session.");
                            LCMSDK.updateSession("pause");
                        } else {
                            LCMLog.d(LCMSDK.TAG, "pause / Not logged in yet, do not update session.");
                        }

                    }
                })).start();
            }

            // PermissionUtils is told last, after the session refresh has been started.
            PermissionUtils.onPause(activity);
        }
    }

    /**
     * Returns the saved notify-failed purchases from the lcm_notify_error_purchases set; the
     * result may be null or empty.
     */
    private static Set<String> queryNotifyErrorPurchase() {
        LCMLog.d(TAG, "=======>Query notify-error purchases from SharedPreferences");
        PreferencesUtils spUtil = new PreferencesUtils(mActivity);
        Set<String> localNotifyErrorPurchases = spUtil.getCommonStringSet("lcm_notify_error_purchases");
        if(localNotifyErrorPurchases != null && !localNotifyErrorPurchases.isEmpty()) {
            LCMLog.d(TAG, "====================== LOCAL_NOTIFY_ERROR_PURCHASES START ======================");
            outputStringSet(localNotifyErrorPurchases);
            LCMLog.d(TAG, "====================== LOCAL_NOTIFY_ERROR_PURCHASES END ======================");
        } else {
            LCMLog.d(TAG, "No local notify-error purchases need to be recovered");
        }

        return localNotifyErrorPurchases;
    }

    /**
     * Asks the store to quit and relays its extra through onQuitComplete. Without a store
     * provider, no callback is made.
     */
    public static void quit() {
        LCMLog.i(TAG, "quit");
        if(storeProvider != null) {
            storeProvider.quit(mActivity, new StoreProvider.OnQuitListener() {
                public void onQuitComplete(String extra) {
                    LCMLog.i(LCMSDK.TAG, "onQuitComplete");
                    LCMLog.i(LCMSDK.TAG, "quit:" + extra);
                    LCMSDK.mEventHandler.onQuitComplete(extra);
                }
            });
        }

    }

    /**
     * Plain recovery path: collects the skus and runs storeRecovery. A null or empty list is only
     * logged.
     */
    private static void recover(Activity activity, List<VCBundle> vcBundles) {
        LCMLog.d(TAG, "recovery()");
        if(vcBundles != null && vcBundles.size() != 0) {
            List<String> skuList = new ArrayList<>();
            Iterator<VCBundle> iterator = vcBundles.iterator();

            while(iterator.hasNext()) {
                VCBundle vcBundle = iterator.next();
                skuList.add(vcBundle.getSku());
            }

            storeRecovery(activity, skuList);
        } else {
            LCMLog.e(TAG, "VCBundle list not specified");
        }

    }

    /**
     * Uses the repay flow only when the init reply set repayFlag to 1 and the stored store type is
     * GOOGLE. Every other case falls back to the plain recover above, which never calls
     * repayListener.
     */
    public static void recover(Activity activity, List<VCBundle> vcBundles, LCMSDK.OnRepayListener repayListener) {
        final Activity finalActivity = activity;
        LCMLog.d(TAG, "storeRepay()");
        if(application.getRepayFlag() && "GOOGLE".equals(application.getStoreInfoMap().get(AppInfoKeyEnum.STORETYPE))) {
            // The listener is required only on the repay path; a null one there throws
            // IllegalArgumentException.
            if(repayListener == null) {
                throw new IllegalArgumentException("OnRepayListener can not be null!!!");
            }

            if(vcBundles != null && vcBundles.size() != 0) {
                final List<String> skuList = new ArrayList<>();
                Iterator<VCBundle> iterator = vcBundles.iterator();

                while(iterator.hasNext()) {
                    VCBundle vcBundle = iterator.next();
                    skuList.add(vcBundle.getSku());
                }

                final LCMSDK.OnRepayListener finalRepayListener = repayListener;
                if(storeProvider != null) {
                    StoreProvider.OnStoreRepay onStoreRePay = new StoreProvider.OnStoreRepay() {
                        public void onSuccess(JSONObject response) {
                            LCMSDK.repayRecovery(response, finalActivity, skuList, finalRepayListener);
                        }

                        public void onError(int errorCode, String errorMsg) {
                            finalRepayListener.onError(errorCode, errorMsg);
                        }
                    };
                    // storeRePay's success response goes to repayRecovery, which completes the
                    // listener. With no store provider, nothing is called.
                    storeProvider.storeRePay(activity, skuList, onStoreRePay);
                }
            } else {
                LCMLog.e(TAG, "VCBundle list not specified");
            }
        } else {
            recover(activity, vcBundles);
        }

    }

    // Opens the LCMTools screen when a matching keyword is copied to the clipboard.
    private static void registerClipEvents() {
        // Registered once in init against the host activity's clipboard; onDestroy removes the
        // listener.
        mClipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        mClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                try {
                    Log.i(TAG, "onPrimaryClipChanged： 粘贴板 changed");
                    if (!mClipboardManager.hasPrimaryClip()) {
                        return;
                    }
                    ClipData data = mClipboardManager.getPrimaryClip();
                    // Only the first clip item's text is tested; a non-text clip gives null and is
                    // skipped.
                    if (data.getItemCount() > 0) {
                        CharSequence sequence = data.getItemAt(0).getText();
                        if (!TextUtils.isEmpty(sequence) && isMatchClipboard(sequence.toString(), CLIP_BOARD_MATCHS_STRINGs)) {
                            ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                            // If the tools activity already exists, its task is brought to the
                            // front; otherwise a new LCMTools activity is started. Any exception,
                            // such as the activity not being declared in the manifest, is logged.
                            if (activityManager != null && LCMTools.getActivity() != null) {
                                activityManager.moveTaskToFront(LCMTools.getActivity().getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                            } else {
                                Intent i = new Intent(mActivity, LCMTools.class);
                                mActivity.startActivity(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    LCMLog.e("LCMTools", "LCMTools is not register in Manifest . :: " + e.getMessage() );
                }
            }
        };
        mClipboardManager.addPrimaryClipChangedListener(mClipChangedListener);
    }

    /**
     * Thin adapter from PermissionUtils' listener type to this class's type. A null listener is
     * allowed and is simply not called.
     */
    public static void registerPermissions(final Activity activity, Map<String, Boolean> permissions, final OnRegisterPermissionListener typelessListener) {
        PermissionUtils.registerPermissions(activity, permissions, new PermissionUtils.OnRegisterPermissionListener() {
            public void onRegisterPermissionsComplete(String... permissions) {
                if(typelessListener != null) {
                    typelessListener.onRegisterPermissionsComplete(permissions);
                }

            }
        });
    }

    /**
     * Splits the store's repay response: notConsume is moved into a separate object, and the rest
     * is sent to LCMBankTask.repay. When the server answers status 0200, the notConsume data is
     * passed to storeNewRecovery, and the first recovered entry completes the listener.
     */
    private static void repayRecovery(final JSONObject resp, Activity activity, List<String> skuList, final LCMSDK.OnRepayListener onRepayListener) {
        JSONObject tempResp = new JSONObject();

        try {
            // resp.get throws when notConsume is missing, and the catch reports error 2003 with
            // "repay failure". resp itself loses the key, so the caller's object is changed.
            tempResp.put("notConsume", resp.get("notConsume"));
            resp.remove("notConsume");
            LCMLog.i(TAG, "repayRecovery response:" + resp);
            LCMBankTask.getInstance(activity).repay(resp, new LCMBankTask.OnNotifyListener() {
                public void onError(LCMError error) {
                    LCMLog.i(LCMSDK.TAG, "repay error, to do true consume" + error.getErrorMsg());
                    onRepayListener.onError(error.getErrorCode(), error.getErrorMsg());
                }

                public void onComplete(int code, int subCode, String status, String message) {
                    LCMLog.i(LCMSDK.TAG, "repay complete, to do true consume");
                    // Only the exact status 0200 continues. Any other status, or no store
                    // provider, ends here without calling onRepayListener.
                    if(status != null && status.length() == 4 && status.startsWith("0") && "0200".equals(status) && LCMSDK.storeProvider != null) {
                        StoreProvider.OnStoreRecovery lsnRecovery = new StoreProvider.OnStoreRecovery() {
                            public void onError(int errorCode, String errorMsg) {
                                LCMLog.i(LCMSDK.TAG, "onStoreRecovery error.");
                                onRepayListener.onError(errorCode, errorMsg);
                            }

                            public void onFinish(JSONObject response) {
                                LCMLog.i(LCMSDK.TAG, "onStoreRecovery finish. response:" + response);

                                try {
                                    // Only the first entry of recoveryList is reported, with its
                                    // transactionId and payInfo. An empty list or a missing field
                                    // calls no listener method.
                                    JSONArray recoveryList = response.getJSONArray("recoveryList");
                                    if(recoveryList != null && recoveryList.length() > 0) {
                                        JSONObject recovery = recoveryList.getJSONObject(0);
                                        LCMLog.i(LCMSDK.TAG, "on finish:" + recovery);
                                        String transactionId = recovery.getString("transactionId");
                                        JSONObject payInfo = recovery.getJSONObject("payInfo");
                                        LCMLog.i(LCMSDK.TAG, "payInfo:" + payInfo);
                                        onRepayListener.onComplete(transactionId, payInfo);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        };
                        LCMSDK.storeProvider.storeNewRecovery(activity, tempResp, lsnRecovery);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            onRepayListener.onError(2003, "repay failure");
        }

    }

    /**
     * Lets init run again after a failed init request.
     */
    private static void resetIsSDKInit() {
        isSDKInited = false;
    }

    /**
     * Replaces the account's user on the server. Both returned users get storeAccountInfo, and the
     * new token and user become current. The callback gets them with a null error, or all nulls
     * with AUTH_RESET_USER_ERROR.
     */
    public static void resetUser(Activity activity, final OnResetUserComplete onResetUserComplete) {
        LCMAuthorizationTask.getInstance(activity).resetUser(new LCMAuthorizationTask.ResetUserListener() {
            public void onSuccess(User oldUser, User newUser, String newAccessToken) {
                LCMLog.d(LCMSDK.TAG, "resetUser success.");
                oldUser.setStoreAccount(LCMSDK.storeAccountInfo);
                newUser.setStoreAccount(LCMSDK.storeAccountInfo);
                if(LCMSDK.application != null) {
                    LCMSDK.application.setAccessToken(newAccessToken);
                    LCMSDK.application.setUser(newUser);
                }

                onResetUserComplete.onComplete(oldUser, newUser, newAccessToken, null);
            }

            public void onError(VolleyError error) {
                LCMLog.e(LCMSDK.TAG, "resetUser error. errorMsg: " + Utils.getErrorMsgFromVolleyError(error));
                onResetUserComplete.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_RESET_USER_ERROR));
            }
        });
    }

    /**
     * Forwards resume to the social, store, push and ad providers and to PermissionUtils. When
     * resume is not blocked and a user is signed in, it restarts the session timer, delivers
     * pending push messages and refreshes the session with action resume.
     */
    @Deprecated
    public static void resume(Activity activity) {
        LCMLog.i(TAG, "resume");
        if(activity == null) {
            LCMLog.e(TAG, "activity could not be null.");
            throw new IllegalArgumentException("activity could not be null.");
        } else {
            if(application != null && application.getAllSocialProviders() != null && !application.getAllSocialProviders().isEmpty()) {
                Iterator<Map.Entry<String, SocialProvider>> iterator = application.getAllSocialProviders().entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry<String, SocialProvider> entry = iterator.next();
                    if(entry.getValue() != null) {
                        entry.getValue().onResume(activity);
                    }
                }
            }

            if(storeProvider != null) {
                storeProvider.onResume(activity);
            }

            if(pushProvider != null) {
                pushProvider.onResume(activity);
            }

            if(advTypeList != null) {
                Iterator<String> advTypeIterator = advTypeList.iterator();

                while(advTypeIterator.hasNext()) {
                    String advType = advTypeIterator.next();
                    AdvertisementProvider.getInstance(activity, advType).onResume(activity);
                }
            }

            PermissionUtils.onResume(activity);
            String logs = "";
            logs = logs + (mBlockResume?". Do nothing on resume.":". Do common resume.");
            LCMLog.i(TAG, "mBlockResume: " + mBlockResume + logs);
            if(!mBlockResume) {
                if(application != null && application.getUser_2() != null) {
                    LCMLog.d(TAG, "Already logged in during resume");
                    tm.startTimer();
                    checkPushNotification(activity);
                }

                // Exits before the refresh when nobody is signed in.
                if(application == null || application.getUser_2() == null) {
                    LCMLog.w(TAG, "resume / not logged in yet, skip updateSession");
                    return;
                }

                LCMLog.d(TAG, "resume / Already logged in, so update session.");
                updateSession("resume");
            }

        }
    }

    /**
     * Stores the code that getCapabilities sends with the next createSession; null clears it.
     */
    public static void setAuthCode(String authCode) {
        LCMLog.d(TAG, "Set Activation code:" + authCode);
        activeCodeM = authCode;
    }

    /**
     * Saves the choice as the text true or false, which getDebugMode reads before the manifest.
     * Without init's activity, the call does nothing.
     */
    public static void setDebugMode(boolean debugmode) {
        if(mActivity != null) {
            SharedPreferences settings = mActivity.getSharedPreferences("dena_lcm_debug_log.cfg", 0);
            SharedPreferences.Editor editor = settings.edit();
            if(!debugmode) {
                editor.putString("lcm_debug_mode", "false");
            } else {
                editor.putString("lcm_debug_mode", "true");
            }

            editor.apply();
        }

    }

    /**
     * Sends a game event three ways: a POST to the set-extra API with event_name, lid and value;
     * the raw pair to the store provider; and a trackLevel event to each advertising provider when
     * jsonExtra parses as a JSON object.
     */
    public static void setExtra(String event, String jsonExtra) {
        LCMLog.i(TAG, "setExtradata params, event:" + event + ",extraData: " + jsonExtra);
        // lid is an empty string when no user is signed in.
        String Lid = getCurrentUser() != null?String.valueOf(getCurrentUser().getUserId()):"";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("event_name", event);
            jsonObject.put("lid", Lid);
            // value is stored as the original string, not as nested JSON.
            jsonObject.put("value", jsonExtra);
        } catch (JSONException e) {
            LCMLog.e(TAG, "jsonExtra param is invalid!", e);
            return;
        }

        String jsonStr = jsonObject.toString();
        LCMLog.i(TAG, "event: " + event + "\njsonStr: " + jsonStr);
        String url = "";

        try {
            url = AuthApiConst.getSetExtraApi();
        } catch (LCMException e) {
            LCMLog.e(TAG, "get domain error.", e);
        }

        // An unavailable domain leaves url empty. The server post is then skipped, but the store
        // and ad steps below still run.
        if("".equals(url)) {
            LCMLog.e(TAG, "url is null, can not send data to L Server!");
        } else {
            LCMLog.d(TAG, "setExtradata url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(1, url, jsonObject, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    LCMLog.i(LCMSDK.TAG, "setExtradata response:" + response);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(LCMSDK.TAG, "setExtradata error" + error.getMessage(), error);
                }
            });
            VolleyManager.getInstance(mActivity).onRunHttp(request);
        }

        if(storeProvider != null) {
            storeProvider.setExtra(mActivity, event, jsonExtra);
        }

        try {
            // Text that is not a JSON object only prints a stack trace and skips the ad events.
            JSONObject extraJson = new JSONObject(jsonExtra);
            Iterator<String> iterator = advTypeList.iterator();

            while(iterator.hasNext()) {
                String adType = iterator.next();
                AdvertisementProvider.getInstance(mActivity, adType).trackEvent(mActivity, "trackLevel", extraJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts extraData to the track API after collecting device identifiers asynchronously. The
     * query is signed with a hash over user id, device info, type, product id and a fixed key.
     */
    public static void setTrackData(final String type, final JSONObject extraData) {
        final StringBuilder deviceInfoBuilder = new StringBuilder();
        AsyncJob<String> asyncJob;
        // deviceInfo always has four dot-separated fields. With READ_PHONE_STATE it is
        // imsi.imei.mac.androidId. Without it, the leading dot and the mac step's dot give
        // ..mac.androidId, leaving the first two fields empty.
        if(!PermissionUtils.checkPermission(mActivity, "android.permission.READ_PHONE_STATE")) {
            deviceInfoBuilder.append(".");
            asyncJob = PermissionUtils.getMacAddress(mActivity);
        } else {
            asyncJob = PermissionUtils.getIMSI(mActivity).flatMap(new Func<String, AsyncJob<String>>() {
                public AsyncJob<String> call(String imsi) {
                    deviceInfoBuilder.append(imsi);
                    return PermissionUtils.getIMEI(LCMSDK.mActivity);
                }
            }).flatMap(new Func<String, AsyncJob<String>>() {
                public AsyncJob<String> call(String imei) {
                    deviceInfoBuilder.append(".");
                    deviceInfoBuilder.append(imei);
                    return PermissionUtils.getMacAddress(LCMSDK.mActivity);
                }
            });
        }

        asyncJob.flatMap(new Func<String, AsyncJob<String>>() {
            public AsyncJob<String> call(String mac) {
                deviceInfoBuilder.append(".");
                deviceInfoBuilder.append(mac);
                return PermissionUtils.getAndroidId(LCMSDK.mActivity);
            }
        }).start(new com.sydelix.lcm.permission.async.Callback<String>() {
            public void onResult(String result) {
                deviceInfoBuilder.append(".");
                deviceInfoBuilder.append(result);
                LCMLog.i(LCMSDK.TAG, "setTrackData params, type:" + type + ",extraData: " + extraData.toString());
                String Lid = LCMSDK.getCurrentUser() != null?String.valueOf(LCMSDK.getCurrentUser().getUserId()):"";
                String productId = LCMSDK.application.getProductId();
                String deviceInfo = deviceInfoBuilder.toString();
                String tokenKey = "TRACK_SIGN_KEY_PLACEHOLDER";
                // The signed string is Lid, deviceInfo, type and productId in that order, followed
                // by tokenKey, and it is hashed by MD5.encode2Hex.
                String sign = MD5.encode2Hex(Lid + deviceInfo + type + productId + tokenKey);
                String url = "";

                try {
                    url = AuthApiConst.getTrackDataApi();
                } catch (LCMException e) {
                    LCMLog.e(LCMSDK.TAG, "get domain error.", e);
                }

                if("".equals(url)) {
                    LCMLog.e(LCMSDK.TAG, "url is null, can not send data to L Server!");
                } else {
                    // Example: for product 100, type login and user 7, the URL ends in
                    // 100/login?lid=7&deviceInfo=...&sign=... with each value appended as it is.
                    String finalUrl = url + productId + "/" + type + "?lid=" + Lid + "&deviceInfo=" + deviceInfo + "&sign=" + sign;
                    LCMLog.d(LCMSDK.TAG, "setTrackData url: " + finalUrl);
                    LCMJsonObjectRequest request = new LCMJsonObjectRequest(1, finalUrl, extraData, new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            LCMLog.i(LCMSDK.TAG, "setTrackData response:" + response);
                        }
                    }, new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMSDK.TAG, "setTrackData error" + error.getMessage(), error);
                        }
                    });
                    VolleyManager.getInstance(LCMSDK.mActivity).onRunHttp(request);
                }

            }

            public void onError(Exception e) {
                LCMLog.e(LCMSDK.TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Sets the flag that pause and resume check before refreshing the session.
     */
    public static void shouldBlockResume(boolean blockResume) {
        LCMLog.w(TAG, "Set mBlockResume to :" + blockResume);
        mBlockResume = blockResume;
    }

    /**
     * Opens the app's account screen through an implicit action limited to this package. If no
     * activity handles it, a short toast is shown instead.
     */
    public static void showAccount(Activity activity) {
        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());
        intent.setAction("com.dena.lcm.account");
        ResolveInfo ri = activity.getPackageManager().resolveActivity(intent, 0);
        if(ri == null) {
            Utils.showShortToast(activity, R.getString("lcm_account_not_find_msg"));
        } else {
            activity.startActivity(intent);
        }

    }

    /**
     * Shows the agreement without a cancel listener. Accepting marks lcm_agreement_checked true
     * and starts login.
     */
    private static void showAgreementDialog(String agreementContent) {
        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(LCMSDK.spUtil == null) {
                    LCMSDK.spUtil = new PreferencesUtils(LCMSDK.mActivity);
                }

                LCMSDK.spUtil.setCommonBoolean("lcm_agreement_checked", true);
                LCMSDK.login();
            }
        };
        LCMAgreementDialog.showDialog(mActivity, null, agreementContent, null, acceptListener, null, null, false);
    }

    /**
     * Configures the customer-service provider with the API domain and a lifecycle listener that
     * routes its pause and resume to this class, so the session refresh follows that screen too.
     * The screen is shown even if the domain lookup failed.
     */
    public static void showCS(Activity activity) {
        try {
            CustomerServiceProvider.getInstance(activity).setDomain(AuthApiConst.getDomain());
            CustomerServiceProvider.getInstance(activity).setLifeCycleListener(new CustomerServiceProvider.LifeCycleListener() {
                public void onPause(Activity activity) {
                    LCMSDK.pause(activity);
                }

                public void onResume(Activity activity) {
                    LCMSDK.resume(activity);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "get domain error.", e);
        }

        CustomerServiceProvider.getInstance(activity).showCS(activity);
    }

    /**
     * Both showMenubar overloads do nothing without a store provider; location is passed through
     * unchanged.
     */
    public static void showMenubar(Activity activity) {
        LCMLog.i(TAG, "showMenubar");
        if(storeProvider != null) {
            storeProvider.showMenubar(activity);
        }

    }

    public static void showMenubar(Activity activity, int location) {
        LCMLog.i(TAG, "showMenubar");
        if(storeProvider != null) {
            storeProvider.showMenubar(activity, location);
        }

    }

    /**
     * Adds a full-screen image over the activity's content, using the portrait or landscape splash
     * drawable scaled by zoomSplash, and returns whether a splash is in place. A second call with
     * an existing view returns true without adding another one.
     */
    private static boolean showSplashView(Activity activity) {
        LCMLog.d(TAG, "lcm showSplashView");
        if(mSplashIv == null) {
            boolean isLandscape = activity.getResources().getConfiguration().orientation == 2;
            Drawable d = null;
            if(!isLandscape) {
                d = zoomSplash(R.getDrawable("lcm_splash_p"));
                if(d != null) {
                    mSplashIv = new ImageView(activity);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
                    mSplashIv.setLayoutParams(params);
                    mSplashIv.setScaleType(ImageView.ScaleType.FIT_XY);
                    mSplashIv.setImageDrawable(d);
                    activity.addContentView(mSplashIv, params);
                    return true;
                }
            } else {
                d = zoomSplash(R.getDrawable("lcm_splash_l"));
                if(d != null) {
                    mSplashIv = new ImageView(activity);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
                    mSplashIv.setLayoutParams(params);
                    mSplashIv.setScaleType(ImageView.ScaleType.FIT_XY);
                    mSplashIv.setImageDrawable(d);
                    activity.addContentView(mSplashIv, params);
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Asks the store to consume the purchase described by info, using its transactionId, and
     * forwards the outcome to onConsume with the same info object.
     */
    private static void startConsume(final JSONObject info, final OnConsume onConsume) {
        LCMLog.d(TAG, "startConsume : ");
        storeProvider.consume(mActivity, info, info.optString("transactionId"), new StoreProvider.OnConsume() {
            public void onConsumeComplete() {
                LCMLog.d(LCMSDK.TAG, "consume  success:" + info.toString());
                onConsume.success(info);
            }

            public void onConsumeError() {
                LCMLog.d(LCMSDK.TAG, "consume  error:" + info.toString());
                onConsume.error(info);
            }
        });
    }

    /**
     * Whether the store recovery finishes or fails, the locally saved notify-failed purchases are
     * still merged and sent. On failure a null response is passed, so only the local ones are
     * used.
     */
    private static void storeRecovery(Activity activity, List<String> skuList) {
        LCMLog.d(TAG, "storeRecovery()");
        if(storeProvider != null) {
            StoreProvider.OnStoreRecovery onStoreRecovery = new StoreProvider.OnStoreRecovery() {
                public void onFinish(JSONObject response) {
                    LCMLog.d(LCMSDK.TAG, "storeRecovery onFinish(). response=" + response);
                    Set<String> localNotifyErrorTracks = LCMSDK.queryNotifyErrorPurchase();
                    LCMSDK.combineStoreAndNotify(localNotifyErrorTracks, response);
                }

                public void onError(int errorCode, String errorMsg) {
                    LCMLog.d(LCMSDK.TAG, "storeRecovery onError(). errorMsg=" + errorMsg);
                    Set<String> localNotifyErrorTracks = LCMSDK.queryNotifyErrorPurchase();
                    LCMSDK.combineStoreAndNotify(localNotifyErrorTracks, null);
                }
            };
            storeProvider.storeRecovery(activity, skuList, onStoreRecovery);
        }

    }

    /**
     * Switches to another user id on the server. Handled like resetUser, with
     * AUTH_SWITCH_USER_ERROR on failure.
     */
    public static void switchUser(Activity activity, String userId, final LCMSDK.OnSwitchUserComplete onSwitchUserComplete) {
        LCMAuthorizationTask.getInstance(activity).switchUser(userId, new LCMAuthorizationTask.SwitchUserListener() {
            public void onSuccess(User oldUser, User newUser, String newAccessToken) {
                LCMLog.d(LCMSDK.TAG, "switchUser success.");
                oldUser.setStoreAccount(LCMSDK.storeAccountInfo);
                newUser.setStoreAccount(LCMSDK.storeAccountInfo);
                if(LCMSDK.application != null) {
                    LCMSDK.application.setAccessToken(newAccessToken);
                    LCMSDK.application.setUser(newUser);
                }

                onSwitchUserComplete.onComplete(oldUser, newUser, newAccessToken, null);
            }

            public void onError(VolleyError error) {
                LCMLog.e(LCMSDK.TAG, "switchUser error. errorMsg: " + Utils.getErrorMsgFromVolleyError(error));
                onSwitchUserComplete.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_SWITCH_USER_ERROR));
            }
        });
    }

    /**
     * Refreshes the session and maps errors by HTTP status: 403 reports AUTH_SESSION_OCCUPIED, 409
     * a freeze, and anything else counts toward sessionErrCount. Called from the timer, pause and
     * resume, each only while a user is signed in.
     */
    private static void updateSession(String action) {
        LCMSessionTask.getInstance(mActivity).updateSession(action, new LCMSessionTask.OnSessionListener() {
            public void onSuccess(JSONObject response) {
                LCMLog.d(LCMSDK.TAG, "Update session success, reset sessionErrCount to 0!");
                LCMSDK.sessionErrCount = 0;
                LCMSDK.onUpdateSessionSuccess(response);
            }

            public void onError(VolleyError error) {
                LCMLog.e(LCMSDK.TAG, "updateSession error: " + Utils.getErrorMsgFromVolleyError(error));
                int httpCode = LCMError.ErrorType.LCM_NETWORK_ERROR.getErrorCode();
                if(error.networkResponse != null) {
                    httpCode = error.networkResponse.statusCode;
                }

                // Example with the 3-minute timer alone: five failed refreshes in a row are
                // silent, the sixth reports AUTH_SESSION_ERROR, and the count starts again from 0.
                // One success in between resets it.
                switch(httpCode) {
                    case 403:
                        LCMLog.d(LCMSDK.TAG, "Update session error with \"AUTH_SESSION_OCCUPIED\", reset sessionErrCount to 0!");
                        LCMSDK.sessionErrCount = 0;
                        LCMSDK.mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_OCCUPIED));
                        break;
                    case 409:
                        // Same freeze mapping as in createSession: a body of exactly 0 is
                        // temporary, anything else permanent. sessionErrCount is left unchanged
                        // here.
                        LCMError onSessionError = !"0".equals(Utils.getErrorMsgFromVolleyError(error))?new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT):new LCMError(error, LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY);
                        LCMSDK.mEventHandler.onSessionError(onSessionError);
                        break;
                    default:
                        LCMLog.d(LCMSDK.TAG, "Update session error, not \"AUTH_SESSION_OCCUPIED\", increase sessionErrCount!");
                        ++LCMSDK.sessionErrCount;
                        if(LCMSDK.sessionErrCount == 6) {
                            LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_SESSION_ERROR));
                            LCMLog.d(LCMSDK.TAG, "onSessionError invoked already, reset sessionErrCount to 0!");
                            LCMSDK.sessionErrCount = 0;
                        }
                }

            }
        });
    }

    /**
     * Refresh variant that, on any error other than 403, recreates the store provider and runs
     * login again instead of counting failures. The domain string alone is passed as the
     * provider's extra argument. Success does not touch sessionErrCount.
     */
    private static void updateSessionWithRetryMechanism(final String action) {
        LCMSessionTask.getInstance(mActivity).updateSession(action, new LCMSessionTask.OnSessionListener() {
            public void onSuccess(JSONObject response) {
                LCMSDK.onUpdateSessionSuccess(response);
            }

            public void onError(VolleyError error) {
                LCMLog.e(LCMSDK.TAG, action + "/updateSession error: " + Utils.getErrorMsgFromVolleyError(error));
                int httpCode = LCMError.ErrorType.LCM_NETWORK_ERROR.getErrorCode();
                if(error.networkResponse != null) {
                    httpCode = error.networkResponse.statusCode;
                }

                if(httpCode == 403) {
                    LCMSDK.mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_OCCUPIED));
                } else {
                    LCMLog.d(LCMSDK.TAG, "Update session error, not \"AUTH_SESSION_OCCUPIED\", increase sessionErrCount!");

                    try {
                        LCMSDK.storeProvider = StoreProvider.getInstance(LCMSDK.mActivity, LCMSDK.storeInfoMap, HostConfig.getInstance().getDomain());
                        if(LCMSDK.storeProvider == null) {
                            LCMLog.e(LCMSDK.TAG, "storeProvider is null.");
                            LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                        } else {
                            LCMSDK.login();
                        }
                    } catch (Exception e) {
                        LCMLog.e(LCMSDK.TAG, e.getMessage(), e);
                        LCMSDK.mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                    }
                }

            }
        });
    }

    // Scales the splash bitmap so that it covers the whole screen.
    private static Drawable zoomSplash(Drawable drawable) {
        // Compares the bitmap with the screen size and scales it uniformly, keeping the aspect
        // ratio. The source bitmap is recycled once the scaled copy exists, so the input drawable
        // cannot be drawn afterwards.
        LCMLog.d(TAG, "lcm zoomSplash");
        Bitmap bitmap = drawableToBitmap(drawable);
        if(bitmap == null) {
            return null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            Matrix matrix = new Matrix();
            float scaleWidth;
            float scaleHeight;
            Bitmap resizeBitmap;
            if(width >= screenWidth || height >= screenHeight) {
                // Narrower than the screen but at least as tall: scaled by screen width over
                // bitmap width. For example, 1000x2000 on a 1080x1920 screen scales by 1.08 to
                // 1080x2160.
                if(width < screenWidth && height >= screenHeight) {
                    scaleWidth = (float)screenWidth / (float)width;
                    scaleHeight = 0.0F;
                    matrix.postScale(scaleWidth, scaleWidth);
                    resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    drawable = new BitmapDrawable(mActivity.getResources(), resizeBitmap);
                    if(!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    LCMLog.d(TAG, "lcm zoomSplash. width:" + width + ", height:" + height + ", scaleWidth:" + scaleWidth + ", scaleHeight:" + scaleHeight + ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
                    return drawable;
                }

                // At least as wide as the screen but shorter: scaled by screen height over bitmap
                // height. For example, 1200x1600 on 1080x1920 scales by 1.2 to 1440x1920.
                if(width >= screenWidth && height < screenHeight) {
                    scaleWidth = (float)screenHeight / (float)height;
                    scaleHeight = 0.0F;
                    matrix.postScale(scaleWidth, scaleWidth);
                    resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    drawable = new BitmapDrawable(mActivity.getResources(), resizeBitmap);
                    if(!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    LCMLog.d(TAG, "lcm zoomSplash. width:" + width + ", height:" + height + ", scaleWidth:" + scaleHeight + ", scaleHeight:" + scaleWidth + ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
                    return drawable;
                }

                // At least as large as the screen both ways: the larger of the two ratios is used
                // so that both sides still cover the screen. For example, 1440x2700 on 1080x1920
                // gives 0.75 and about 0.711, picks 0.75, and yields 1080x2025.
                scaleWidth = (float)screenWidth / (float)width;
                scaleHeight = (float)screenHeight / (float)height;
                if(scaleHeight < scaleWidth) {
                    matrix.postScale(scaleWidth, scaleWidth);
                } else {
                    matrix.postScale(scaleHeight, scaleHeight);
                }

                resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                drawable = new BitmapDrawable(mActivity.getResources(), resizeBitmap);
                if(!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                LCMLog.d(TAG, "lcm zoomSplash. width:" + width + ", height:" + height + ", scaleWidth:" + scaleWidth + ", scaleHeight:" + scaleHeight + ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
            } else {
                // Smaller than the screen both ways: scaled up by the larger ratio. For example,
                // 720x1280 on 1080x1920 gives 1.5 both ways and becomes 1080x1920.
                scaleWidth = (float)screenWidth / (float)width;
                scaleHeight = (float)screenHeight / (float)height;
                if(scaleHeight < scaleWidth) {
                    matrix.postScale(scaleWidth, scaleWidth);
                } else {
                    matrix.postScale(scaleHeight, scaleHeight);
                }

                resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                drawable = new BitmapDrawable(mActivity.getResources(), resizeBitmap);
                if(!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                LCMLog.d(TAG, "lcm zoomSplash. width:" + width + ", height:" + height + ", scaleWidth:" + scaleWidth + ", scaleHeight:" + scaleHeight + ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
            }

            return drawable;
        }
    }

    /**
     * String keys of the appInfo map. STORETYPE also names the field read from the init reply and
     * from the application's store info map.
     */
    public static class AppInfoKeyEnum {
        public static String REGION = "region";
        public static String ENV = "env";
        public static String SANDBOX = "sandbox";
        @Deprecated
        public static String STAGE = "stage";
        @Deprecated
        public static String APPVERSION = "appVersion";
        public static String MD5 = "md5";
        public static String AFFCODE = "affcode";
        public static String MODE = "mode";
        public static String STORETYPE = "storeType";
        public static String PRODUCTID = "productId";

        public AppInfoKeyEnum() {
        }
    }

    /**
     * This and the next two completion interfaces receive either the results with a null error, or
     * nulls with an LCMError describing the failure.
     */
    public interface OnResetUserComplete {
        void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error);
    }

    public interface OnSwitchUserComplete {
        void onComplete(User oldUser, User newUser, String newAccessToken, LCMError error);
    }

    public interface OnGetAllUserIdsComplete {
        void onComplete(List<IdBean> userIds, LCMError error);
    }

    /**
     * Called with the permissions that PermissionUtils reports when registration ends.
     */
    public interface OnRegisterPermissionListener {
        void onRegisterPermissionsComplete(String... permissions);
    }

    /**
     * loginId is the id the store reports; error is null on success, or one of the two real-name
     * cancel types.
     */
    public interface OnRealNameListener {
        void onComplete(String loginId, LCMError error);
    }

    /**
     * onComplete gets the first recovered transaction and its payInfo. onError gets store codes,
     * or 2003 for a response without notConsume.
     */
    public interface OnRepayListener {
        void onError(int errCode, String errMsg);

        void onComplete(String transactionId, JSONObject payInfo);
    }

    /**
     * Callbacks a host registers through init; each is raised by the flow described on it below.
     */
    public interface EventHandler {
        /**
         * Raised after a successful init, either from the splash timer via runOnUiThread or from
         * the init reply. Failures arrive as an LCMInitializer that holds only the error.
         */
        void onInitComplete(LCMInitializer initializer);

        /**
         * Raised by createSession after the session is stored, unless the credential marks
         * yybLoadSession true.
         */
        void onLoginComplete(String accessToken, User user);

        /**
         * Raised for offline login and for credential, session, freeze, agreement fetch and
         * repeated refresh failures.
         */
        void onSessionError(LCMError error);

        /**
         * Raised after each successful timer, pause or resume refresh, with the new token and
         * user.
         */
        void onSessionUpdate(String accessToken, User user);

        void onLogoutComplete(String extra);

        void onQuitComplete(String extra);

        /**
         * Raised only by checkUpdate; the host decides when to call that.
         */
        void onUpdate(LCMUpdater updater);

        void onAnnouncement(LCMAnnouncement announcement);

        /**
         * Raised when session creation returns 410 with a readable layout_json.
         */
        void onActivation(LCMActivation activation);

        /**
         * Raised for live push messages, and by checkPushNotification for stored ones.
         */
        void onRemoteMessage(String message, String extras);
    }

    /**
     * Integer codes passed through additionalFunction to the store provider.
     */
    public static enum LCMAdditionalFunction {
        STORE_ACCOUNT_MANAGER(0);

        private int code = 0;

        private LCMAdditionalFunction(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
