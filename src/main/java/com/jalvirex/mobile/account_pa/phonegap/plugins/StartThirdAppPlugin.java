/*
 * Opens another installed app by explicit component or, when that package is absent, downloads an
 * APK and hands it to the system installer. execute decides the branch with checkIfInstall. In the
 * missing case it shows a progress dialog and starts downloadApkThread, which streams the file to
 * external storage and reports to mHandler by message code. mHandler moves the progress bar, or
 * dismisses the dialog and then either calls installApk or shows a failure toast. The worker
 * writes progress, mSavePath, filename and apkFile into fields that the handler and installApk
 * read later, so those fields are only meaningful once a finish message arrives.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 打开第三方App插件
 */
public class StartThirdAppPlugin extends CordovaPlugin {

    /**
     * Target app: checkIfInstall matches on the package alone, while the launch needs both values
     * to build an explicit component.
     */
    private final static String APP_PACKAGE = "com.hundsun.winner.pazq";
    private final static String APP_ACTIVITY = "com.hundsun.winner.application.hsactivity.splash.SplashActivity";

    /**
     * Download source; the text after its last slash becomes the saved file name.
     */
    private static final String URL = "http://download.example/app/android/app.apk";
    /**
     * Message codes sent from the worker thread to mHandler: progress tick, finished, failed.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAIL = 3;

    /**
     * Set from the Cordova activity on every execute call; the dialogs and installApk use it, so
     * execute must run before any of them.
     */
    private Context mContext;
    int screenWidth;
    int screenHeigh;


    /*
         * 下载文件名
         * ;
         * 保存文件的路径名
         * ;
         * 下载进度
         */
    private String filename;
    private String mSavePath;
    /**
     * Percent from 0 to 100, written by the worker before each DOWNLOAD message and read by
     * mHandler to set the bar.
     */
    private int progress;

    /*
         * 是否取消下载
         */
    private boolean ifStopDown;

    /*
         * 下载对话框
         */
    private Dialog mDownloadDialog;

    /*
         * 进度条
         */
    private ProgressBar mProgress;

    /*
         * 加载对话框
         * ;
         * apk文件
         * ;
         * 下载线程
         */
    ProgressDialog loading;
    File apkFile;
    downloadApkThread apkThread;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {

        mContext = cordova.getActivity();

        // Reset on each call so a new download's loop does not stop at once; when the flag is true
        // the loop returns silently, sending no message and leaving the dialog open.
        ifStopDown = false;

        // Installed means launch now; otherwise show the dialog and download in the background.
        if (checkIfInstall())
        {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(APP_PACKAGE,
                    APP_ACTIVITY);
            intent.setComponent(componentName);
            intent.setAction(Intent.ACTION_VIEW);
            cordova.getActivity().startActivity(intent);
        }
        else
        {
            try {
                showDownloadDialog();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        // Sent right after the launch or after the download thread starts, so the JavaScript side
        // learns nothing about whether the download or install worked.
        callbackContext.success();
        return true;
    }

    /**
     * 判断是否已安装该包名的应用程序。
     */
    public boolean checkIfInstall() {

        // Walks the full installed-package list and stops at the first name equal to APP_PACKAGE;
        // an empty list yields false.
        List<PackageInfo> pinfo = cordova.getActivity().getPackageManager()
                .getInstalledPackages(PackageManager.GET_SERVICES);
        boolean isInstall = false;
        for (PackageInfo packageInfo : pinfo) {
            if (APP_PACKAGE.equals(packageInfo.packageName)) {
                isInstall = true;
                break;
            }
        }
        return isInstall;
    }

    /*
     *显示下载对话框
     */
    private void showDownloadDialog() throws IllegalAccessException, NoSuchFieldException {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在下载");

        View v = LayoutInflater.from(mContext).inflate(
                R.layout.ui_softupdate_progress, null);

        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);

        builder.setView(v);

        Dialog showDownloadDialog = builder.create();
        // Neither back nor an outside tap closes it; only the handler's finish or fail branch
        // dismisses it.
        showDownloadDialog.setCancelable(false);
        showDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog = showDownloadDialog;
        mDownloadDialog.show();

        // 获取下载对话框的Window
        Window dialogWindow = mDownloadDialog.getWindow();
        // 获得窗体的属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is applied after show(): screen width less 100 pixels, so a 1080-pixel screen
        // gives a 980-pixel dialog.
        getWidthHeigh();
        lp.width = screenWidth - 100; // 宽度
        dialogWindow.setAttributes(lp);

		/*
         * 开启线程下载文件
		 */
        downloadApk();
    }

    private void downloadApk() throws IllegalAccessException, NoSuchFieldException {
        // Kept in a field; each call replaces it with a fresh thread.
        apkThread = new downloadApkThread();
        apkThread.start();
    }


    /**
     * 下载apk线程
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
                    URL url = new URL(URL);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    File file = new File(mSavePath);
                    if (!file.exists())
                        file.mkdir();

                    // Keeps the text after the final slash, so this URL saves as app.apk inside
                    // the download folder.
                    filename = url.toString().substring(
                            url.toString().lastIndexOf("/") + 1);
                    apkFile = new File(mSavePath, filename);
                    // Opening the stream truncates any existing file of that name, so the length
                    // read next is that of the emptied file.
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    byte[] buf = new byte[4096];
                    int numread = 0;
                    int count = (int) apkFile.length();
                    // Progress denominator: bytes already counted plus the length the server
                    // reports.
                    int length = count + conn.getContentLength();
                    // A zero content length skips reading and sends the finish message at once,
                    // leaving an empty file.
                    if (conn.getContentLength() != 0) {
                        InputStream is = conn.getInputStream();
                        while (true) {
                            if (!ifStopDown) {
                                numread = is.read(buf);
                                count += numread;
                                // Float division keeps the fraction before scaling; for example
                                // count 2048 of length 8192 gives 25.
                                progress = (int) (((float) count / length) * 100);
                                // 更新进度
                                mHandler.sendEmptyMessage(DOWNLOAD);
                                // read returns -1 at end of stream; the DOWNLOAD tick sent just
                                // before still goes out, then FINISH triggers dismissal and
                                // install.
                                if (numread <= 0) {
                                    // 下载完成通知安装
                                    mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                    break;
                                }
                                fos.write(buf, 0, numread);
                            } else {
                                return;
                            }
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
                // Any exception, network or file, becomes a DOWNLOAD_FAIL message.
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            }
        };
    }

    /*
     * 安装APK文件
     */
    private void installApk() {
        // Rebuilds the path from the fields set by the worker; if the file is not there nothing
        // happens.
        File apkfile = new File(mSavePath, filename);
        if (apkfile.exists()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Needed when starting an activity from a Context that may not be an Activity task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            mContext.startActivity(i);
        }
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
        };
    };


    /**
     * 获得屏幕高度和宽度
     */
    private void getWidthHeigh() {

        // Fills both fields from the default display; only screenWidth is used in this class.
        DisplayMetrics dm = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeigh = dm.heightPixels;
    }
}
