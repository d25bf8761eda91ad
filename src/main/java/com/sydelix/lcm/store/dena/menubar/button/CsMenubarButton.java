package com.sydelix.lcm.store.dena.menubar.button;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.sydelix.lcm.store.dena.menubar.MLog;
import com.sydelix.lcm.store.dena.menubar.MenubarButton;

import java.lang.reflect.Method;

/**
 * Customer service entry of the menubar. The customer service screens need the LCM domain, so a
 * click opens them through LCMSDK.showCS (found by reflection, the store layer does not link the
 * SDK) instead of a bare native intent.
 */
public class CsMenubarButton extends MenubarButton {

    private static final String TAG = CsMenubarButton.class.getSimpleName();
    private static final String LCMSDK_CLASS_NAME = "com.sydelix.lcm.sdk.LCMSDK";
    private static final String LCMSDK_SHOW_CS_METHOD = "showCS";

    public CsMenubarButton(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        MLog.i(TAG, "######## customer service onclick ##########");
        try {
            Class<?> clazz = Class.forName(LCMSDK_CLASS_NAME);
            Method method = clazz.getMethod(LCMSDK_SHOW_CS_METHOD, new Class[]{Activity.class});
            method.invoke(null, new Object[]{mContext});
        } catch (Exception e) {
            // Without the SDK entry the button behaves like any native menubar button.
            MLog.e(TAG, "Open customer service by " + LCMSDK_CLASS_NAME + " error.", e);
            super.onClick(v);
        }
    }
}
