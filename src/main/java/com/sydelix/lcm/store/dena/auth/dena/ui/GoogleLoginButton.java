/*
 * Login button that passes taps to the GoogleLoginManager instance for the activity, after giving
 * it this button's credential listener.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.google.GoogleLoginManager;

public class GoogleLoginButton extends LoginButton {
    private final static String TAG = GoogleLoginButton.class.getSimpleName();
    public GoogleLoginButton(Activity context) {
        super(context);
        // Each constructor obtains the manager with the activity, so it exists before the first
        // tap.
        GoogleLoginManager.getInstance(context);
    }

    public GoogleLoginButton(Activity context,AttributeSet attrs) {
        super(context,attrs);
        GoogleLoginManager.getInstance(context);
    }

    public GoogleLoginButton(Activity context, OnGetCredential onGetCredential) {
        super(context, onGetCredential);
        GoogleLoginManager.getInstance(context);
    }

    @Override
    public Drawable getIconDrawable() {
        return resource.getDrawable("dena_store_tw_login_google_icon");
    }

    @Override
    public String getText() {
        return resource.getString("dena_store_tw_auth_picker_text_google_login");
    }

    @Override
    public void onClick(View v) {
        // The listener is set on every tap before login, so the manager reports to whichever
        // button was tapped last.
        GoogleLoginManager.getInstance(mActivity).setOnGetCredential(mOnGetCredential);
        GoogleLoginManager.getInstance(mActivity).login();

    }
}
