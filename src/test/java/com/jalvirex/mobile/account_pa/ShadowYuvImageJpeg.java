/*
 * Decodes the NV21 frame held by the YuvImage pixel by pixel into ARGB and builds a bitmap from
 * it. The bitmap is cropped to the requested Rect, and the method returns whatever the bitmap's
 * own JPEG compression returns at the given quality.
 */
package com.jalvirex.mobile.account_pa;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** Robolectric has no JPEG encoder for YuvImage; this one turns the NV21 frame into a bitmap and compresses that. */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // NV21 holds one interleaved V,U pair per 2x2 block after the Y plane: for w=4,
                // h=2, pixel (3,1) reads V at 8+0+2=10 and U at 11.
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int luma = nv21[y * w + x] & 0xff;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
