/*
 * Looks up resources of the app's own package by their string names at run time, through
 * Resources.getIdentifier with a fixed type name for each resource kind. Getters either return the
 * numeric id or load the resource itself. One shared instance holds the Resources and
 * LayoutInflater taken from the first Context it is given. Most getters first check that the
 * Resources reference is set; if it is not, they log an error and return ErrorCode (0) for ids and
 * numbers, or null for objects. Methods that load a resource resolve its id first, so a missing
 * name shows up as id 0.
 */
package com.sydelix.lcm.socialprovider.cellphone;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 取得指定 context 下資源的 id 值.
 */
public class SPResource {
    private static final String TAG = SPResource.class.getSimpleName();

    /**
     * Resource type names passed to getIdentifier; each matches a resource kind such as "layout"
     * for entries under res/layout.
     */
    private static final String ANIM_CLASS_NAME = "anim";
    private static final String ARRAY_CLASS_NAME = "array";
    private static final String COLOR_CLASS_NAME = "color";
    private static final String DIMEN_CLASS_NAME = "dimen";
    private static final String DRAWABLE_CLASS_NAME = "drawable";
    private static final String ID_CLASS_NAME = "id";
    private static final String LAYOUT_CLASS_NAME = "layout";
    private static final String RAW_CLASS_NAME = "raw";
    private static final String STRING_CLASS_NAME = "string";
    private static final String STYLE_CLASS_NAME = "style";
    private static final String XML_CLASS_NAME = "xml";

    /**
     * The single shared instance, created on the first getInstance call and kept while the class
     * stays loaded.
     */
    private static SPResource mInstance = null;

    private Context mContext = null;
    /**
     * Only its locale is read, as the locale for the formatting overload of getString.
     */
    private Configuration mConfiguration = new Configuration();
    private LayoutInflater mInflater = null;
    private Resources mResources = null;
    /**
     * Returned by id and number getters when the Resources reference is not set; nothing here
     * reassigns it, so it stays 0, the same value getIdentifier gives for an unknown name.
     */
    private int ErrorCode = 0;

    /**
     * Private, so instances come only from getInstance; the Resources and inflater are taken from
     * the context once here and reused by every getter.
     */
    private SPResource(Context context) {
        SPLog.i(TAG, "Initiate SPResource.");
        mContext = context;
        mResources = mContext.getResources();
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * 取得 SPResource 實體物件.
     */
    public static SPResource getInstance(Context context) {
        // The context argument is used only on the first call; later calls return the existing
        // instance even if a different context is passed.
        if (mInstance == null) {
            mInstance = new SPResource(context);
        }
        return mInstance;
    }

    /**
     * 取得 anim 資源 id.
     */
    public int getAnim(String anim) {
        int animResId = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + anim + "' not found");
        } else {
            // getIdentifier searches for the name under the given type in this context's package
            // and returns 0 when no such resource exists, e.g. getAnim("fade") gives the id of
            // R.anim.fade or 0.
            animResId = mResources.getIdentifier(anim, ANIM_CLASS_NAME, mContext.getPackageName());
        }
        return animResId;
    }

    /**
     * Get ArrayId.
     */
    public int getArrayId(String array) {
        int arrayId = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + array + "' not found");
        } else {
            arrayId = mResources.getIdentifier(array, ARRAY_CLASS_NAME, mContext.getPackageName());
        }
        return arrayId;
    }

    /**
     * 取得 Bitmap 資源.
     */
    public Bitmap getBitmap(String name) {
        Bitmap bitmap = null;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + name + "' not found");
        } else {
            int drawableResId = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME, mContext.getPackageName());
            // Decoding is skipped for id 0; decodeResource can still return null if the resource
            // data cannot be decoded as an image.
            if(drawableResId != 0) {
                bitmap = BitmapFactory.decodeResource(mResources, drawableResId);
            } else {
                SPLog.e(TAG, "The specified resource '" + name + "' not found");
            }
        }
        return bitmap;
    }

    /**
     * Get color.
     */
    public int getColor(String color) {
        int colorId = ErrorCode;

        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + color + "' not found ");
        } else {
            colorId = mResources.getIdentifier(color, COLOR_CLASS_NAME, mContext.getPackageName());
        }

        return colorId;
    }

    /**
     * 取得 color 的色彩值.
     */
    public int getColorRes(String color) {
        int colorValue = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + color + "' not found ");
        } else {
            // The id comes from getColor; an unknown name gives id 0, and Resources.getColor
            // throws Resources.NotFoundException for that id instead of returning ErrorCode.
            colorValue = mResources.getColor(getColor(color));
        }
        return colorValue;
    }

    public int getDimenId(String dimen) {
        int dimenId = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + dimen + "' not found");
        } else {
            dimenId = mResources.getIdentifier(dimen, DIMEN_CLASS_NAME, mContext.getPackageName());
        }
        return dimenId;
    }

    /**
     * 取得指定 id 的尺寸(pixel).
     */
    public int getDimensionPixelSize(String dimen) {
        int dimensionPixelSize = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + dimen + "' not found");
        } else {
            int dimenId = getDimenId(dimen);
            // Converts the dimension to whole pixels for the current display, e.g. 10dp at density
            // 1.5 gives 15; an unknown name gives id 0, which makes this call throw
            // Resources.NotFoundException.
            dimensionPixelSize = mResources.getDimensionPixelSize(dimenId);
        }
        return dimensionPixelSize;
    }

    /**
     * 取得指定 id 的 Drawable.
     */
    public Drawable getDrawable(String drawable) {
        Drawable drawableObj = null;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + drawable + "' not found");
        } else {
            int drawableResId = mResources.getIdentifier(drawable, DRAWABLE_CLASS_NAME, mContext.getPackageName());
            if (drawableResId != 0) {
                drawableObj = mResources.getDrawable(drawableResId);
            } else {
                SPLog.e(TAG, "The specified resource '" + drawable + "' not found");
            }
        }
        return drawableObj;
    }

    /**
     * 取得指定 drawable 的 id 值.
     */
    public int getDrawableForId(String drawable) {
        int drawableId = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + drawable + "' not found");
        } else {
            drawableId = mResources.getIdentifier(drawable, DRAWABLE_CLASS_NAME, mContext.getPackageName());
        }
        return drawableId;
    }

    /**
     * 取得指定 id 的 R value.
     */
    public int getId(String id) {
        int idValue = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + id + "' not found");
        } else {
            idValue = mResources.getIdentifier(id, ID_CLASS_NAME, mContext.getPackageName());
        }
        return idValue;
    }

    /**
     * 取得指定 id 的 int array.
     */
    public int[] getIntArray(String intArray) {
        int id = getArrayId(intArray);
        // The id comes from getArrayId, so the name must refer to an array entry; an unknown name
        // gives id 0, for which Resources.getIntArray throws Resources.NotFoundException.
        return mResources.getIntArray(id);
    }

    /**
     * 取得指定 id 的 layout.
     */
    public int getLayoutForId(String id) {
        int layoutId = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "LayoutInflater does not init");
        } else {
            layoutId = mResources.getIdentifier(id, LAYOUT_CLASS_NAME, mContext.getPackageName());
        }
        return layoutId;
    }

    /**
     * 取得指定 id 的 layout，並取得 View.
     */
    public View getLayoutForView(String id) {
        View view = null;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + id + "' not found");
        } else {
            int layoutId = mResources.getIdentifier(id, LAYOUT_CLASS_NAME, mContext.getPackageName());
            if (mInflater == null || layoutId == 0) {
                SPLog.e(TAG, "The specified resource '" + id + "' does not init");
            } else {
                // With a null parent the layout's root view is returned unattached, and layout_
                // attributes on that root are ignored because there is no parent to build
                // LayoutParams from them.
                view = mInflater.inflate(layoutId, null);
            }
        }
        return view;
    }

    /**
     * 取得 Raw 資源.
     */
    public int getRaw(String raw) {
        int rawId = ErrorCode;
        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + raw + "' not found");
        } else {
            rawId = mResources.getIdentifier(raw, RAW_CLASS_NAME, mContext.getPackageName());
        }
        return rawId;
    }

    /**
     * 取得 string 資源.
     */
    public String getString(String stringId) {
        String resultString = null;

        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + stringId + "' not found");
        } else {
            int id = mResources.getIdentifier(stringId, STRING_CLASS_NAME, mContext.getPackageName());
            if (id != 0) {
                resultString = mResources.getString(id);
            } else {
                SPLog.e(TAG, "The specified resource '" + stringId + "' not found");
            }
        }
        return resultString;
    }

    public String getString(String stringId, Object... objects) {
        String result = getString(stringId);
        // Formats the looked-up string using the locale held by mConfiguration, e.g. a resource
        // "Code %d" with 886 gives "Code 886"; if the name is not found, getString returns null
        // and String.format throws NullPointerException.
        return String.format(mConfiguration.locale, result, objects);
    }

    /**
     * Get string array.
     */
    public String[] getStringArray(String stringArray) {
        int id = getArrayId(stringArray);
        // Same lookup as getIntArray but reads a string array; an unknown name gives id 0 and a
        // Resources.NotFoundException.
        return mResources.getStringArray(id);
    }

    /**
     * Get StringForId.
     */
    public int getStringForId(String string) {
        int stringId = ErrorCode;

        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + string + "' not found");
        } else {
            stringId = mResources.getIdentifier(string, STRING_CLASS_NAME, mContext.getPackageName());
        }
        return stringId;
    }

    /**
     * 取得 style id.
     */
    public int getStyle(String style) {
        int styleId = ErrorCode;

        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + style + "' not found");
        } else {
            styleId = mResources.getIdentifier(style, STYLE_CLASS_NAME, mContext.getPackageName());
        }

        return styleId;
    }

    /**
     * 取得 XML id.
     */
    public int getXmlForId(String xmlString) {
        int id = ErrorCode;

        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + xmlString + "' not found");
        } else {
            id = mResources.getIdentifier(xmlString, XML_CLASS_NAME, mContext.getPackageName());
        }

        return id;
    }

    /**
     * 取得 XML 的 parser.
     */
    public XmlResourceParser getXmlForParser(String xmlString) {
        XmlResourceParser parser = null;

        if (mResources == null) {
            SPLog.e(TAG, "The specified resource '" + xmlString + "' not found");
        } else {
            int xmlId = mResources.getIdentifier(xmlString, XML_CLASS_NAME, mContext.getPackageName());
            if (xmlId != 0) {
                // getXml returns an open parser positioned at the start of the document; the
                // caller owns it and can release it with close().
                parser = mResources.getXml(xmlId);
            } else {
                SPLog.e(TAG, "The specified resource '" + xmlString + "' not found");
            }
        }
        return parser;
    }
}
