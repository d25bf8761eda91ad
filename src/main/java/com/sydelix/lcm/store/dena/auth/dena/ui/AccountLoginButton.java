/*
 * Login button that supplies the account icon and label and, on a tap, opens the account login
 * dialog with the activity and the credential listener stored by LoginButton.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.account.AccountLoginDialog;

public class AccountLoginButton extends LoginButton {
	public AccountLoginButton(Activity context) {
        super(context);
	}
	public AccountLoginButton(Activity context, OnGetCredential onGetCredential) {
        super(context, onGetCredential);
	}

    @Override
    public Drawable getIconDrawable() {
        return resource.getDrawable("dena_store_tw_login_account_icon");
    }

    @Override
    public String getText() {
        return resource.getString("dena_store_tw_auth_picker_text_account_login");
    }

    @Override
    public void onClick(View v) {
    	// The listener comes from the two-argument constructor; with the one-argument constructor
    	// it stays null unless setmOnGetCredential is called first.
    	AccountLoginDialog.showDialog(mActivity, mOnGetCredential);
    }
}
