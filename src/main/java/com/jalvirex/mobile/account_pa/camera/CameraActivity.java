/*
 * Any startActivity call here only sets that intent as the OK result; nothing is launched.
 */
package com.jalvirex.mobile.account_pa.camera;

import android.content.Intent;

/**
 * 重拍：与 CameraFirstHorActivity 同样取景拍照，照片不再打开上传界面，而是作为结果
 * （imageType、lastOrientation、filePath）交回调用者
 */
public class CameraActivity extends CameraFirstHorActivity {

    @Override
    public void startActivity(Intent intent) {
        setResult(RESULT_OK, intent);
    }
}
