/*
 * Hosts a full-screen KHWebView inside an activity and intercepts navigation to hand off to other
 * apps or screens. onCreate inflates the layout, builds the WebView and attaches a WebViewClient.
 * That client's shouldOverrideUrlLoading inspects each URL: "anelicaiapp" links become an outbound
 * deep link or launch MainActivity, and "pazqopapp" links open a decoded schemaUrl. Query values
 * are read through getQueryString. A loading image stays visible until the first page finishes.
 */
package com.jalvirex.mobile.account_pa.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvator.app.sdk.R;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.views.KHWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class WebActivity extends BaseWebActivity {

    public  static final int REQUEST_IMGAE_CODE=1;
    public  static final int OPEN_CAMERA_FAILED=4;
    /**
     * Shown from onCreate and hidden the first time onPageFinished sees it still visible.
     */
    public ImageView ivLoading;
    protected LinearLayout mainLayout = null;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pakh_webview_layout);
        ivLoading = (ImageView) findViewById(R.id.pakh_iv_loading);
        ivLoading.setVisibility(View.VISIBLE);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        // The WebView is built in code rather than inflated, so it only appears once added to
        // mainLayout at the end of onCreate.
        mWebView = new KHWebView(this);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setSavePassword(false);
        // setOverScrollMode exists only from API 9, hence the version guard.
        if (Build.VERSION.SDK_INT > 8) {
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; unmatched URLs
                // fall through as false and load normally.
                boolean isHandler=false;
                //闭环
                if(url.contains("anelicaiapp")){
                    int index = url.indexOf("&closeLoop=anelicaiapp");
                    if (index >= 0) {
                        String url1 = url.substring(0, index);
                        int t = url1.indexOf("&title=");
                        String title = "";
                        // t must be above zero, so a string starting with "&title=" keeps its text
                        // in url1 and gets no title.
                        if (t > 0) {
                            title = url1.substring(t + "&title=".length(), url1.length());
                            try {
                                title = URLDecoder.decode(title, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            url1 = url1.substring(0, t);
                        }

                        StringBuffer sb = new StringBuffer("anelicaiapp://stock.example/webv?url=");
                        try {
                            sb.append(URLEncoder.encode(url1, "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (t > 0) {
                            try {
                                sb.append("&title=" + URLEncoder.encode(title, "utf-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(sb.toString()));
                        // The link is only started, and exitApp only called, when some activity
                        // resolves it; otherwise nothing happens but the URL is still reported as
                        // handled.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            WebActivity.this.startActivity(intent);
                            WebActivity.this.exitApp();
                        }
                    }else if("gotoOpenAccount".equals(getQueryString(url,"method"))){
                        // The two branches differ only in the third arguments given to getSpString
                        // for aid, sid and ouid and in the ownerId extra written. A stored ownerId
                        // matching neither starts nothing.
                        if("jgjbdkh".equals(CommonUtil.getSpString(WebActivity.this,"ownerId",""))){
                            Intent intent = new Intent(WebActivity.this,MainActivity.class);
                            intent.putExtra("aid",CommonUtil.getSpString(WebActivity.this,"aid","137"));
                            intent.putExtra("sid",CommonUtil.getSpString(WebActivity.this,"sid","991"));
                            intent.putExtra("ouid",CommonUtil.getSpString(WebActivity.this,"ouid","BDKH0001"));
                            intent.putExtra("recommenderNo",CommonUtil.getSpString(WebActivity.this,"recommenderNoOrigin",""));
                            intent.putExtra("ownerId","jgjkh");
                            intent.putExtra("env",CommonUtil.getSpString(WebActivity.this,"env","uat_out"));
                            intent.putExtra("isSDK","1");
                            intent.putExtra("businessType",1);
                            startActivity(intent);
                            WebActivity.this.exitApp();
                        }else if("jybdkh".equals(CommonUtil.getSpString(WebActivity.this,"ownerId",""))){
                            Intent intent = new Intent(WebActivity.this,MainActivity.class);
                            intent.putExtra("aid",CommonUtil.getSpString(WebActivity.this,"aid","0"));
                            intent.putExtra("sid",CommonUtil.getSpString(WebActivity.this,"sid","0"));
                            intent.putExtra("ouid",CommonUtil.getSpString(WebActivity.this,"ouid","android_jy"));
                            intent.putExtra("recommenderNo",CommonUtil.getSpString(WebActivity.this,"recommenderNoOrigin",""));
                            intent.putExtra("ownerId","jykh");
                            intent.putExtra("env",CommonUtil.getSpString(WebActivity.this,"env","uat_out"));
                            intent.putExtra("isSDK","1");
                            intent.putExtra("businessType",1);
                            startActivity(intent);
                            WebActivity.this.exitApp();
                        }
                    }
                    isHandler=true;
                }else if(url.startsWith("pazqopapp")){
                    // getQueryString is called again below, so the same value is parsed twice.
                    if("schemaPlugin".equals(getQueryString(url,"methodName")) && getQueryString(url,"schemaUrl") != null){
                        String schemaUrl = getQueryString(url,"schemaUrl");
                        try {
                            schemaUrl = URLDecoder.decode(schemaUrl, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(schemaUrl));
                        // Only apps that accept links from browsers are opened.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // As above, the activity only starts and exitApp only runs when the intent
                        // resolves; the log line runs either way.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            WebActivity.this.startActivity(intent);
                            WebActivity.this.exitApp();
                        }
                        Log.e("webjump", "跳转至人身保障" + schemaUrl);
                    }
                    isHandler=true;
                }
                return isHandler;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                // Any finished page hides the loading image, including ones whose URL was later
                // overridden.
                if(ivLoading.getVisibility()==View.VISIBLE){
                    ivLoading.setVisibility(View.GONE);
                }
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(lp);
        mainLayout.addView(mWebView);
    }

    public String getQueryString(String url, String name) {
        try {
            // The name is placed into the regex as written, so regex metacharacters in it change
            // the match.
            String str="(^|&)"+name+"=([^&]*)(&|$)";
            // Only the text between the first and second '?' is searched. A URL with no '?' makes
            // sts[1] throw, which the catch below turns into a null result.
            String[] sts=url.split("[?]");
            Pattern reg=Pattern.compile(str);
            Matcher r = reg.matcher(sts[1]);
            if(r!=null && r.find()){
                return r.group(2);
            }
        } catch (Exception e) {
            Log.e("sh", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
