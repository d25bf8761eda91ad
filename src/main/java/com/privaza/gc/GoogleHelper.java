/*
 * Connects a Unity game to Google Play Games sign-in and achievements, keeping the signed-in
 * account and the sign-in client in static fields that every method shares. onConnectRequest must
 * run first: it builds the client and tries a silent sign-in, falling back to the sign-in screen,
 * whose result arrives through onActivityResultConnected. Each successful sign-in stores the
 * account, tells Unity through UnityInterface and sets the popup view, and achievement calls do
 * nothing until that account is present. A reconnect-required result from the achievements board
 * clears the account and sends a logout notification, while CheckGoogleAccountLogin separately
 * remembers which login source was chosen last.
 */
package com.privaza.gc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GoogleHelper {
    private static final String TAG = "GoogleHelper";
    /**
     * Last login source seen by CheckGoogleAccountLogin; it stays empty until that method first
     * runs.
     */
    private static String currentAccountFrom = "";

    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements board; its result is checked for a required reconnect.
     */
    private static final int RC_UNUSED = 5001;

    /**
     * Request code for the sign-in screen, matched in onActivityResultConnected to read the
     * sign-in result.
     */
    private static final int GOOGLE_LOGIN_REQUEST_ID = 9900;

    /**
     * Null means not signed in; it is set by a successful silent or interactive sign-in and
     * cleared when the board asks for a reconnect.
     */
    private static GoogleSignInAccount m_Account;
    private static GoogleSignInClient m_GoogleSignInClient;

    /**
     * Saves newAccountFrom as the last source unless it is "sso", in which case the saved value is
     * read back, giving "default" when none was saved; it returns true only when the resulting
     * source is "google". For example, a call with "google" saves it and returns true, and a later
     * call with "sso" reads "google" and also returns true. newAccountFrom must not be null, since
     * equals is called on it.
     */
    public static boolean CheckGoogleAccountLogin(Activity activity, String newAccountFrom) {
        SharedPreferences currenttingAccountPreferences = activity.getSharedPreferences("AccountFrom", Activity.MODE_PRIVATE);


        if(newAccountFrom.equals("sso")) {
            currentAccountFrom = currenttingAccountPreferences.getString("LastAccountFrom", "default");
        } else {

            SharedPreferences.Editor editor = currenttingAccountPreferences.edit();
            editor.putString("LastAccountFrom", newAccountFrom);
            // commit writes synchronously, so a following "sso" call reads the new value.
            editor.commit();
            currentAccountFrom = newAccountFrom;
        }

        if (currentAccountFrom.equals("google")) {
            return true;
        }
        return false;
    }

    public static boolean unlockAchievement(final Activity activity, String id, String message) {
        // Returns false without unlocking when no one is signed in; true only means the request
        // was passed to onUnlockAcheive.
        if (null == m_Account) {
            return false;
        } else {
            Log.i(TAG, "OnUnlockAcheive: begin "+id);
            onUnlockAcheive(id);
            return true;
        }
    }

    public static void showAchievement(final Activity activity, String serverId) {
        // Without an account this only starts sign-in and does not open the board afterwards, so
        // another call is needed once the login success notification arrives.
        if (null == m_Account) {
            onConnectRequest(activity, serverId);
        } else {
            onShowAchievementsRequested();
        }
    }

    public static void InteractiveLogin(Activity activity) {
        // Needs m_GoogleSignInClient, which only onConnectRequest creates; the result comes back
        // to onActivityResultConnected under GOOGLE_LOGIN_REQUEST_ID.
        activity.startActivityForResult(m_GoogleSignInClient.getSignInIntent(), GOOGLE_LOGIN_REQUEST_ID);
    }

    public static void SilentLogin(final Activity activity)
    {
        // The listener is bound to the activity, so it is dropped if that activity stops before
        // the task completes.
        m_GoogleSignInClient.silentSignIn()
                .addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Silent Sigin Success");
                            m_Account = task.getResult();
                            sendLoginSuccessNotify();
                            // Lets Play Games popups appear over this activity's window.
                            Games.getGamesClient(activity, m_Account)
                                    .setViewForPopups(activity.getWindow().getDecorView());
                        } else  {
                            // Silent sign-in failed, fall back to the sign-in UI
                            Log.i(TAG, "Interactive Sigin");
                            InteractiveLogin(activity);
                        }
                    }
                });
    }

    public static void onConnectRequest(final Activity activity, String serverId) {
        Log.i(TAG, "onConnectRequest " + serverId);

        Log.i(TAG, "Start login into GooglePlay");

        GoogleSignIn.getLastSignedInAccount(activity);

        // Replaces any earlier client on every call, asking for games sign-in with the lite games
        // scope and the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        m_GoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Log.i(TAG, "SignIn Silent");
        SilentLogin(activity);
    }

    //Start gps show achivement
    public static void onShowAchievementsRequested()
    {
        Log.d(TAG, "onShowAchievementsRequested");
        // Uses Unity's current activity rather than a passed one, so that activity must still
        // exist when this runs.
        final Activity activity = UnityPlayer.currentActivity;
        if (m_Account == null) {
            Log.d(TAG, "onShowAchievementsRequested account = null");
            return;
        }
        AchievementsClient mAchievement = Games.getAchievementsClient(activity,m_Account);
        if (mAchievement == null) {
            Log.d(TAG, "onShowAchievementsRequested mAchievement= null");
            return;
        }

        Log.d(TAG, "mAchievement != null success");
        mAchievement.getAchievementsIntent().
                addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Log.d(TAG, "mAchievementBoard show success");
                        // Using RC_UNUSED lets onActivityResultConnected notice the board closing
                        // with a reconnect-required result.
                        activity.startActivityForResult(intent, RC_UNUSED);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, "getString(R.string.achievements_exception)");
            }
        });
    }
    // end gps show achivement

    //Start gps unlock acheive
    public static void onUnlockAcheive(final String achievementId)
    {
        Log.d(TAG, "onUnlockAcheive  " + achievementId);
        final Activity activity = UnityPlayer.currentActivity;
        if (m_Account == null) {
            Log.d(TAG, "onUnlockAcheive account = null" + achievementId);
            return;
        }
        AchievementsClient mAchievement = Games.getAchievementsClient(activity, m_Account);
        if (mAchievement == null) {
            Log.d(TAG, "onUnlockAcheive = null " + achievementId);
            return;
        }
        Log.d(TAG, "onUnlockAcheive success " + achievementId);
        // Nothing reports back whether the unlock succeeded.
        mAchievement.unlock(achievementId);
    }
    //end gps unlock acheive

    public static void onActivityResultConnected(final Activity activity, int requestCode, int resultCode,
                                                 Intent intent) {

        // The host activity must forward its onActivityResult here. A failed sign-in is only
        // logged, leaving m_Account as it was and sending nothing to Unity.
        if (requestCode == GOOGLE_LOGIN_REQUEST_ID) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                m_Account = account;
                sendLoginSuccessNotify();
                Games.getGamesClient(activity, account).setViewForPopups(activity.getWindow().getDecorView());

                Log.d(TAG, "google signInResult:successed");
            } catch (ApiException e) {
                Log.d(TAG, "google signInResult:failed code=" + e.getStatusCode());
            }


        } else if (requestCode == RC_UNUSED && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            // The board reported that the player is no longer connected, so the account is dropped
            // and Unity is told; achievement calls return early until the next sign-in.
            Log.d(TAG, "google signOut");
            m_Account = null;
            UnityInterface.SendNotification("SDKPGSLogoutSuccess");
        }
    }

    private static void sendLoginSuccessNotify() {
        UnityInterface.SendNotification("SDKPGSLoginSuccess");
    }

    public static boolean isLoggedIn() {
        return m_Account != null;
    }

    /**
     * Logs the failure to open the board; nothing is reported to Unity.
     */
    private static void handleException(Exception e, String details) {
        String message = "R.string.status_exception_error0" +  e;

        Log.d(TAG, "mAchievementBoard show error" + message);
    }
}
