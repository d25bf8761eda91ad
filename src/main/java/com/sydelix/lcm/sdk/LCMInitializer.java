package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Result of LCMSDK.init handed to EventHandler.onInitComplete. On success (no error) the game
 * hides the splash and calls continueProcessing, which goes on with the start-up flow: force update
 * check, before-login announcement, agreement, login.
 */
public class LCMInitializer {
    private static final String TAG = LCMInitializer.class.getSimpleName();

    private Activity mActivity;
    private LCMError lcmError;
    private JSONObject announcement;
    private ImageView mSplash;

    public LCMInitializer(Activity activity, LCMError error, JSONObject announcement, ImageView splash) {
        mActivity = activity;
        lcmError = error;
        this.announcement = announcement;
        mSplash = splash;
    }

    /**
     * No activity or splash, so hideSplash only logs.
     */
    public LCMInitializer(LCMError error) {
        lcmError = error;
    }

    /**
     * @return the init error, or null when init succeeded
     */
    public LCMError getLcmError() {
        return lcmError;
    }

    /**
     * Remove the splash image that LCMSDK put over the game view, on the UI thread.
     */
    public void hideSplash() {
        if (mActivity == null || mSplash == null) {
            LCMLog.d(TAG, "hideSplash: no splash shown");
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the first removal the splash has no parent, so a second call does nothing.
                ViewGroup parent = (ViewGroup) mSplash.getParent();
                if (parent != null) {
                    parent.removeView(mSplash);
                }
            }
        });
    }

    /**
     * Go on after init. Each step that shows something resumes the flow itself when it is done:
     * the updater (LCMUpdater.continueProcessing) and the before-login announcement
     * (LCMAnnouncement.showDefaultUI); otherwise the agreement check and login follow directly.
     */
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        // A true result means that step shows UI and resumes the flow itself; going on would start
        // the next step too early.
        if (LCMSDK.checkUpdate()) {
            return;
        }
        if (LCMSDK.checkBeforeLoginAnnouncement(announcement)) {
            return;
        }
        // Reached only when neither the updater nor the announcement took over.
        LCMSDK.checkAgreementAndLogin();
    }
}
