/*
 * Bridge object the web page calls into. Bridge methods run off the UI thread, so camera, video
 * and device-info calls are posted to the UI thread and forwarded to MainActivity. When the
 * hosting activity is another type, those calls are dropped and getSdkProperties returns null.
 * Replies to the page go back as script calls on the same web view.
 */
package com.jalvirex.mobile.account_pa.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.jalvirex.mobile.account_pa.activity.MainActivity;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.views.KHWebView;

import org.json.JSONObject;

/**
 * 页面通过 jsObj 调用的原生接口；拍照、视频、设备信息交给 MainActivity 在主线程执行
 */
public class KHJsApi {

    private final Activity mActivity;
    private final KHWebView mWebView;

    public KHJsApi(Activity activity, KHWebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public String getSpString(String key) {
        return CommonUtil.getSpString(mActivity, key, "");
    }

    /**
     * 打开拨号界面，args 为 {"tel": 号码}
     */
    @JavascriptInterface
    public void callPhonePlugin(String successCallback, String errorCallback, String args) {
        String tel = "";
        // Missing, empty or unparsable args all leave tel empty and end in the error callback.
        try {
            tel = new JSONObject(args).optString("tel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(tel)) {
            if (!TextUtils.isEmpty(errorCallback)) {
                // Callbacks are page function names invoked with no arguments, e.g. onFail becomes
                // onFail().
                mWebView.callJSDirectly(errorCallback + "()");
            }
            return;
        }
        mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        // Success means the dialer was opened, not that a call was made.
        if (!TextUtils.isEmpty(successCallback)) {
            mWebView.callJSDirectly(successCallback + "()");
        }
    }

    @JavascriptInterface
    public void startCamera(final String args) {
        onMain(new Runnable() {
            @Override
            public void run() {
                main().startCamera(args);
            }
        });
    }

    @JavascriptInterface
    public void startVideo(final String args) {
        onMain(new Runnable() {
            @Override
            public void run() {
                main().startVideo(args);
            }
        });
    }

    @JavascriptInterface
    public void getDeviceInfo(final String params, final String callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                main().getDeviceInfo(params, callback);
            }
        });
    }

    @JavascriptInterface
    public String getSdkProperties(String key) {
        return mActivity instanceof MainActivity ? main().getSdkProperties(key) : null;
    }

    private MainActivity main() {
        return (MainActivity) mActivity;
    }

    /**
     * Does nothing unless the host is MainActivity, which also keeps main() from failing its cast.
     */
    private void onMain(Runnable run) {
        if (mActivity instanceof MainActivity) {
            mActivity.runOnUiThread(run);
        }
    }
}
