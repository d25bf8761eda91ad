/*
 * Detects a screen notch and reports its size by asking the NotchUtils vendor checks in a fixed
 * order. It also reads the platform status bar and navigation bar heights. Both notch methods run
 * the checks again on each call, with no caching.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;
import android.content.res.Resources;

import com.sydelix.lcm.store.dena.menubar.MLog;

/**
 * 刘海屏幕工具类
 */
public class PhoneUtils {

    private static final String TAG = "PhoneUtils";

    /**
     * 判断是否是刘海屏
     */
    public static boolean hasNotch(Context context) {
        // The first vendor check that succeeds decides the result and is logged, and the later
        // checks are not run.
        boolean hasNotch = false;
        //是否是华为手机
        if (NotchUtils.hasNotchForHuaWei(context)) {
            MLog.d(TAG, "手机型号：华为");
            hasNotch = true;
        }
        //OPPO
        else if (NotchUtils.hasNotchForOppo(context)) {
            MLog.d(TAG, "手机型号：OPPO");
            hasNotch = true;
        }
        //VIVO
        else if (NotchUtils.hasNotchForVoio(context)) {
            MLog.d(TAG, "手机型号：VIVO");
            hasNotch = true;
        }
        //小米
        else if (NotchUtils.hasNotchForMiui(context)) {
            MLog.d(TAG, "手机型号：小米");
            hasNotch = true;
        } else {
            MLog.d(TAG, "手机型号：不知道");
        }
        return hasNotch;
    }

    /**
     * 获取刘海尺寸：width、height
     */
    public static int[] getNotchSize(Context context) {
        // Stays {0, 0} when no vendor check matches. Otherwise the array comes from the matching
        // NotchUtils size method, so its length and units follow that method.
        int[] ret = new int[]{0, 0};
        //是否是华为手机
        if (NotchUtils.hasNotchForHuaWei(context)) {
            MLog.d(TAG, "手机型号：华为尺寸");
            ret = NotchUtils.getNotchSizeForHuaWei(context);
        }
        //OPPO
        else if (NotchUtils.hasNotchForOppo(context)) {
            MLog.d(TAG, "手机型号：OPPO尺寸");
            ret = NotchUtils.getNotchForOppo();
        }
        //VIVO
        else if (NotchUtils.hasNotchForVoio(context)) {
            MLog.d(TAG, "手机型号：VIVO尺寸");
            ret = NotchUtils.getNotchForVoio(context);
        }
        //小米
        else if (NotchUtils.hasNotchForMiui(context)) {
            MLog.d(TAG, "手机型号：小米尺寸");
            ret = NotchUtils.getNotchSizeForMiui(context);
        } else {
            MLog.d(TAG, "不知道尺寸");
        }
        return ret;
    }

    /**
     * 获取状态栏的高度
     *
     * @param context android.content.Context
     * @return int
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework's own dimen by name in the android package, so the pixel value
        // matches the device and its current density.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * 获取底部导航栏的高度
     *
     * @param context android.content.Context
     * @return int
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Uses the same lookup as the status bar height, but with the navigation bar dimen name.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }
}
