/*
 * A tappable icon-and-label view bound to one JSON menu entry. setMenubarObj copies the entry's
 * fields and fills the icon and label. A tap then routes on the copied type, either to
 * MenubarController's native path or to its web view path with content and extra. getBoundWidth
 * estimates the button's width from the icon dimension and the measured label text, for use before
 * layout has run.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;

import org.json.JSONObject;

public class MenubarButton extends LinearLayout implements View.OnClickListener {
    public Context mContext;

    private ImageView imageView;
    private TextView textView;

    private JSONObject menubarObj;

    private SPResource R;
    private static final String TAG = MenubarButton.class.getSimpleName();

    private String type;
    private String iconURL;
    private String content;
    private String extra;
    private String description;

    private final static String ICON_DEFAULT = "";
    public final static String TYPE_NATIVE = "native";
    public final static String TYPE_WEBVIEW = "webview";

    public MenubarButton(Context context) {
        super(context);
        mContext = context;
        R = SPResource.getInstance(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflate = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to the button,
        // which is why the findViewById calls below can find them.
        inflate.inflate(R.getLayoutForId("dena_store_menubar_button_layout"), this);
        imageView = (ImageView) findViewById(R.getId("dena_store_menubar_button_icon"));
        textView = (TextView) findViewById(R.getId("dena_store_menubar_button_text"));

        setOnClickListener(this);
    }

    public void setMenubarObj(JSONObject menubarObj) {
        this.menubarObj = menubarObj;
        setContent();
    }

    private void setContent() {
        if (menubarObj == null) {
            MLog.i(TAG, "menubar object is null");
        } else {
            // optString returns an empty string for missing keys, so content, extra and
            // description are never null here; type defaults to "other", which onClick treats as a
            // web view entry.
            type = menubarObj.optString("type", "other");
            iconURL = menubarObj.optString("icon_url", ICON_DEFAULT);
            content = menubarObj.optString("content");
            extra = menubarObj.optString("extra");
            description = menubarObj.optString("description");
            MLog.i(TAG, "############# menubar button info ############");
            MLog.i(TAG, "type:        " + type);
            MLog.i(TAG, "iconUrl:     " + iconURL);
            MLog.i(TAG, "content:     " + content);
            MLog.i(TAG, "extra:       " + extra);
            MLog.i(TAG, "descripte:   " + description);
            // Absolute http or https URLs are fetched over the network; anything else is looked up
            // as a local drawable name, and if none is found the icon is left as it was.
            if (iconURL.startsWith("http://") || iconURL.startsWith("https://")) {
                VolleyManager.getInstance(getContext()).loadImage(iconURL, imageView);
            } else {
                Drawable drawable = R.getDrawable(iconURL);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
            textView.setText(description);
        }
    }

    @Override
    public void onClick(View v) {
        MLog.i(TAG, "######## onclick ##########");
        MLog.i(TAG, "type:        " + type);
        MLog.i(TAG, "iconUrl:     " + iconURL);
        MLog.i(TAG, "content:     " + content);
        MLog.i(TAG, "extra:       " + extra);
        MLog.i(TAG, "description:   " + description);
        // Type matching ignores case, so "Native" also opens native UI. Every other value,
        // including a null type before any entry is set, takes the web view path, which casts the
        // context and so requires it to be an Activity.
        if (TYPE_NATIVE.equalsIgnoreCase(type)) {
            MenubarController.openNativeUI(mContext, content);
        } else {
            MenubarController.openWebView((Activity) mContext, content, extra);
        }
    }

    /**
     * Returns the larger of the icon width dimension and the label's measured text width; for
     * example an icon of 48 px with text measuring 80 px gives 80. An empty description counts as
     * zero width.
     */
    public int getBoundWidth() {
        int width = R.getDimensionPixelSize("dena_store_menubar_button_icon_width");
        int textwidth = 0;

        if (!TextUtils.isEmpty(description)) {
            Rect bounds = new Rect();
            textView.getPaint().getTextBounds(description, 0, description.length(), bounds);
            textwidth = bounds.width();
        }
        if (textwidth > width) {
            width = textwidth;
        }
        return width;
    }
}
