package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.sydelix.lcm.store.dena.menubar.MLog;

import java.lang.reflect.Method;

/**
 * 各厂商刘海屏检测 (vendor display-cutout checks before the Android P cutout API). Each check
 * returns false, and each size {0, 0}, when the vendor API is not on the device.
 */
public class NotchUtils {

    private static final String TAG = "NotchUtils";

    private static final String HUAWEI_NOTCH_CLASS = "com.huawei.android.util.HwNotchSizeUtil";
    private static final String OPPO_NOTCH_FEATURE = "com.oppo.feature.screen.heteromorphism";
    private static final String VIVO_FEATURE_CLASS = "android.util.FtFeature";
    /**
     * vivo feature flag of the notch.
     */
    private static final int VIVO_NOTCH_IN_SCREEN = 0x00000020;
    private static final String SYSTEM_PROPERTIES_CLASS = "android.os.SystemProperties";
    private static final String MIUI_NOTCH_PROPERTY = "ro.miui.notch";

    /**
     * 华为: HwNotchSizeUtil.hasNotchInScreen().
     */
    public static boolean hasNotchForHuaWei(Context context) {
        boolean ret = false;
        try {
            Class<?> clazz = context.getClassLoader().loadClass(HUAWEI_NOTCH_CLASS);
            Method method = clazz.getMethod("hasNotchInScreen");
            // The Class object is passed as the receiver, which a static method ignores. A missing
            // class or method lands in the catch and leaves false.
            ret = (Boolean) method.invoke(clazz);
        } catch (Exception e) {
            MLog.d(TAG, "hasNotchForHuaWei: " + e.toString());
        }
        return ret;
    }

    /**
     * 华为刘海尺寸: HwNotchSizeUtil.getNotchSize() gives {width, height}.
     */
    public static int[] getNotchSizeForHuaWei(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            Class<?> clazz = context.getClassLoader().loadClass(HUAWEI_NOTCH_CLASS);
            Method method = clazz.getMethod("getNotchSize");
            // On any failure the {0, 0} default is returned.
            ret = (int[]) method.invoke(clazz);
        } catch (Exception e) {
            MLog.d(TAG, "getNotchSizeForHuaWei: " + e.toString());
        }
        return ret;
    }

    /**
     * OPPO: the system feature of the notch screen.
     */
    public static boolean hasNotchForOppo(Context context) {
        // A plain system-feature flag, so no reflection is needed and nothing can throw.
        return context.getPackageManager().hasSystemFeature(OPPO_NOTCH_FEATURE);
    }

    /**
     * OPPO 刘海尺寸 (fixed by the vendor, px).
     */
    public static int[] getNotchForOppo() {
        // The same size on every device; it is not scaled for density.
        return new int[]{324, 80};
    }

    /**
     * VIVO: FtFeature.isFeatureSupport(notch flag).
     */
    public static boolean hasNotchForVoio(Context context) {
        boolean ret = false;
        try {
            Class<?> clazz = context.getClassLoader().loadClass(VIVO_FEATURE_CLASS);
            Method method = clazz.getMethod("isFeatureSupport", int.class);
            ret = (Boolean) method.invoke(clazz, VIVO_NOTCH_IN_SCREEN);
        } catch (Exception e) {
            MLog.d(TAG, "hasNotchForVoio: " + e.toString());
        }
        return ret;
    }

    /**
     * VIVO 刘海尺寸: 100dp x 27dp, in px.
     */
    public static int[] getNotchForVoio(Context context) {
        // Rounded to the nearest pixel; e.g. at density 2.75, 100dp gives 275 px and 27dp gives 74
        // px.
        return new int[]{dp2px(context, 100), dp2px(context, 27)};
    }

    /**
     * 小米: system property ro.miui.notch is 1.
     */
    public static boolean hasNotchForMiui(Context context) {
        boolean ret = false;
        try {
            Class<?> clazz = context.getClassLoader().loadClass(SYSTEM_PROPERTIES_CLASS);
            Method method = clazz.getMethod("getInt", String.class, int.class);
            // The 0 default means a missing property reads as no notch.
            ret = (Integer) method.invoke(clazz, MIUI_NOTCH_PROPERTY, 0) == 1;
        } catch (Exception e) {
            MLog.d(TAG, "hasNotchForMiui: " + e.toString());
        }
        return ret;
    }

    /**
     * 小米刘海尺寸: the system dimens notch_width / notch_height, or the size of the model in
     * MIUIUtils when the system does not declare them.
     */
    public static int[] getNotchSizeForMiui(Context context) {
        Resources resources = context.getResources();
        int widthId = resources.getIdentifier("notch_width", "dimen", "android");
        int heightId = resources.getIdentifier("notch_height", "dimen", "android");
        // getIdentifier returns 0 for an unknown resource, so both dimens must exist before they
        // are used.
        if (widthId > 0 && heightId > 0) {
            return new int[]{resources.getDimensionPixelSize(widthId), resources.getDimensionPixelSize(heightId)};
        }
        // Otherwise the size is taken by device model.
        MIUIUtils notch = MIUIUtils.getNotch(Build.MODEL);
        return new int[]{notch.getNotchWidth(), notch.getNotchHeight()};
    }

    private static int dp2px(Context context, float dp) {
        // Adding 0.5f rounds to the nearest pixel instead of truncating.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
