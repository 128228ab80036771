package com.jalvirex.mobile.account_pa.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvator.app.sdk.R;
import com.jalvirex.mobile.account_pa.js.KHJsApi;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.views.KHWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebActivity extends BaseWebActivity {
    private ImageView backButton;
    private TextView titleTextView;
    private FrameLayout mFrameLayout;
    private String url;
    private View titlebar;
    /**
     * Decoded URL of the page most recently started. onPageStarted may cut it down to just its
     * query part, and the back button checks it to choose between goBack and doFinish.
     */
    private String startUrl = "";
    /**
     * Distinct started URLs in load order, recorded only while customBack is true; goBack treats
     * the last entry as the current page.
     */
    private ArrayList<String> historyUrls = new ArrayList<>();
    /**
     * Static, so it is shared by every instance and reset by each startWebActivity call; an
     * activity started any other way keeps whatever value was last set.
     */
    private static boolean customBack = false;

    private TextView robotXiaoAn;
    private TextView setting;
    private KHJsApi mKHJsApi;

    /**
     * Event id and labels sent through CommonUtil.TDOnEvent for the page whose URL contains
     * queryStatus.html.
     */
    private static String EVENT_ID03 = "03-开户进度查询结果页面";
    private static String EVENT_LABEL0301 = "0301-页面停留";
    private static String EVENT_LABEL0302 = "0302-点击返回按钮";

    /**
     * Only a launch through here sets customBack. For example, a url containing fromArea=WBAPPSDK
     * turns history tracking on, and any url not matching the listed patterns turns it off.
     * backgroundColor may be given with or without a leading #.
     */
    public static void startWebActivity(Context context, String url, String title,
                                        String backgroundColor) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);

        customBack = false;
        if (url.contains("fromArea=WBAPPSDK")
                || url.contains("http://stock.broker.example/beta/help/app58/third.shtml")
                || url.contains("https://stockfat.stg.broker.example/omm/mobile/openacc_end.html")
                || url.contains("https://stocklc.stg.broker.example/omm/phonex/buy.html")
                || url.contains("https://stock.broker.example/omm/phonex/login_register.html")
                || url.contains("https://stocklc.stg.broker.example/omm/phonex/login_register.html")) {
            customBack = true;
        }
        intent.putExtra("backgroundColor", backgroundColor);
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout_with_titlebar);

        mFrameLayout = (FrameLayout) this.findViewById(R.id.mainLayout);
        url = getIntent().getStringExtra("url");

        // Records the stay event once per activity creation, and only for the queryStatus.html
        // page.
        if (!TextUtils.isEmpty(url)) {
            //开户进度查询结果页面停留时间打点
            if (url.contains("queryStatus.html")) {
                CommonUtil.TDOnEvent(this, EVENT_ID03, EVENT_LABEL0301);
            }
        }

        backButton = (ImageView) findViewById(R.id.backbt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before leaving, and only when a view has focus, because
                // the hide call needs that view's window token.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && CommonWebActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(CommonWebActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                //开户进度查询结果页面点击返回按钮打点
                if (!TextUtils.isEmpty(url)) {
                    if (url.contains("queryStatus.html")) {
                        CommonUtil.TDOnEvent(CommonWebActivity.this, EVENT_ID03, EVENT_LABEL0302);
                    }
                }
                // Only pages under that help path use goBack here; every other page finishes at
                // once, so the title-bar back button and the hardware Back key can behave
                // differently.
                if (startUrl.contains("http://stock.broker.example/beta/help/app58")) {
                    goBack();
                } else {
                    doFinish();
                }
            }
        });

        titlebar = findViewById(R.id.titlebar);
        titleTextView = (TextView) findViewById(R.id.title);
        String title = getIntent().getStringExtra("title");
        title = TextUtils.isEmpty(title) ? "" : title;
        titleTextView.setText(title);

        String bg = getIntent().getStringExtra("backgroundColor");
        // The default hex is used when the extra is null or empty, and # is added when missing, so
        // both "af292e" and "#af292e" parse; Color.parseColor throws IllegalArgumentException for
        // any other malformed value.
        String colorStr = "af292e"; //默认红色
        if (bg != null && bg.length() > 0) {
            colorStr = bg;
            if (!colorStr.startsWith("#")) {
                titlebar.setBackgroundColor(Color.parseColor("#" + colorStr));
            } else {
                titlebar.setBackgroundColor(Color.parseColor(colorStr));
            }
        } else {
            titlebar.setBackgroundColor(Color.parseColor("#" + colorStr));
        }

        mWebView = new KHWebView(this);
        mKHJsApi = new KHJsApi(this, mWebView);
        // Page scripts reach KHJsApi methods as window.jsObj; the interface is injected on the
        // next page load, and it is added here before the first loadUrl below.
        mWebView.addJavascriptInterface(mKHJsApi, "jsObj");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        // setOverScrollMode exists from API 9 on, hence the version check.
        if (Build.VERSION.SDK_INT > 8) {
            mWebView.setOverScrollMode(KHWebView.OVER_SCROLL_NEVER);
        }
        //设置webview支持javascript的alert消息
        mWebView.setWebChromeClient(new CommonChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the link itself. Only closeLoop links
            // are intercepted, and they are consumed even when no app can open the deep link, in
            // which case the current page simply stays.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //先把anelicai:的链接跳转掉
                boolean isJump = false;
                if (url.contains("closeLoop=anelicaiapp")) {
                    isJump = true;
                    // The separator before closeLoop is '&', or '?' when it is the first parameter.
                    int index = url.indexOf("closeLoop=anelicaiapp") - 1;
                    // Worked example: for "p?a=1&title=T&closeLoop=anelicaiapp", index points at
                    // the separator before closeLoop, so newUrl becomes "p?a=1&title=T".
                    String newUrl = url.substring(0, index);
                    String titlestr = "";
                    int titleindex = newUrl.indexOf("&title=");
                    // A title is taken only when it follows '&', so a title that is the first
                    // query parameter stays in the URL. It must also be the last remaining
                    // parameter, since everything after it becomes the title. In the example,
                    // titlestr becomes "T" and newUrl becomes "p?a=1".
                    if (titleindex > 0) {
                        titlestr = newUrl.substring(titleindex + "&title=".length(), newUrl.length());
                        try {
                            titlestr = java.net.URLDecoder.decode(titlestr, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        newUrl = newUrl.substring(0, titleindex);
                    }

                    StringBuffer sb = new StringBuffer();
                    // The page URL and the title are each percent-encoded so they travel as single
                    // query values of the deep link; in the example this gives
                    // ".../webv?url=p%3Fa%3D1&title=T".
                    sb.append("anelicaiapp://stock.broker.example/webv?url=");
                    try {
                        sb.append(URLEncoder.encode(newUrl, "utf-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    if (titleindex > 0) {
                        try {
                            sb.append("&title=" + URLEncoder.encode(titlestr, "utf-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                    // resolveActivity returns null when no installed app handles the scheme; only
                    // when one does is it started and this app exited.
                    if (i.resolveActivity(CommonWebActivity.this.getPackageManager()) != null) {
                        startActivity(i);
                        exitApp();
                    }
                }

                return isJump;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //当前的url解码
                try {
                    // The single-argument decode throws IllegalArgumentException on a malformed
                    // escape such as "%zz"; in that case the raw URL is kept.
                    startUrl = URLDecoder.decode(url);
                } catch (IllegalArgumentException e) {
                    startUrl = url;
                }
                Log.e("webtrace", "onPageStarted  url=" + startUrl);
                // History stores the raw url rather than the decoded startUrl and skips duplicates
                // ignoring case, so a revisited page keeps its first position instead of moving to
                // the end.
                if (customBack) {
                    boolean hadcontains = false;
                    for (int i = 0; i < historyUrls.size(); i++) {
                        String s = historyUrls.get(i);
                        if (s.equalsIgnoreCase(url)) {
                            hadcontains = true;
                        }
                    }
                    if (!hadcontains) {
                        historyUrls.add(url);
                    }
                }
                // The order matters: a closeAppPlugin URL stops loading and exits before any
                // visibility change. robotXiaoAn and setting are assigned after this client is set
                // but before the first loadUrl, so they are non-null by the time this runs.
                if (startUrl.contains("closeAppPlugin")) {
                    mWebView.stopLoading();
                    exitApp();
                } else if (startUrl.contains("eim.broker.example")) {
                    titleTextView.setVisibility(View.INVISIBLE);
                    robotXiaoAn.setVisibility(View.INVISIBLE);
                    setting.setVisibility(View.INVISIBLE);
                } else {
                    titleTextView.setVisibility(View.VISIBLE);
                    robotXiaoAn.setVisibility(View.VISIBLE);
                    setting.setVisibility(View.VISIBLE);
                    //判断是后是公共的sdkweb页面
                    if (startUrl.contains("KHAPPSDK")) {
                        //得到url中带有的参数
                        startUrl = startUrl.substring(startUrl.indexOf("?"), startUrl.length());
                        // startUrl now holds only the query including its leading '?'; e.g.
                        // "?a=1&title=T%20x" splits into "?a=1" and "title=T%20x". Because
                        // startUrl is overwritten, the back button's later check sees only this
                        // query.
                        String[] params = startUrl.split("&");
                        String title = null;
                        //正则表达式判断参数是否是需要的
                        String strexample = "title=[\\s\\S]*";
                        for (int i = 0; i < params.length; i++) {
                            // matches needs the whole parameter to start with title=, so the first
                            // parameter, which keeps its '?', never matches; when several
                            // parameters match, the last one wins.
                            if (params[i].matches(strexample)) {
                                title = params[i].substring(params[i].indexOf("=") + 1, params[i].length());
                                //解码参数转码
                                try {
                                    title = java.net.URLDecoder.decode(title);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (title != null)
                            titleTextView.setText(title);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The decoded value is discarded; only an IllegalArgumentException from a
                    // malformed escape gets logged.
                    URLDecoder.decode(url);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() aborts the request for every certificate error, so no page from such a
                // connection is shown.
                handler.cancel();
            }
        });
        mFrameLayout.addView(mWebView);

        // These views must exist before the first loadUrl below, because onPageStarted toggles
        // their visibility; the host check there repeats this initial check for each later page.
        robotXiaoAn = (TextView) findViewById(R.id.xian_an_robot);
        setting = (TextView) findViewById(R.id.setting);
        //是否出现机器人小暗
        if (url.contains("eim.broker.example")) {
            titleTextView.setVisibility(View.INVISIBLE);
            robotXiaoAn.setVisibility(View.INVISIBLE);
            setting.setVisibility(View.INVISIBLE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
            robotXiaoAn.setVisibility(View.VISIBLE);
            setting.setVisibility(View.VISIBLE);

            robotXiaoAn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The robot page URL carries the saved phone number, the app version and a
                    // random suffix from 100 to 999 (nextInt(900) gives 0 to 899, plus 100) for
                    // the anonymous name. It loads in this same WebView, so its host hides the
                    // title-bar items through onPageStarted.
                    String mPhoneNum = mKHJsApi.getSpString("phoneNum");
                    String appVersion = CommonUtil.getAppVersionName(CommonWebActivity.this);
                    int number = new Random().nextInt(900) + 100;
                    String weAppNo = "ZQ_APP_09"; //公共机器人
                    String robotUrl = "http://eim.broker.example:8141/appim/talk?weAppNo=" + weAppNo
                            + "&businessType=ZQ_APP&subBizType=&encryptStr="
                            + "clientImNo=" + mPhoneNum + "|customerNo=|customerName=匿名" + number + "|nickName=示例证券开户-开户须知|extraInfo=开户须知&appVersion=" + appVersion;
                    mWebView.loadUrl(robotUrl);
                }
            });

            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the JSON argument {"tel": ...} that KHJsApi.callPhonePlugin takes as
                    // its third parameter; the first two arguments are passed as null.
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("tel", "4000000000");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mKHJsApi.callPhonePlugin(null, null, jObject.toString());
                }

            });
        }
        // Loading starts only after the clients, the JS interface and the title-bar views are all
        // set up.
        mWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With customBack on, the last history entry is the current page. Listed campaign pages finish
     * directly. For the listed entry pages, one extra entry is dropped, then the current one, and
     * the new last entry is reloaded: [A, B, login_register] drops login_register and then B, and
     * loads A, while [A, B] drops B and loads A. remove(Object) deletes the first equal element,
     * which is the last one here because entries are distinct. Without customBack, the WebView's
     * own history is used.
     */
    private void goBack() {
        Log.e("webtrace", "goBack");
        if (customBack) {
            if (historyUrls.size() > 1) {
                String thisUrl = historyUrls.get(historyUrls.size() - 1);
                if (thisUrl.contains("https://stockfat.stg.broker.example/omm/mobile/phonex/campaign/wwtyj/gou.html")
                        || thisUrl.contains("https://stockfat.stg.broker.example/omm/mobile/phonex/campaign/wwtyj/index.html")) {
                    doFinish();
                } else {
                    if (thisUrl.contains("https://stock.broker.example/omm/phonex/login_register.html")
                            || thisUrl.contains("https://stock.broker.example/huodong/newtask/noLogin.html")
                            || thisUrl.contains("http://stock.broker.example/beta/help/app58/third.shtml")
                            || thisUrl.contains("https://stockfat.stg.broker.example/omm/mobile/phonex/campaign/wwtyj/gou.html")
                            ) {
                        historyUrls.remove(historyUrls.get(historyUrls.size() - 1));
                    }
                    historyUrls.remove(historyUrls.get(historyUrls.size() - 1));
                    //历史记录已清空则直接结束
                    if (historyUrls.isEmpty()) {
                        doFinish();
                        return;
                    }
                    mWebView.loadUrl(historyUrls.get(historyUrls.size() - 1));
                }
            } else {
                doFinish();
            }
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            doFinish();
        }
    }

    /**
     * Exits the whole app through exitApp instead of finishing when the title text equals the
     * fixed result title, ignoring case.
     */
    private void doFinish() {
        if (titleTextView != null && titleTextView.getText().toString().equalsIgnoreCase("开户结果")) {
            exitApp();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through goBack and is reported as handled; other keys keep their
        // default handling.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    class CommonChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(CommonWebActivity.this);
            b.setTitle("信息确认");
            b.setMessage(message);

            b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    result.confirm();
                }
            });

            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Destroys the WebView when the window detaches so it frees its resources; mWebView must
        // not be used after this.
        super.onDetachedFromWindow();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }
}
