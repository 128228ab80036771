/*
 * WebView with JavaScript on from construction. callJSDirectly runs evaluateJavascript on the main
 * looper, directly if already there and otherwise posted, and discards the script's result.
 */
package com.jalvirex.mobile.account_pa.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class KHWebView extends WebView {

    public KHWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * 在页面中执行脚本，可从任意线程调用
     */
    public void callJSDirectly(final String js) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }
}
