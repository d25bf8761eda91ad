/*
 * Holds log markers and API paths. The menubar list URL is the HostConfig domain, which is
 * resolved from the context on first use, followed by the menubar path.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;

import com.sydelix.lcm.store.dena.menubar.regin.HostConfig;

public class Const {
    private static final String TAG = Const.class.getSimpleName();
    public static final String LOG_MARK = "=======>";

    public static final String MENUBAR_LIST_API = "/menubar/info";

    public static String getMenubarListApi(Context context) {
        return HostConfig.getDomain(context) + MENUBAR_LIST_API;
    }

}
