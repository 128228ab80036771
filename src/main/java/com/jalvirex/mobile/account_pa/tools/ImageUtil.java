/*
 * Bitmap rotation and album URI resolution for the upload screens.
 */
package com.jalvirex.mobile.account_pa.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

    /**
     * 旋转图片，isReverse 时再左右翻转
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree, boolean isReverse) {
        Matrix matrix = new Matrix();
        // Mirroring is applied after rotation, so a 90-degree turn with isReverse flips the
        // already turned image left to right; createBitmap draws with filtering on.
        matrix.postRotate(degree);
        if (isReverse) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 相册返回的 uri 对应的文件路径；content:// 的内容复制到缓存目录
     */
    public static String uri2FilePath(Context context, Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only file URIs are used in place. Anything else is copied, and each call writes a new
        // timestamped file in the cache directory, named .jpg whatever the content.
        File file = new File(context.getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }
}
