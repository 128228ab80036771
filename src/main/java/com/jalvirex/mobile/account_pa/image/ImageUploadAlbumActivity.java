/*
 * Album upload for carmeraType 0: upload starts an UploadImage thread with the chosen image and
 * the caller's extras, and its result message returns through uploadHandler into the shared result
 * handling.
 */
package com.jalvirex.mobile.account_pa.image;

import android.os.Handler;
import android.os.Message;

import com.jalvirex.mobile.account_pa.tasks.UploadImage;

/**
 * 老架构（carmeraType 0）的相册上传：选图、预览与结果处理同 AdvancedImageUploadAlbumActivity，
 * 由 UploadImage 上传
 */
public class ImageUploadAlbumActivity extends AdvancedImageUploadAlbumActivity {

    /** UploadImage 写入的上传图片 data url */
    public static String base64Str = null;

    /**
     * Bound to the creating thread's looper, so results from the upload thread are handled on the
     * UI thread.
     */
    private final Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealUploadResut(ImageUploadCameraActivity.uploadResult(msg));
        }
    };

    @Override
    protected void upload() {
        new UploadImage(imgOriginPath, getImageFileName(), 512, 512,
                ImageUploadCameraActivity.uploadParams(getIntent()), uploadHandler).start();
    }
}
