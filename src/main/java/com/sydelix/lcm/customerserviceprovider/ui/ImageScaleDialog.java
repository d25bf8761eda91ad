/*
 * Full-screen dialog that shows one bitmap enlarged. It closes when the image is tapped, when the
 * back key is pressed, or when the area outside it is touched. The constructor inflates the layout
 * by name, widens the window to fill the screen, and wires the image view; after that,
 * setImageBitmap supplies the picture.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;

public class ImageScaleDialog extends Dialog {
    private SPResource R;
    private ImageView imageView;

    public ImageScaleDialog(@NonNull Context context) {
        // A theme of 0 lets Dialog fall back to the context's default dialog theme.
        this(context, 0);
    }

    public ImageScaleDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }


    private void init(Context context) {
        R = SPResource.getInstance(context);
        View view = LayoutInflater.from(context).inflate(R.getLayoutForId("chat_dialog_image_scale"), null);
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setPromptWin();
        initView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void initView(View view) {
        // The id is resolved by name. If the layout lacks it, imageView is null and the
        // setOnClickListener call throws NullPointerException.
        imageView = (ImageView) view.findViewById(R.getId("chat_iv_dialog_image_scale"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setPromptWin() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // -1 is the value of MATCH_PARENT, so the window fills the screen both across and
            // down.
            attributes.width = -1;
            attributes.height = -1;
            getWindow().setAttributes(attributes);
        }
    }

    public ImageScaleDialog setImageBitmap(Bitmap bitmap) {
        // A null bitmap leaves the current image unchanged. Either way the dialog is returned so
        // calls can chain, as in new ImageScaleDialog(ctx).setImageBitmap(b).show().
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return this;
        }
        return this;
    }
}
