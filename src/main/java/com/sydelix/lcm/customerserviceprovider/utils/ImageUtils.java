/*
 * Bitmap helpers for chat images. Dimensions and MIME type are read from file headers without
 * decoding pixels. getThumbnailDisplaySize fits a picture between a minimum and maximum edge and
 * returns an ImageSize. Simple checks classify names and types, and reviseOrientation rotates an
 * already decoded bitmap to match its file's EXIF orientation tag.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;

public class ImageUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * 获取图片宽高
     */
    public static int[] decodeBound(Resources res, int drawId) {
        int[] bound = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding allocates no pixels and only fills the out fields
        // of options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, drawId, options);
        bound[0] = options.outWidth;
        bound[1] = options.outHeight;
        return bound;
    }

    /**
     * 获取图片宽高
     */
    public static int[] decodeBound(Bitmap bitmap) {
        int[] bound = new int[2];
        bound[0] = bitmap.getWidth();
        bound[1] = bitmap.getHeight();
        return bound;
    }

    /**
     * 获取图片宽高
     */
    public static int[] decodeBound(String filePath) {
        int[] bound = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        bound[0] = options.outWidth;
        bound[1] = options.outHeight;
        return bound;
    }

    public static String getImageType(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Gives a value such as "image/jpeg"; it may be null when the file cannot be decoded.
        return options.outMimeType;
    }

    public static ImageSize getThumbnailDisplaySize(float width, float height, float maxSize, float minSize) {
        // Zero or negative dimensions fall back to a square with minSize on each side.
        if (width <= 0 || height <= 0)
            return new ImageSize((int) minSize, (int) minSize);

        float w, h;
        float tempWidth, tempHeight;
        // Orientation is normalized so tempWidth is always the shorter side, letting one set of
        // branches serve portrait and landscape; the result is swapped back at the end.
        boolean isWidthHeightSwapped = height < width;
        if (isWidthHeightSwapped) {
            tempWidth = height;
            tempHeight = width;
        } else {
            tempWidth = width;
            tempHeight = height;
        }

        // A long side above maxSize is scaled down to exactly maxSize, keeping the aspect ratio;
        // for example 300x1200 with max 600 gives 150x600.
        if (tempHeight > maxSize) {
            w = tempWidth * (maxSize / tempHeight);
            h = maxSize;
        } else if (tempWidth < minSize) {
            // A short side below minSize is scaled up by the smaller of the two ratios, so the
            // long side never passes maxSize. With min 100 and max 600, 50x100 scales by 2 to
            // 100x200, while 50x500 scales by 1.2 to 60x600.
            float widthRatio = minSize / tempWidth;
            float heightRatio = maxSize / tempHeight;

            if (heightRatio < widthRatio) {
                w = tempWidth * heightRatio;
                h = maxSize;
            } else {
                w = minSize;
                h = tempHeight * widthRatio;
            }
        } else {
            w = tempWidth;
            h = tempHeight;
        }

        if (isWidthHeightSwapped) {
            float temp = w;
            w = h;
            h = temp;
        }

        // Fractional sizes are truncated toward zero when converted to int.
        return new ImageSize((int) w, (int) h);
    }

    public static boolean isGif(String type) {
        if (TextUtils.isEmpty(type))
            return false;
        // Only the bare string "gif", in any letter case, matches; a full MIME type string does
        // not.
        return type.toLowerCase().equals("gif");
    }

    public static boolean isInvalidPictureFile(String file) {
        // Returns true when any of these extensions appears anywhere in the name, for example
        // "photo.JPG".
        String fileLowerCaseStr = file.toLowerCase();
        return (fileLowerCaseStr.contains("jpg") || fileLowerCaseStr.contains("jpeg")
                || fileLowerCaseStr.toLowerCase().contains("png") || fileLowerCaseStr.toLowerCase().contains("bmp") || fileLowerCaseStr
                .toLowerCase().contains("gif"));
    }

    /**
     * 修复图片角度
     */
    public static Bitmap reviseOrientation(String filePath, Bitmap bmp) {
        // Returns null for an empty path or a null bitmap.
        if (TextUtils.isEmpty(filePath) || bmp == null)
            return null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // When the tag is missing, it is treated as normal orientation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.postRotate(270);
                    break;
                // Mirrored orientations and any other value fall through to a zero rotation, which
                // leaves the pixels as they are.
                default:
                    m.postRotate(0);
                    break;
            }
            // When a new bitmap is made, the source is recycled, so callers must use the returned
            // bitmap and not the one they passed in.
            Bitmap outBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), m, false);
            // createBitmap may hand back the source itself, which must not be recycled then
            if (outBitmap != null && outBitmap != bmp) {
                if (!bmp.isRecycled())
                    bmp.recycle();
                bmp = outBitmap;
            }
        } catch (IOException e) {
            // keep the original bitmap when the EXIF data cannot be read
        }
        return bmp;
    }


    public static class ImageSize {
        public int width = 0;
        public int height = 0;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
