/*
 * Lets fragments reach their host activity by reflection: it reads the support Fragment's private
 * mHost field, asks that host for its activity and caches the result in mCurrentActivity.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentHostCallback;

import java.lang.reflect.Field;

public class LcmCustomeFragment extends Fragment {
    public FragmentActivity mCurrentActivity;

    /**
     * Searches the object's class and then each superclass up to Object, and returns the first
     * declared field with that name, or null if none has it.
     */
    public static Field getDeclaredField(Object object, String fieldName) {
        Field field = null;

        Class clazz = object.getClass();

        while (clazz != Object.class) {
            try {

                field = clazz.getDeclaredField(fieldName);
                return field;
            } catch (Exception e) {
                // 当前类没有该字段，继续查找父类
            }
            clazz = clazz.getSuperclass();
        }

        return null;
    }

    public static Object getFieldValue(Object object, String fieldName) {
        Field field = getDeclaredField(object, fieldName);

        field.setAccessible(true);

        Object value = null;

        try {
            value = field.get(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }


    /**
     * Resolves once and caches the result. While the fragment has no host the lookup yields null
     * and is retried on the next call.
     */
    public FragmentActivity getCurrentActivity() {
        if (mCurrentActivity == null) {

            FragmentHostCallback host = (FragmentHostCallback) getFieldValue(this, "mHost");

            if (host != null) {
                mCurrentActivity = (FragmentActivity) host.onGetHost();
            } else {
                mCurrentActivity = null;
            }

        }
        return mCurrentActivity;
    }
}
