/*
 * Lets the user pick a gallery image, shows a preview decoded no larger than the screen, and on
 * confirmation uploads it in a background task. The server's JSON reply is passed to a shared web
 * view as a JavaScript imgState call. onCreate reads the intent extras, builds the target file
 * name and opens the picker when the action extra asks for it. onActivityResult hands the picked
 * image to a worker thread, which posts the preview build to picStateHandler. The OK button shows
 * a progress dialog and starts the upload, whose result returns through the same handler to
 * dealUploadResut, while a connectivity receiver closes the screen if the network drops.
 */
package com.jalvirex.mobile.account_pa.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.jalvirex.mobile.account_pa.tasks.AdvancedUploadImage;
import com.jalvirex.mobile.account_pa.tools.ImageUtil;
import com.jalvirex.mobile.account_pa.tools.PictureUtils;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.views.KHWebView;

import java.io.File;

import org.json.JSONObject;

/**
 * 通过证书类型，获取相应的照片
 */
public class AdvancedImageUploadAlbumActivity extends BaseActivitry implements View.OnClickListener {

    /**
     * Shared web view that receives the imgState callback; this class only reads it, so it must be
     * assigned elsewhere before an upload result arrives.
     */
    public static KHWebView mKhWebView;
    /**
     * Ids assigned to the inflated buttons in builderRootPanel so onClick can switch on fixed
     * constants instead of layout ids.
     */
    public static final int BACK_BUTTON_ID = 0x080C0002;
    public static final int OK_BUTTON_ID = 0x080C0003;
    /**
     * Fixed subdirectory of external storage; getImageFileName and detletPicture both resolve the
     * upload file inside it.
     */
    private static final String PATH = Environment.getExternalStorageDirectory() + "/pingan";// 照片存放的目录
    private static final int MSG_SELECT_FAILED = 0x01;// 选择图片的信息
    private static final int MSG_TAKE_FAILED = 0x02;// 拍照的信息
    /**
     * Taken from the CAMERA_TYPE extra; only the value matched in doAction opens the gallery
     * picker.
     */
    int action;
    String userId;
    private String coockie = "";
    String imgType;
    String url;
    Bitmap optionBitmap;
    ImageView img_preview;
    TextView tv_close, tvbut_ok;
    private String filename;    //获取文件名称
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;

    /**
     * Full upload target path, for example PATH + "/u1_4.jpg" when userId is "u1" and imgType is
     * "4".
     */
    public String getImageFileName() {
        return PATH + "/" + filename;
    }

    /**
     * 监听网络的变化
     */
    BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity broadcast, connected or not, first dismisses a pending upload
            // progress dialog.
            closeImageProcessDialog();
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = conMgr.getActiveNetworkInfo();
            // No active network, or one that is not connected, ends the screen after a toast.
            if (info == null || !info.isConnected()) {
                Toast.makeText(AdvancedImageUploadAlbumActivity.this, "网络已经断开", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };
    /**
     * Written by the worker thread in processAlbumReturnedData and later read on the main thread
     * by onClick and upload; it stays empty until a pick has been resolved.
     */
    String imgOriginPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With the default value doAction does nothing, so no picker opens and the screen stays
        // without content until something else builds it.
        action = getIntent().getIntExtra("CAMERA_TYPE", 0x0080C000);
        imgType = getIntent().getStringExtra("img_type");
        userId = getIntent().getStringExtra("user_id");
        url = getIntent().getStringExtra("url");
        coockie = getIntent().getStringExtra("CK_Key");
        // Name is userId, underscore, imgType plus ".jpg"; a null extra becomes the text "null"
        // through string concatenation.
        filename = getFileName(userId + "_" + imgType);
        // The picker is launched before the receiver is registered; both happen on every onCreate.
        doAction();
        regNetStateReceiver();
    }

    protected void regNetStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myReceiver, filter);
    }

    protected void startAlbum() {
        // Clears the preview before recycling so the ImageView never draws a recycled bitmap.
        if (img_preview != null) {
            img_preview.setImageBitmap(null);
        }
        if (optionBitmap != null && !optionBitmap.isRecycled()) {
            optionBitmap.recycle();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Request code 2 lands in onActivityResult, where codes 1 and 2 are handled alike; if
            // no app can handle the pick intent the exception path reports a selection failure,
            // which toasts and finishes.
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            e.printStackTrace();
            picStateHandler.sendEmptyMessage(MSG_SELECT_FAILED);
        }
    }

    // 统计事件标识
    private String EVENT_ID07 = "07-上传影像页面";
    private String LABEL_0708 = "0708-点击使用照片按钮";
    private String LABEL_0713 = "0713-点击使用照片按钮";
    private String LABEL_0718 = "0718-点击使用照片按钮";

    /**
     * 统计事件
     *
     * @param EventID
     * @param EventName
     */
    private void TDOnEvent(String EventID, String EventName) {
        CommonUtil.TDOnEvent(this, EventID, EventName);
    }

    // 等待结果
    private Handler picStateHandler = new Handler() {
        // Built on the main thread with the no-argument constructor, so these cases and the
        // Runnables posted by buildView run on the main looper even when sent from worker threads.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SELECT_FAILED:
                    try {
                        Toast.makeText(getApplicationContext(), "获取图片失败,请在设置或手机管家或安全中心中允许读写SD卡权限", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_TAKE_FAILED:
                    try {
                        Toast.makeText(getApplicationContext(), "获取图片失败，请重新调用系统相机进行拍摄", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The upload thread sends MSG_IMG_UPLOAD_DONE with the JSONObject result in obj.
                case AdvancedImageUploadCameraActivity.MSG_IMG_UPLOAD_DONE:
                    dealUploadResut((JSONObject) msg.obj);

                default:
                    break;
            }

        }

    };


    /**
     * 处理上传返回的json结果，回调给页面
     *
     * @param jsonToJs
     */
    void dealUploadResut(JSONObject jsonToJs) {
        try {
            // optString returns "" for a missing key, which is not null and not "0", so it falls
            // through to the reporting path without deleting anything.
            String responseCode = jsonToJs.optString("responseCode");
            // Codes -119, -1 and 5 show an error dialog and return early without calling the web
            // view or finishing, leaving the preview open so the user can press OK again.
            if (responseCode != null && "-119".equals(responseCode)) {
                showAlertDialog("网络异常，请检查网络连接");
                return;
            }
            if ("-1".equals(responseCode)) {
                showAlertDialog("身份证信息解析异常，需重新上传");
                return;
            }
            if ("5".equals(responseCode)) {
                showAlertDialog("身份证资料上传未成功，需重新上传");
                return;
            }
            if (!responseCode.equals("0")) {
                // Codes 1 to 4 delete the local file at PATH/filename before the result is still
                // reported to the page; any other non-zero code is reported unchanged.
                if ("1".equals(responseCode) || "2".equals(responseCode) || "3".equals(responseCode)
                        || "4".equals(responseCode)) {
                    detletPicture();
                }
            }
            else if (responseCode.equals("0")) {
                Log.e("shadowfaxghh", "上传成功");
            }
            String source = jsonToJs.toString();
            // Both arguments are escaped by toJsStringLiteral, so quotes or line breaks in the
            // JSON cannot end the script string early.
            mKhWebView.callJSDirectly("imgState(" + toJsStringLiteral(imgType) + "," + toJsStringLiteral(source) + ")");
            Log.e("shadowfaxghh", "imgState('" + imgType + "','" + source + "')");
            finish();

        } catch (Exception e) {
            // Reached when anything above throws, including a missing web view; the page is
            // notified again if the JSON text is non-empty, and the screen closes either way.
            String source = jsonToJs.toString();
            if(!TextUtils.isEmpty(source)){
                mKhWebView.callJSDirectly("imgState(" + toJsStringLiteral(imgType) + "," + toJsStringLiteral(source) + ")");
            }
            finish();
        } finally {
            // Runs on every path, including the early returns, where showAlertDialog has already
            // dismissed and cleared the dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Non-BMP characters arrive as two surrogate chars, each escaped separately, which
                // JavaScript joins back into one character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    private void showAlertDialog(String errorMessage) {
        // The upload spinner is closed first so the error dialog is not drawn over a
        // non-cancelable progress dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null) {
            alertDialog = null;
        }
        alertDialog = new AlertDialog.Builder(this).setCancelable(true).setTitle("错误").setMessage(errorMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button clears the field so the next showAlertDialog starts from a fresh
                // dialog.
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

    @Override
    protected void onDestroy() {
        // Pairs with regNetStateReceiver in onCreate; the bitmap is recycled here because the
        // preview no longer needs it once the screen is destroyed.
        unregisterReceiver(myReceiver);
        if (optionBitmap != null && !optionBitmap.isRecycled()) {
            optionBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void builderRootPanel(Bitmap img, int imageType, int lastOrientation) {
        // Replaces the whole content view each time a new image is picked, so listeners and ids
        // are set again on the fresh views.
        View view = LayoutInflater.from(this).inflate(R.layout.uploadcard_port, null);
        setContentView(view);
        tvbut_ok = (TextView) view.findViewById(R.id.tv_upload);

        img_preview = (ImageView) view.findViewById(R.id.image_photo);
        tv_close = (TextView) view.findViewById(R.id.image_delete);
        tvbut_ok.setId(OK_BUTTON_ID);
        tv_close.setId(BACK_BUTTON_ID);
        // For the album action the close button is relabelled, since pressing it calls doAction
        // and reopens the picker rather than only leaving.
        if (action == 0x0080C001) {
            tv_close.setText("重新选择");
        }
//        设置图片
        if (img != null) {
            img_preview.setImageBitmap(img);
        }
        img_preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tvbut_ok.setOnClickListener(this);
        tv_close.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case OK_BUTTON_ID:
                // The dialog is reused if one exists; it is made non-cancelable so the user waits
                // until dealUploadResut or the network receiver dismisses it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitle("请稍等...");
                progressDialog.setMessage("正在上传您的身份证信息，请您稍等！");
                progressDialog.show();
                // Analytics label depends on imgType: "3" sends LABEL_0718, "4" sends LABEL_0708,
                // any other value sends LABEL_0713.
                if (imgType.equals("3")) {
                    TDOnEvent(EVENT_ID07, LABEL_0718);
                } else if (imgType.equals("4")) {
                    TDOnEvent(EVENT_ID07, LABEL_0708);
                } else {
                    TDOnEvent(EVENT_ID07, LABEL_0713);
                }
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                Log.e("shadowfaxghh", imgOriginPath);
                Log.e("shadowfaxghh", getImageFileName());
                upload();
                break;
            case BACK_BUTTON_ID:
                // Reopens the picker for the album action; for any other action nothing happens.
                doAction();
                break;
            default:
                break;
        }
    }

    protected void upload() {
        // Runs on its own thread and reports back to picStateHandler, where the result reaches
        // dealUploadResut on the main thread.
        new AdvancedUploadImage(this, url, userId, imgOriginPath, getImageFileName(), 512, 512, imgType, picStateHandler, coockie).start();
    }

    /**
     * 1为照相，2为相册获取
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("shadowfaxghh", "ImageUploadAlbumActivity onActivityResult");
        try {
            // The old preview is cleared and its bitmap recycled only when a new image arrives; a
            // cancelled or failed pick closes the screen instead.
            if (resultCode == Activity.RESULT_OK) {
                if (img_preview != null) {
                    img_preview.setImageBitmap(null);
                }
                if (optionBitmap != null && !optionBitmap.isRecycled()) {
                    optionBitmap.recycle();
                }
                switch (requestCode) {
                    case 1:
                    case 2:
                        processAlbumReturnedData(data);
                        break;
                    default:
                        break;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                finish();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            picStateHandler.sendEmptyMessage(MSG_SELECT_FAILED);
        }
    }

    /**
     * 在异步线程中根据uri获取图片地址并压缩图片
     *
     * @param data
     */
    protected void processAlbumReturnedData(final Intent data) {
        // A successful result with no intent cannot carry a Uri, so it is treated as a failed
        // selection.
        if (data == null) {
            picStateHandler.sendEmptyMessage(MSG_SELECT_FAILED);
            return;
        }

        new Thread() {
            public void run() {
                try {
                    // Uri resolution and bitmap decoding run off the main thread; failures are
                    // reported through the handler, which toasts and finishes.
                    Uri imgUri = data.getData();
                    imgOriginPath = "";
                    try {
//                        获取文件所在位置的地址
                        imgOriginPath = ImageUtil.uri2FilePath(AdvancedImageUploadAlbumActivity.this, imgUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        picStateHandler.sendEmptyMessage(MSG_SELECT_FAILED);
                        return;
                    }
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // Decoded against the screen's pixel size, so the preview bitmap is bounded by
                    // the display rather than the original photo.
                    optionBitmap = PictureUtils.getSmallBitmap(imgOriginPath, dm.widthPixels, dm.heightPixels, false);
                    if (optionBitmap == null) {
                        picStateHandler.sendEmptyMessage(MSG_SELECT_FAILED);
                    } else {
                        // Views may only be touched on the main thread, so the layout is built
                        // through buildView's post instead of here.
                        buildView(optionBitmap, 4, 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    picStateHandler.sendEmptyMessage(MSG_SELECT_FAILED);
                    return;
                }
            }
        }.start();
    }

    protected void closeImageProcessDialog() {
        // Dismissal is posted to the UI thread so callers on any thread can close the spinner.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * 在主线程中构建预览界面
     *
     * @param toSave
     * @param imageType
     * @param lastOrientation
     */
    protected void buildView(final Bitmap toSave, final int imageType, final int lastOrientation) {
        // Posting to picStateHandler runs builderRootPanel on the main looper that owns the views.
        picStateHandler.post(new Runnable() {
            public void run() {
                builderRootPanel(toSave, imageType, lastOrientation);
            }
        });
    }

    public void detletPicture() {
        String imgName = filename;
        File f = new File(PATH, imgName);
        // Only a regular file is deleted; a missing file or a directory with that name is left as
        // is.
        if (f.isFile() && f.exists()) {
            f.delete();
        }
    }

    private String getFileName(String userId) {
        return userId + ".jpg";
    }

    /**
     * 根据action选择相应的操作
     */
    private void doAction() {
        // Only 0x0080C001 starts the gallery picker; every other value, including the onCreate
        // default, does nothing.
        switch (action) {
            case 0x0080C001:
                startAlbum();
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
