/*
 * Activity holding the H5 page's web view for subclasses; exitApp closes it and the screens below
 * it that share its affinity.
 */
package com.jalvirex.mobile.account_pa.activity;

import android.app.Activity;

import com.jalvirex.mobile.account_pa.views.KHWebView;

/**
 * 承载 H5 页面的界面
 */
public class BaseWebActivity extends Activity {

    protected KHWebView mWebView;

    /**
     * 离开应用：结束本界面及其下同一任务中的界面
     */
    public void exitApp() {
        finishAffinity();
    }
}
