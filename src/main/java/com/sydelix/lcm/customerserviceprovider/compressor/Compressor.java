package com.sydelix.lcm.customerserviceprovider.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks an image before it is uploaded: the picture is scaled to fit inside maxWidth x maxHeight,
 * turned upright from its EXIF orientation and written as a JPEG into the app's cache folder.
 */
public class Compressor {
    private static final String TAG = Compressor.class.getSimpleName();
    /**
     * Outputs fit inside 612 x 816 and are written as JPEG at quality 80.
     */
    private int maxWidth = 612;
    private int maxHeight = 816;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 80;
    private String destinationDirectoryPath;

    public Compressor(Context context) {
        // All outputs go to the images folder under the app cache. The system may delete them when
        // storage runs low.
        destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "images";
    }

    /**
     * Returns a new file in the cache folder; the source file is left as it is. Throws IOException
     * when the source cannot be decoded or the new file cannot be written.
     */
    public File compressToFile(File imageFile) throws IOException {
        String filePath = imageFile.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // A missing or non-image file leaves the size at zero or below, so it fails here before
        // any pixel decode.
        if (width <= 0 || height <= 0) {
            throw new IOException("cannot decode image: " + filePath);
        }

        // Decode at the largest power-of-two reduction that still covers the target size, then
        // scale the rest of the way.
        int inSampleSize = 1;
        // Each step halves only while both sides would still reach the target. For 4000 x 3000
        // into 612 x 816: 2000 x 1500 passes, 1000 x 750 fails, so inSampleSize is 2.
        while (width / (inSampleSize * 2) >= maxWidth && height / (inSampleSize * 2) >= maxHeight) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode image: " + filePath);
        }

        // Capped at 1, so a small image is never enlarged. For the 2000 x 1500 decode: min(612 /
        // 2000, 816 / 1500) = 0.306, which gives 612 x 459.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max keeps each side at least 1 px for very thin images.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the source itself; recycling it in that case would
            // free the result.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        // The JPEG written below carries no EXIF data, so the rotation is applied to the pixels.
        bitmap = ImageUtils.reviseOrientation(filePath, bitmap);

        File directory = new File(destinationDirectoryPath);
        if (!directory.exists() && !directory.mkdirs()) {
            bitmap.recycle();
            throw new IOException("cannot create " + destinationDirectoryPath);
        }
        File compressedFile = new File(directory, System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(compressedFile);
        try {
            if (!bitmap.compress(compressFormat, quality, fos)) {
                throw new IOException("cannot write " + compressedFile.getPath());
            }
            fos.flush();
        } finally {
            fos.close();
            bitmap.recycle();
        }
        // The logged width and height are those of the source file, not of the output.
        CSLog.d(TAG, "compressToFile " + filePath + " (" + width + "x" + height + ") -> " + compressedFile.getPath());
        return compressedFile;
    }
}
