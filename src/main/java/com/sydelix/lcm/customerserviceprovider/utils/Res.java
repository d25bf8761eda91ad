/*
 * Looks up resources by name in the app's own package at runtime instead of through compiled R
 * constants. When the context is missing or the lookup fails, it returns 0, "" or null. Styleable
 * entries are not resolved through getIdentifier here; they are read by reflection from the
 * package's generated R$styleable class.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

import com.sydelix.lcm.customerserviceprovider.CSLog;

import java.lang.reflect.Field;

public class Res {

    private static final String TAG = "Res";


    public static int getAttr(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context == null ? 0 : context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    public static int getColor(Context context, String name) {
        if (context == null) {
            return 0;
        }
        int id = getColorId(context, name);
        // An unknown name yields 0 here rather than passing id 0 to getColor.
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static int getColorId(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getDrawable(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static String getString(Context context, String sid) {
        String string = "";
        // Any failure is caught and yields the empty string. This covers a null context and an
        // unknown name, whose id of 0 makes getString throw.
        try {
            int id = getStringId(context, sid);
            string = context.getResources().getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    public static int getStringId(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStyle(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getStyleable(Context context, String name) {
        // A styleable field holds either a single int, the index of an attribute, or an int[] for
        // the whole attribute set. This method accepts only the single int and returns 0
        // otherwise.
        Object o = getSytleableResId(context, name);
        if (!(o instanceof Integer))
            return 0;

        int id = (int) o;
        CSLog.i(TAG, name + "  " + id);


        return id;
    }

    public static int[] getStyleableIntArray(Context context, String name) {
        Object o = getSytleableResId(context, name);
        // Returns null when the name is missing or refers to a single index rather than an array.
        if (!(o instanceof int[]))
            return null;

        int[] ids = (int[]) o;

        return ids;
    }

    public static Object getSytleableResId(Context context, String name) {
        Object object = null;

        try {
            // The R class is looked up under the runtime package name. If it cannot be found
            // there, the exception is caught and null is returned.
            Class<?> cls = Class.forName(context.getPackageName() + ".R$styleable");
            Field[] fields = cls.getFields();
            for (int i = 0, len = fields.length; i < len; i++) {
                Field field = fields[i];
                if (!field.getName().equals(name))
                    continue;
                // Styleable fields are static, so no instance is passed; the loop stops at the
                // first field with a matching name.
                object = field.get(null);
                break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }
}
