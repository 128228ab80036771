/*
 * Decodes large photos at reduced size and compresses them to JPEG for upload. getSmallBitmapBytes
 * relies on getSmallBitmap, which uses sampleSize to pick a power-of-two reduction from the image
 * bounds.
 */
package com.jalvirex.mobile.account_pa.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pingan.paphone.GlobalConstants;

import java.io.ByteArrayOutputStream;

public class PictureUtils {

    /**
     * 按目标尺寸采样解码；exactSize 时再缩放到正好 reqWidth x reqHeight
     */
    public static Bitmap getSmallBitmap(String path, int reqWidth, int reqHeight, boolean exactSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions into options, so sampleSize can be computed
        // without loading pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (exactSize && bitmap != null) {
            return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        return bitmap;
    }

    /**
     * 缩小后的 JPEG：身份证正反面（4、5）质量不低于 60，其余不低于 30；
     * 配置了 picompressionMin（KB）时逐步降低质量直到不超过它
     */
    public static byte[] getSmallBitmapBytes(String path, int width, int height, String imgType) {
        // exactSize is false here, so the aspect ratio is kept; null comes back when the file
        // cannot be decoded.
        Bitmap bitmap = getSmallBitmap(path, width, height, false);
        if (bitmap == null) {
            return null;
        }
        int minQuality = "4".equals(imgType) || "5".equals(imgType) ? 60 : 30;
        int quality = 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Sizes are compared in whole kilobytes, and a limit of 0 keeps the single quality-90
        // pass. For type 4 the tries are at most 90, 80, 70 and 60.
        while (GlobalConstants.picompressionMin > 0 && out.size() / 1024 > GlobalConstants.picompressionMin
                && quality - 10 >= minQuality) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        // Doubles while both halved sides still reach the request. For 4000x3000 against 512x512,
        // 2 and 4 pass but 8 stops (500x375), giving 4 and a 1000x750 decode.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
