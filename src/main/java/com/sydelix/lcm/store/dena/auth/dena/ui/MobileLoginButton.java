/*
 * Login button that opens the mobile login dialog when clicked, with its icon and label taken from
 * the inherited resource lookup.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.mobile.MobileLoginDialog;

/**
 * Mobile login button.
 *
 */
public class MobileLoginButton extends LoginButton {

    public MobileLoginButton(Activity mActivity) {
        super(mActivity);
    }

    public MobileLoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity, onGetCredential);
    }

    @Override
    public Drawable getIconDrawable() {
        return resource.getDrawable("dena_store_tw_login_mobile_icon");
    }

    @Override
    public String getText() {
        return resource.getString("dena_store_tw_auth_picker_text_mobile_login");
    }

    @Override
    public void onClick(View v) {
        // Passes this button's current callback, which the picker replaces with its wrapper, so
        // the mobile dialog's result dismisses the picker or enables its buttons again. The dialog
        // opens as cancelable.
        MobileLoginDialog.showDialog(mActivity,mOnGetCredential,true);
    }

}
