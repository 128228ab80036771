/*
 * Camera upload for carmeraType 0: upload hands the image path, the file name and form fields from
 * the launching intent to an UploadImage thread. Its reply is unpacked by uploadResult and passed
 * to dealUploadResut on the UI thread. The album variant also uses the two static helpers.
 */
package com.jalvirex.mobile.account_pa.image;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalvirex.mobile.account_pa.tasks.UploadImage;
import com.pingan.paphone.utils.Params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老架构（carmeraType 0）的拍照上传：预览与结果处理同 AdvancedImageUploadCameraActivity，
 * 由 UploadImage 带着页面给的参数上传到页面给的 url
 */
public class ImageUploadCameraActivity extends AdvancedImageUploadCameraActivity {

    private final Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dealUploadResut(uploadResult(msg));
        }
    };

    @Override
    protected void upload() {
        new UploadImage(imgOriginPath, getImageFileName(), 512, 512, uploadParams(getIntent()), uploadHandler).start();
    }

    /**
     * UploadImage 的表单字段，取自调用方传入的 extras
     */
    static Params uploadParams(Intent intent) {
        Params params = new Params();
        // Each of these eight keys is always sent; a missing extra becomes an empty string rather
        // than being left out.
        for (String key : new String[]{"uuid", "user_id", "rodam", "md5", "img_type", "url", "jsessionid", "clientinfo"}) {
            String value = intent.getStringExtra(key);
            params.put(key, value == null ? "" : value);
        }
        return params;
    }

    /**
     * UploadImage 的结果包：wrapped 含 errorNo 与服务端应答 data，errorNo 即 responseCode
     */
    static JSONObject uploadResult(Message msg) {
        // msg.obj must be a Bundle holding the JSON string under wrapped, and a parse failure
        // becomes an unchecked exception. optString yields an empty string when errorNo is absent,
        // so {"errorNo":"0"} gains responseCode "0" and a reply without errorNo gains "".
        Bundle bundle = (Bundle) msg.obj;
        try {
            JSONObject wrapped = new JSONObject(bundle.getString("wrapped"));
            return wrapped.put("responseCode", wrapped.optString("errorNo"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
