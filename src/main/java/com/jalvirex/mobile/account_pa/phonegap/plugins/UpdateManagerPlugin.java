/*
 * Compares the app's own version code with versions passed from JavaScript and, when a newer one
 * exists, offers or forces an update by downloading an APK and starting the installer. execute
 * reads url, versionLatest, versionLowest and firstEnforcement, and calls showNoticeDialog only
 * when versionLatest is above the installed versionCode. The prompt's upgrade button opens a
 * progress dialog and starts downloadApkThread, which fetches through an HttpClient from
 * NetCallBack and reports to mHandler by message code. On finish mHandler dismisses the progress
 * dialog and installApk shows the prompt again before starting the installer; on failure it shows
 * a toast.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvirex.mobile.account_pa.R;
import com.jalvirex.mobile.account_pa.base.utils.StringHelper;
import com.jalvirex.mobile.account_pa.video.callback.NetCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件更新插件
 */
public class UpdateManagerPlugin extends CordovaPlugin {

    /**
     * Message codes sent from the worker thread to mHandler: progress tick, finished, failed.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAIL = 3;
    private Context mContext;
    int screenWidth;
    int screenHeigh;
    /**
     * Values from the JavaScript argument object, kept as strings and parsed with Integer.valueOf
     * each time they are compared.
     */
    private String url;
    private String newVersion;
    private String wiringVersion;
    /**
     * The value 1 forces the update whatever the installed version.
     */
    private String firstEnforcement;

    /* 保存文件的路径名 */
    private String mSavePath;
    /* 下载进度 */
    private int progress;

    /* 下载对话框 */
    private Dialog mDownloadDialog;

    /* 更新通知对话框 */
    private Dialog noticeDialog;

    /* 进度条 */
    private ProgressBar mProgress;

    /* apk文件 */
    File apkFile;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {
        try {
            // Only the first argument object is read; getString throws JSONException when any of
            // the four keys is absent, and that message goes to the error callback.
            JSONObject jsonObject = args.getJSONObject(0);

            mContext = cordova.getActivity();

            url = jsonObject.getString("url");
            newVersion = jsonObject.getString("versionLatest");
            wiringVersion = jsonObject.getString("versionLowest");
            firstEnforcement = jsonObject.getString("firstEnforcement");

            // A missing url or versionLatest ends with an error callback and false; these checks
            // run after all four getString calls.
            if (StringHelper.isEmpty(url) ) {
                callbackContext.error("参数[0]:地址不能为空");
                return false;
            }

            if(StringHelper.isEmpty(newVersion)){
                callbackContext.error("参数[1]:最新版本号不能为空");
                return false;
            }

            // For example versionLatest "12" against installed versionCode 11 shows the prompt;
            // equal or lower does nothing more. A non-numeric value throws NumberFormatException,
            // which the JSONException handler here does not catch.
            if (Integer.valueOf(newVersion) > getVersionCode()) {
                showNoticeDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        // Also returned after a JSONException, since the error has already been sent.
        return true;
    }


    /*
    *显示下载对话框
    */
    private void showDownloadDialog() throws IllegalAccessException, NoSuchFieldException {
        // 通过反射获取父类Dialog的mShowing字段
        Field field = noticeDialog.getClass().getSuperclass()
                .getDeclaredField("mShowing");
        // The instance is an AlertDialog, so getSuperclass reaches Dialog, where the field is
        // declared; a missing field throws NoSuchFieldException, caught in the upgrade listener,
        // and then no progress dialog appears and no download starts.
        field.setAccessible(true);
        // 标记通知对话框仍在显示，使其在点击按钮后不被关闭
        field.set(noticeDialog, true);


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在更新");

        View v = LayoutInflater.from(mContext).inflate(
                R.layout.ui_softupdate_progress, null);

        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);

        builder.setView(v);

        Dialog showDownloadDialog = builder.create();
        showDownloadDialog.setCancelable(false);
        showDownloadDialog.setCanceledOnTouchOutside(false);
        // Kept in a field because mHandler dismisses it on finish or failure.
        mDownloadDialog = showDownloadDialog;
        mDownloadDialog.show();

        // 获取下载对话框的Window
        Window dialogWindow = mDownloadDialog.getWindow();
        // 获得窗体的属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        getWidthHeigh();
        // The width is applied after show(): screen width less 100 pixels, so 720 gives 620.
        lp.width = screenWidth - 100; // 宽度
        dialogWindow.setAttributes(lp);

        downloadApk();
    }

    private void downloadApk() throws IllegalAccessException, NoSuchFieldException {

        // A new thread per call, with no reference kept to it.
        new downloadApkThread().start();
    }

    /**
     * 下载apk线程
     *
     */
    public class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // Without mounted external storage nothing is fetched and only DOWNLOAD_FAIL is
                // sent.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {

                    String sdpath = Environment.getExternalStorageDirectory()
                            + "/";
                    mSavePath = sdpath + "download/";
                    File file = new File(mSavePath);
                    if (!file.exists())
                        file.mkdir();

                    // The version is prefixed to the URL's last segment, so "12" with a URL ending
                    // in /a.apk saves as 12a.apk and each version gets its own file.
                    filename = newVersion
                            + url.toString().substring(
                            url.toString().lastIndexOf("/") + 1);
                    apkFile = new File(mSavePath, filename);
                    // Opening the stream truncates any file of that name, so count starts from the
                    // emptied file's length.
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    byte[] buf = new byte[4096];
                    int numread = 0;
                    int count = (int) apkFile.length();

                    HttpGet method = new HttpGet(url);

                    HttpClient httpClient = new NetCallBack().getHttpClient();

                    HttpResponse response = httpClient.execute(method);

                    // Progress denominator: the entity's long content length plus count, cast to
                    // int.
                    int length = (int) (response.getEntity().getContentLength() + count);

                    // A zero content length skips reading and sends the finish message at once,
                    // leaving an empty file.
                    if (response.getEntity().getContentLength() != 0) {
                        InputStream is = response.getEntity().getContent();
                        while (true) {
                            numread = is.read(buf);
                            count += numread;
                            // Float division keeps the fraction before scaling; for example count
                            // 4096 of length 16384 gives 25.
                            progress = (int) (((float) count / length) * 100);
                            // 更新进度
                            mHandler.sendEmptyMessage(DOWNLOAD);
                            // read returns -1 at end of stream; after that tick, FINISH triggers
                            // dismissal and install.
                            if (numread <= 0) {
                                // 下载完成通知安装
                                mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                break;
                            }
                            fos.write(buf, 0, numread);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                    } else {
                        // 下载完成通知安装
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                    }
                } else {
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            } catch (Exception e) {
                // Any exception, including the HTTP call or file writes, becomes a DOWNLOAD_FAIL
                // message.
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            }
        }

        ;
    }

    /**
     * Written by the worker before the finish message and read by installApk.
     */
    private String filename;

    /*
     * 安装APK文件
     */
    private void installApk() {

        // Shows the update prompt again before the installer opens, so it is back when the user
        // returns; in the forced case cancelling it still finishes the activity.
        noticeDialog.show();

        File apkfile = new File(mSavePath, filename);
        if (!apkfile.exists()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);

    }

    /**
     * 处理handler信息.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The worker posts messages rather than touching views itself; the dialog and progress
            // bar are changed only here.
            switch (msg.what) {
                case DOWNLOAD:
                    // 设置进度条
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    // 隐藏当前下载对话框
                    mDownloadDialog.dismiss();
                    // 安装 apk 文件
                    installApk();
                    break;
                case DOWNLOAD_FAIL:
                    Toast.makeText(mContext, "请求超时,程序下载失败", Toast.LENGTH_LONG)
                            .show();
                    // 隐藏当前下载对话框
                    mDownloadDialog.dismiss();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * 获取软件版本号
     */
    private int getVersionCode() {

        // Stays 0 if the app's own package is not found, so any positive versionLatest then counts
        // as newer.
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件升级");

        // Optional update when the installed version is at least versionLowest and
        // firstEnforcement is not 1; otherwise forced, with the "too low" message. Installed 5
        // with lowest 6 is forced; installed 6, lowest 6, firstEnforcement 0 is optional.
        if((this.getVersionCode() >= Integer.valueOf(wiringVersion)) && Integer.valueOf(firstEnforcement) != 1)
        {
            if(this.getVersionCode() >= Integer.valueOf(wiringVersion)){
                builder.setMessage("检测到新版本,是否更新?");
            }
        }else{
            builder.setMessage("当前版本过低，请升级后再使用！");
        }

        builder.setPositiveButton("升级",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    showDownloadDialog();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        });

        // The ignore button exists only in the optional case, so a forced prompt offers nothing
        // but upgrade.
        if ((Integer.valueOf(wiringVersion) <= this.getVersionCode()) && Integer.valueOf(firstEnforcement) != 1) {
            builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 取消更新
                    dialog.dismiss();
                }
            });
        }

        noticeDialog = builder.create();

        // In the forced case, cancelling the prompt, for example with back, finishes the host
        // activity; an optional prompt can be cancelled with no effect.
        if (Integer.valueOf(wiringVersion) > this.getVersionCode() || Integer.valueOf(firstEnforcement) == 1) {
            noticeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UpdateManagerPlugin.this.cordova.getActivity().finish();
                }
            });
        }

        // An outside tap does not close the prompt in either case.
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.show();
    }

    /**
     * 获得屏幕高度和宽度
     */
    private void getWidthHeigh() {

        DisplayMetrics dm = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeigh = dm.heightPixels;
    }
}
