/*
 * Holds one announcement, or an error in its place, and shows a real announcement in the
 * announcement dialog. The first constructor fills every display field. The second sets only the
 * error and the login phase, so showDefaultUI and the display fields need the first. Dismissing
 * the dialog calls the caller's callback and, for before-login announcements, then resumes
 * LCMSDK.checkAgreementAndLogin.
 */
package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;
import android.content.DialogInterface;

import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Announcement handed to EventHandler.onAnnouncement: either an announcement to show (before login
 * from auth/init, or after login from the announcement check) or an error holder when there is
 * none.
 */
public class LCMAnnouncement {
    private static final String TAG = LCMAnnouncement.class.getSimpleName();

    private Activity mActivity;
    private int id;
    private String layoutJson;
    private long startTime;
    private long endTime;
    private int canSkip;
    private String showType;
    private String country;
    private String affcode;
    private String lid;
    private String appVersion;
    private String sdkVersion;
    /**
     * Kept in both forms, so a handler can tell which phase an error belongs to; for shown
     * announcements it decides whether dismissal resumes login.
     */
    private boolean beforeLogin;
    /**
     * Stays null when the first constructor is used.
     */
    private LCMError lcmError;

    public LCMAnnouncement(Activity activity, int id, String layoutJson, long startTime, long endTime, int canSkip,
                           String showType, String country, String affcode, String lid, String appVersion,
                           String sdkVersion, boolean beforeLogin) {
        mActivity = activity;
        this.id = id;
        this.layoutJson = layoutJson;
        this.startTime = startTime;
        this.endTime = endTime;
        this.canSkip = canSkip;
        this.showType = showType;
        this.country = country;
        this.affcode = affcode;
        this.lid = lid;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.beforeLogin = beforeLogin;
    }

    /**
     * Leaves the activity, layoutJson and the other display fields at null or zero.
     */
    public LCMAnnouncement(LCMError error, boolean beforeLogin) {
        lcmError = error;
        this.beforeLogin = beforeLogin;
    }

    public boolean isBeforeLoginAnnouncement() {
        return beforeLogin;
    }

    /**
     * @return ANNOUNCEMENT_NONE_ERROR / ANNOUNCEMENT_ERROR, or null for a real announcement
     */
    public LCMError getLCMError() {
        return lcmError;
    }

    /**
     * Show the announcement ({"title":..,"content":..} in layoutJson; other text is shown as it is)
     * in the announcement dialog. Closing it calls callback.onDismiss(), and a before-login
     * announcement then goes on with the agreement check and login.
     */
    public void showDefaultUI(final AnnouncementCallback callback) {
        LCMLog.d(TAG, "showDefaultUI()");
        // If layoutJson does not parse, title stays null and the whole text becomes the content,
        // so "Back soon" shows with no title. If it parses, optString gives an empty string for a
        // missing key, so {"content":"x"} yields title "" and content "x".
        String title = null;
        String content = layoutJson;
        try {
            JSONObject object = new JSONObject(layoutJson);
            title = object.optString("title");
            content = object.optString("content");
        } catch (JSONException e) {
            LCMLog.e(TAG, "layoutJson is not JSON, show it as text", e);
        }

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Announcement closed. id:" + id);
                // The callback runs first. The login flow then continues only for before-login
                // announcements; after-login ones just close.
                callback.onDismiss();
                if (beforeLogin) {
                    LCMSDK.checkAgreementAndLogin();
                }
            }
        };
        LCMAnnouncementDialog.showDialog(mActivity, title, content, null, positiveListener, null, null, false);
    }

    @Override
    public String toString() {
        // Prints the error too, so an error holder logs as its error with default fields.
        return "{id:" + id + ", layoutJson:" + layoutJson + ", startTime:" + startTime + ", endTime:" + endTime
                + ", canSkip:" + canSkip + ", showType:" + showType + ", country:" + country
                + ", affcode:" + affcode + ", lid:" + lid + ", appVersion:" + appVersion
                + ", sdkVersion:" + sdkVersion + ", beforeLogin:" + beforeLogin + ", error:" + lcmError + "}";
    }

    public interface AnnouncementCallback {
        void onDismiss();
    }
}
