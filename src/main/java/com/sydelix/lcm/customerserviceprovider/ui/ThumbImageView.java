/*
 * An image view for chat pictures that clips what it draws to the shape of a mask drawable and
 * sizes itself to the loaded bitmap. onDraw first draws the mask into an offscreen layer, then
 * draws the image into a second layer composited with SRC_IN, so the image shows only where the
 * mask has alpha. loadAsHttp and loadAsPath decode the image through Glide, bounded by
 * imageMaxSize. They resize the layout from the bitmap via ImageUtils and make a tap open the
 * bitmap in a full-screen dialog. GIF files and empty paths load straight into the view, with no
 * resize and no tap handler.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.ImageUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;

import java.io.File;

@SuppressLint("AppCompatCustomView")
public class ThumbImageView extends ImageView{
    /**
     * One paint is shared by every instance; SRC_IN keeps the incoming image only where the layer
     * beneath it (the mask) has alpha, and anti-aliasing and bitmap filtering smooth the clipped
     * edges.
     */
    private static final Paint paintMask;
    static {
        paintMask = createMaskPaint();
    }

    private static Paint createMaskPaint() {
        Paint paintMask = new Paint();
        paintMask.setAntiAlias(true);
        paintMask.setFilterBitmap(true);
        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        return paintMask;
    }

    public ThumbImageView(Context context) {
        this(context, null);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    private void init(Context context) {
        // Res.getDrawable returns a resource id for the name, which setBlendDrawable then turns
        // into the mask drawable.
        this.setBlendDrawable(Res.getDrawable(context, "chat_blend_bg"));

    }

    //a resource id of 0 sets the mask to null
    private void setBlendDrawable(int resourceId) {
        mask = (0 == resourceId) ? null : this.getResources()
                .getDrawable(resourceId);
    }


    /**
     * A null bitmap, or a null result from decodeBound, falls back to an imageMinSize square.
     * getThumbnailDisplaySize then fits the width and height between imageMinSize and
     * imageMaxSize.
     */
    private void setImageSize(Bitmap bitmap) {
        int[] size = null;
        if(bitmap!=null){
            size = ImageUtils.decodeBound(bitmap);

        }
        if(size==null){
            size = new int[]{LcmChatFragment.imageMinSize,LcmChatFragment.imageMinSize};
        }
        ImageUtils.ImageSize imageSize = ImageUtils.getThumbnailDisplaySize(size[0],size[1],LcmChatFragment.imageMaxSize,LcmChatFragment.imageMinSize);
        setLayoutParams(imageSize.width,imageSize.height);
    }

    private void setLayoutParams(int width,int height){
        // Expects the view to already have layout params, as it does once it is placed in a
        // parent.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // Setting the params again requests a new layout so that the new size takes effect.
        setLayoutParams(layoutParams);
    }


    private Drawable mask;

    @Override
    protected void onDraw(Canvas canvas) {
        if (mask == null) {
            // With no mask, the image is drawn normally, with no offscreen layers.
            super.onDraw(canvas);
        } else {
            final int width = this.getWidth();
            final int height = this.getHeight();

            // The first layer holds only the mask, stretched to the full view bounds.
            canvas.saveLayer(0, 0, width, height, null,
                    Canvas.ALL_SAVE_FLAG);
            if (mask != null) {
                mask.setBounds(0, 0, width, height);
                mask.draw(canvas);
            }

            // Restoring this second layer composites the image onto the mask layer through
            // paintMask. The second restore then draws the masked result onto the canvas, so the
            // two restores must stay in this order.
            canvas.saveLayer(0, 0, width, height, paintMask,
                    Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.restore();

            canvas.restore();
        }
    }

    @Override
    public boolean isOpaque() {
        // Masked-out areas are transparent, so the view reports itself as not opaque and whatever
        // lies behind it is still drawn.
        return false;
    }

    public void loadAsHttp(GlideUrl url){
        CSLog.d("图片在哪里","等网络图片下来，再加载网络的图片");
        // Decodes at most imageMaxSize square, shows a placeholder while loading and a default
        // image on failure, and caches the transformed result on disk.
        Glide.with(getContext()).load(url).asBitmap().override(LcmChatFragment.imageMaxSize,LcmChatFragment.imageMaxSize).dontAnimate().placeholder(Res.getDrawable(getContext(),"custom_default_img")).error(Res
                            .getDrawable(getContext(),"custom_default_image")).diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap,
                                                    GlideAnimation<? super Bitmap> anim) {
                            // The layout size is set before the bitmap so the view is measured to
                            // the thumbnail size.
                            setImageSize(bitmap);
                            setImageBitmap(bitmap);
                            // The tap opens a full-screen dialog with this same bitmap, replacing
                            // any earlier tap listener.
                            setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new ImageScaleDialog(getContext(), Res.getStyle(getContext(),
                                            "chat_dialog_fullscreen")).setImageBitmap(bitmap).show();
                                }
                            });
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            // Glide supplies the placeholder drawable configured above when the
                            // load begins.
                            setImageDrawable(placeholder);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            setImageDrawable(errorDrawable);
                        }
                    });
    }

    public void loadAsPath(String path){

        // A null or empty path shows the default image instead.
        if(!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            // The name is lowercased so that ".GIF" also takes the animated branch.
            String fileName = file.getName().toLowerCase();
            if (!fileName.endsWith(".gif")) {
                CSLog.d("图片在哪里","先加载本地的图片");
                Glide.with(getContext()).load(file).asBitmap().override(LcmChatFragment.imageMaxSize,LcmChatFragment.imageMaxSize).dontAnimate().error(Res
                        .getDrawable(getContext(),"custom_default_image")).diskCacheStrategy(DiskCacheStrategy.RESULT).into
                        (

                        new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap bitmap,
                                                        GlideAnimation<? super Bitmap> anim) {
                                setImageSize(bitmap);
                                setImageBitmap(bitmap);
                                setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new ImageScaleDialog(getContext(), Res.getStyle(getContext(),
                                                "chat_dialog_fullscreen")).setImageBitmap(bitmap).show();
                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                setImageDrawable(errorDrawable);
                            }

                        }
                );
            }  else{
                // GIFs go straight into this view with Glide's own sizing, so setImageSize and the
                // tap listener are skipped.
                Glide.with(getContext()).load(file).asGif().into(this);
            }


        }else{
            loadAsResource(Res.getDrawable(getContext(),"custom_default_img"));
        }
    }

    public void loadAsResource(int resId){
        // Loads a drawable resource directly into the view, with no resize and no tap handler.
        Glide.with(getContext()).load(resId).into(this);
    }
}
