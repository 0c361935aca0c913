/*
 * Decodes drawable resources at reduced size to save memory. The image bounds are read first, a
 * power-of-two sample size is derived from them, and then the pixels are decoded at that size.
 */
package com.jalratix.shopnow.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getName();

    // decode the bitmap scaled down by a power-of-two sample size
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        DebugLogger.log(TAG, "decodeSampledBitmapFromResource " + reqWidth + "x" + reqHeight);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode with inJustDecodeBounds only fills outWidth and outHeight, which
        // calculateInSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The result is the largest power of two that keeps both halved dimensions at or above the
     * request. Example: a 2000x1000 image with a 500x250 request gives halves of 1000x500; 1
     * becomes 2, then 4, and stops at 8 because 500/8 < 250. The image decodes as 500x250.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Math.max(...,1) stops the loop when a request is zero, because the halves eventually
            // drop below 1.
            while ((halfHeight / inSampleSize) >= Math.max(reqHeight, 1)
                    && (halfWidth / inSampleSize) >= Math.max(reqWidth, 1)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
