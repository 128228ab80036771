/*
 * Shows a photo taken by the in-app camera, lets the user upload it or retake it, and reports the
 * upload result to JavaScript in a web view. onCreate reads the type, user, URL, cookie value,
 * file path and orientation from the intent and hands the file to processCameraReturnedData, which
 * decodes a bitmap on a background thread and posts builderRootPanel to the main thread through
 * picStateHandler. Tapping upload shows a progress dialog and starts AdvancedUploadImage with that
 * handler; a MSG_IMG_UPLOAD_DONE message carrying a JSONObject reaches dealUploadResut, which
 * either shows an error dialog and stays open or calls imgState in the web view and finishes.
 * Tapping delete relaunches CameraActivity when action holds its default value, and the camera's
 * result re-enters the same preview path. A connectivity receiver registered in onCreate and
 * unregistered in onDestroy finishes the activity when the network is lost.
 */
package com.jalvirex.mobile.account_pa.image;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvator.app.sdk.R;
import com.jalvirex.mobile.account_pa.activity.BaseActivitry;
import com.jalvirex.mobile.account_pa.camera.CameraActivity;
import com.jalvirex.mobile.account_pa.tasks.AdvancedUploadImage;
import com.jalvirex.mobile.account_pa.tools.PictureUtils;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.views.KHWebView;

import java.io.File;

import org.json.JSONObject;

/**
 * State lives in instance fields that are written both on the main thread and on the decoding
 * thread started by processCameraReturnedData.
 */
public class AdvancedImageUploadCameraActivity extends BaseActivitry implements View.OnClickListener {

    /**
     * 选择图片出现异常
     */
    private static final int MSG_SELECT_FAILED = 1;
    /**
     * 拍摄图片出现异常
     */
    private static final int MSG_TAKE_FAILED = 2;

    /**
     * 上传完成，获取JS回调方法，将上传结果返回JS
     */
    public static final int MSG_IMG_UPLOAD_DONE = 3;
    /**
     * 操作类型，决定取消时的处理
     */
    int action;
    /**
     * 图片类型
     */
    String imgType;
    /**
     * 用户ID
     */
    String userId;

    /**
     * Upload endpoint from the "url" extra, passed on to AdvancedUploadImage.
     */
    String cameraUrl;
    /**
     * Receives the imgState(...) calls in dealUploadResut, so it must be assigned before an upload
     * result arrives.
     */
    public static KHWebView mKhWebView;
    /**
     * Value of the CK_Key extra, forwarded unchanged as the last argument to AdvancedUploadImage.
     */
    private String coockie = "";
    /**
     * Shared by onClick, dealUploadResut, showAlertDialog and closeImageProcessDialog; each place
     * that dismisses it also sets it to null, so onClick creates a fresh one next time.
     */
    public ProgressDialog progressDialog;
    TextView tvbut_ok;
    TextView tv_close;
    public AlertDialog alertDialog;

    /**
     * 接收网络状态变更
     */
    BroadcastReceiver myReceiver = new BroadcastReceiver() {

        // Every connectivity broadcast first dismisses the progress dialog. When there is no
        // active network, or it is not connected, a toast reports the disconnection and the
        // activity finishes; a connected network leaves the activity open.
        @Override
        public void onReceive(Context context, Intent intent) {
            closeImageProcessDialog();

            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected()) {

                } else {

                    Toast.makeText(AdvancedImageUploadCameraActivity.this, "网络已经断开", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {

                Toast.makeText(AdvancedImageUploadCameraActivity.this, "网络已经断开", Toast.LENGTH_LONG).show();
                finish();
            }

        }

    };

    /**
     * Path of the captured file, set by the decoding thread and sent to AdvancedUploadImage as the
     * source path.
     */
    String imgOriginPath = "";// 原图片地址
    /**
     * Decoded preview bitmap; it is recycled before each camera relaunch, on each new camera
     * result and in onDestroy, and the isRecycled guard skips a second recycle.
     */
    Bitmap optionBitmap;
    ImageView img_preview;

    /**
     * Built in onCreate as userId + "_" + imgType + ".jpg"; for example, user "42" and type "3"
     * give "42_3.jpg".
     */
    private String filename;
    /**
     * getImageFileName and detletPicture both resolve filename against this folder.
     */
    private final static String PATH = Environment.getExternalStorageDirectory() + "/pingan";
    public static String base64Str = null;

    /**
     * Created with the no-argument constructor on the main thread, so messages and Runnables
     * posted from worker threads run on the UI thread. Both failure cases show a toast and finish;
     * the upload-done case expects msg.obj to be a JSONObject.
     */
    private Handler picStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SELECT_FAILED:
                    try {
                        Toast.makeText(AdvancedImageUploadCameraActivity.this, "获取图片失败,请重新从相册选择", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_TAKE_FAILED:
                    try {
                        Toast.makeText(AdvancedImageUploadCameraActivity.this, "获取图片失败，请重新调用系统相机进行拍摄", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_IMG_UPLOAD_DONE:                   //上传完成，处理上传结果并返回JS
                    dealUploadResut((JSONObject) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Target path handed to AdvancedUploadImage, e.g. PATH + "/42_3.jpg".
     */
    public String getImageFileName() {
        return PATH + "/" + filename;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The default 8437760 is the only value doAction acts on, so a missing extra still lets
        // the delete button reopen the camera.
        action = getIntent().getIntExtra("CAMERA_TYPE", 8437760);
        imgType = getIntent().getStringExtra("img_type");
        userId = getIntent().getStringExtra("user_id");
        cameraUrl = getIntent().getStringExtra("url");
        // filename depends on userId and imgType, so those two extras must be read before this
        // line.
        filename = getFileName(userId + "_" + imgType);
        coockie = getIntent().getStringExtra("CK_Key");

        int lastOrientation = getIntent().getIntExtra("lastOrientation", 0);
        String filePath = getIntent().getStringExtra("filePath");
        // Portrait is forced only for types other than 4 and 5 when lastOrientation is 1; unlike
        // onActivityResult, this path never sets landscape explicitly.
        if (!"4".equals(imgType) && !"5".equals(imgType) && lastOrientation == 1) {    //非方形图片且竖拍时，竖向处理
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // imgType goes through Integer.parseInt, so a missing or non-numeric img_type extra throws
        // here.
        processCameraReturnedData(Integer.parseInt(imgType), lastOrientation, filePath);

        regNetStateReceiver();
    }

    protected void regNetStateReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myReceiver, mFilter);
    }

    protected void startCamra(String img_type) {
        // The old preview is cleared and its bitmap recycled before the camera is relaunched.
        // Request code 1 must match the case in onActivityResult.
        if (img_preview != null) {
            img_preview.setImageBitmap(null);
        }
        if (optionBitmap != null && !optionBitmap.isRecycled()) {
            optionBitmap.recycle();
        }
        Intent manualIntent = new Intent(this, CameraActivity.class);
        // Type "3" asks CameraActivity for the front sensor; every type passes imageType on.
        if (img_type.equals("3")) {
            manualIntent.putExtra("camerasensortype", CameraActivity.frontCamera);
        }
        manualIntent.putExtra("imageType", img_type);
        startActivityForResult(manualIntent, 1);
    }

    private String EVENT_ID07 = "07-上传影像页面";
    private String LABEL_0708 = "0708-点击使用照片按钮";
    private String LABEL_0713 = "0713-点击使用照片按钮";
    private String LABEL_0718 = "0718-点击使用照片按钮";

    /**
     * Forwards the event and label to CommonUtil.TDOnEvent with this activity as the context.
     */
    private void TDOnEvent(String event, String label) {
        CommonUtil.TDOnEvent(this, event, label);
    }

    /**
     * 转义字符串，使其可安全放入JS单引号字符串中
     */
    private static String escapeForJs(String value) {
        // Backslashes are doubled before quotes are escaped; reversing the order would double the
        // backslash added in front of each quote. Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Codes -119, -1 and 5 show an error dialog and return, leaving the activity open for another
     * try, while the finally block still dismisses the progress dialog. Code 0 only logs, and
     * codes 1 to 4 delete the saved file. Every path that does not return sends the whole JSON to
     * imgState(imgType, json) in the web view and finishes.
     */
    void dealUploadResut(JSONObject jsonToJs) {
        try {
            // optString yields an empty string when responseCode is absent; that matches no branch
            // and goes straight to the imgState call.
            String strErrorCode = jsonToJs.optString("responseCode");
            if (strErrorCode != null && "-119".equals(strErrorCode)) {
                showAlertDialog("网络异常，请检查网络连接");
                return;
            } else if ("-1".equals(strErrorCode)) {
                showAlertDialog("身份证信息解析异常，需重新上传");
                return;
            } else if ("5".equals(strErrorCode)) {
                showAlertDialog("身份证资料上传未成功，需重新上传");
                return;
            } else if (strErrorCode.equals("0")) {
                Log.e("shadowfaxghh", "上传成功");
            } else if ("1".equals(strErrorCode) || "2".equals(strErrorCode) ||
                    "3".equals(strErrorCode) || "4".equals(strErrorCode)) {
                detletPicture();
            }
            String responseInfo = jsonToJs.toString();
            mKhWebView.callJSDirectly("imgState('" + imgType + "','" + escapeForJs(responseInfo) + "')");
            Log.e("shadowfaxghh", "imgState('" + imgType + "','" + responseInfo + "')");
            finish();
        } catch (Exception e) {
            String responseInfo = jsonToJs.toString();
            if (!TextUtils.isEmpty(responseInfo)) {
                mKhWebView.callJSDirectly("imgState('" + imgType + "','" + escapeForJs(responseInfo) + "')");
            }
            finish();
        } finally {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * 弹出警告并处理
     */
    private void showAlertDialog(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null) {
            alertDialog = null;
        }
        alertDialog = new AlertDialog.Builder(AdvancedImageUploadCameraActivity.this).setCancelable(true)
                .setTitle("错误").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Pairs with registerReceiver in onCreate; unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, so the two calls must stay matched.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);

        if (optionBitmap != null && !optionBitmap.isRecycled()) {
            optionBitmap.recycle();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Applies the same portrait rule as onCreate: types other than 4 and 5 with lastOrientation 1
     * inflate uploadcard_port, and all others inflate uploadcard_land. Each call replaces the
     * content view and rebinds the three view fields. It must run on the main thread, which
     * buildView ensures.
     */
    private void builderRootPanel(Bitmap bitmap, int imageType, int lastOrientation) {

        View root = null;
        if (imageType != 4 && imageType != 5 && lastOrientation == 1) {
            root = LayoutInflater.from(this).inflate(R.layout.uploadcard_port, null);
            setContentView(root);
        } else {
            root = LayoutInflater.from(this).inflate(R.layout.uploadcard_land, null);
            setContentView(root);
        }

        tvbut_ok = (TextView) root.findViewById(R.id.tv_upload);
        img_preview = (ImageView) root.findViewById(R.id.image_photo);
        tv_close = (TextView) root.findViewById(R.id.image_delete);

        // A null bitmap leaves the preview empty but still wires both buttons.
        if (bitmap != null) {
            img_preview.setImageBitmap(bitmap);
        }

        tvbut_ok.setOnClickListener(this);
        tv_close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An existing progress dialog is reused, reconfigured and shown before the upload starts.
        // It stays up until dealUploadResut, showAlertDialog or a connectivity broadcast dismisses
        // it.
        if (R.id.tv_upload == v.getId()) {    //上传图片
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("请稍等...");
            progressDialog.setMessage("正在上传您的身份证信息，请您稍等！");
            progressDialog.show();
            // Type "3" reports LABEL_0718, "4" reports LABEL_0708, and every other type reports
            // LABEL_0713.
            if (imgType.equals("3")) {
                TDOnEvent(EVENT_ID07, LABEL_0718);
            } else if (imgType.equals("4")) {
                TDOnEvent(EVENT_ID07, LABEL_0708);
            } else {
                TDOnEvent(EVENT_ID07, LABEL_0713);
            }
            // 开始上传
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Log.e("shadowfaxghh", imgOriginPath);
            Log.e("shadowfaxghh", getImageFileName());
            upload();
        } else if (R.id.image_delete == v.getId()) {    // 取消
            doAction();
        }
    }

    /**
     * Passes the source path, the target path from getImageFileName, two 512 values, imgType and
     * picStateHandler; the handler is the only route by which the result comes back to this
     * activity.
     */
    protected void upload() {
        new AdvancedUploadImage(this, cameraUrl, userId,
                this.imgOriginPath, getImageFileName(), 512, 512, imgType, picStateHandler,
                coockie).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("shadowfaxghh", "ImageUploadAlbumActivity onActivityResult");
        // Every successful result first clears the preview and recycles the old bitmap, whatever
        // the request code.
        if (resultCode == RESULT_OK) {
            if (img_preview != null) {
                img_preview.setImageBitmap(null);
            }
            if (optionBitmap != null && !optionBitmap.isRecycled()) {
                optionBitmap.recycle();
            }
            switch (requestCode) {
                case 1:

                    // Missing extras default to type 4 and orientation 0, which choose landscape.
                    // This imageType drives only the layout; the imgType field used for upload
                    // keeps the value read in onCreate.
                    int imageType = data.getIntExtra("imageType", 4);
                    int lastOrientation = data.getIntExtra("lastOrientation", 0);
                    String filePath = data.getStringExtra("filePath");
                    if (imageType != 4 && imageType != 5 && lastOrientation == 1) {    //非方形图片且竖拍时竖向，否则横向
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    processCameraReturnedData(imageType, lastOrientation, filePath);

                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            finish();
        }

    }

    /**
     * On a new thread, this sets imgOriginPath, checks that the file exists, decodes it with
     * PictureUtils.getSmallBitmap using the screen width and height, posts the layout to the main
     * thread and dismisses the progress dialog. A missing file or any exception sends
     * MSG_TAKE_FAILED, whose handler shows a toast and finishes.
     */
    protected void processCameraReturnedData(final int imageType, final int lastOrientation, final String filePath) {
        // 在后台线程中加载图片并构造预览
        new Thread() {
            @Override
            public void run() {

                imgOriginPath = filePath;
                optionBitmap = null;

                try {
                    // A null filePath makes new File throw NullPointerException, which the catch
                    // turns into MSG_TAKE_FAILED.
                    File file = new File(imgOriginPath);

                    if (!file.exists()) {
                        picStateHandler.sendEmptyMessage(MSG_TAKE_FAILED);
                        return;
                    }

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // 处理原图

                    optionBitmap = PictureUtils.getSmallBitmap(imgOriginPath, dm.widthPixels, dm.heightPixels, false);

                    // 构造预览图片
                    buildView(optionBitmap, imageType, lastOrientation);

                    closeImageProcessDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                    picStateHandler.sendEmptyMessage(MSG_TAKE_FAILED);
                }
            }
        }.start();
    }

    /**
     * Callable from the decoding thread or the receiver, because the dismissal is queued on the UI
     * thread with runOnUiThread.
     */
    protected void closeImageProcessDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Posts through picStateHandler, which runs on the main thread, because builderRootPanel
     * inflates and sets views and cannot run on the decoding thread.
     */
    protected void buildView(final Bitmap toSave, final int imageType, final int lastOrientation) {
        picStateHandler.post(new Runnable() {// 在主线程中构造界面
            @Override
            public void run() {

                builderRootPanel(toSave, imageType, lastOrientation);
            }
        });
    }

    /**
     * Deletes PATH/filename only if it is an existing regular file; the boolean returned by delete
     * is ignored.
     */
    public void detletPicture() {
        String mPath = filename;
        File f = new File(PATH, mPath);
        if (f.isFile()) {
            if (f.exists()) {
                f.delete();
            }
        }
    }

    private String getFileName(String str) {
        return str + ".jpg";
    }

    /**
     * Only the action value 8437760 reopens the camera with the current imgType; for any other
     * value the delete button does nothing.
     */
    private void doAction() {
        switch (action) {
            case 8437760:
                startCamra(this.imgType);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

}
