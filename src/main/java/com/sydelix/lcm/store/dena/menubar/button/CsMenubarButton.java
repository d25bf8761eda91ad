package com.sydelix.lcm.store.dena.menubar.button;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.menubar.MLog;
import com.sydelix.lcm.store.dena.menubar.MenubarButton;

/**
 * Customer service entry of the menubar. The customer service screens need the LCM domain, so a
 * click opens them through LCMSDK.showCS instead of a bare native intent.
 */
public class CsMenubarButton extends MenubarButton {

    private static final String TAG = CsMenubarButton.class.getSimpleName();

    public CsMenubarButton(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        MLog.i(TAG, "######## customer service onclick ##########");
        // The cast requires that the button was created with an Activity context; any other
        // context throws ClassCastException here.
        LCMSDK.showCS((Activity) mContext);
    }
}
