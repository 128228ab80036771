/*
 * Hosts a WebView-based H5 flow whose page is chosen from launch extras and a remote config JSON,
 * and serves the page's requests for camera, video and device data. onCreate saves the extras to
 * the private "sp_sp" preferences, sets the video SDK environment, then builds the H5 URL. For
 * business type 1 the URL comes from a cached or freshly queried config, or from kaihuUrlConfig
 * when tokenKey, userCode and sourceKey are all given; for type 2 it comes from baodanUrlConfig.
 * startCamera, startVideo and getDeviceInfo store their arguments, request runtime permissions
 * through EasyPermissions if needed, and then run the matching do-method either at once or from
 * onPermissionsGranted. Results go back to the page through execCallback, while GlobalConstants
 * static fields such as BUSINESS_TYPE and Real_Carmera_Type carry state between these steps.
 */
package com.jalvirex.mobile.account_pa.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.easypermissions.AfterPermissionGranted;
import com.easypermissions.EasyPermissions;
import com.solvator.app.sdk.R;
import com.solvator.video.sdk.PAKHVideoSdk;
import com.pingan.core.happy.PAHappy;
import com.pingan.dialog.AlertView;
import com.pingan.dialog.OnItemClickListener;
import com.pingan.paphone.GlobalConstants;
import com.pingan.paphone.utils.LogM;
import com.pingan.paphone.utils.NetWorkUtil;
import com.pingan.paphone.utils.SharedPrefUtils;
import com.jalvirex.mobile.account_pa.camera.CameraFirstHorActivity;
import com.jalvirex.mobile.account_pa.camera.CameraFirstVirActivity;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadAlbumActivity;
import com.jalvirex.mobile.account_pa.image.AdvancedImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.image.ImageUploadAlbumActivity;
import com.jalvirex.mobile.account_pa.image.ImageUploadCameraActivity;
import com.jalvirex.mobile.account_pa.js.KHJsApi;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.jalvirex.mobile.account_pa.utils.EncrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the EasyPermissions callbacks so that a grant or a denial for each request code is
 * routed back to the camera, video or device-info action that asked for it.
 */
public class MainActivity extends WebActivity implements
        EasyPermissions.PermissionCallbacks {
    /**
     * Launch extras; in business type 1, kaihuUrlConfig appends them to the H5 URL only when all
     * three are non-empty.
     */
    private String tokenKey;
    private String userCode;
    private String sourceKey;
    /**
     * Set true in onCreate and cleared on the first onPause, so the window background swap runs
     * once per activity instance.
     */
    private boolean firstPause = false;
    /**
     * Non-null only while the exit confirmation is on screen; onBackPressed checks it so a second
     * dialog is not stacked on the first.
     */
    private AlertView iConfirmView = null;
    /**
     * Compared with resultCode, not requestCode, in onActivityResult.
     */
    private static final int RC_SETTINGS_SCREEN = 100;
    private static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 1000;
    private static final int REQUEST_CODE_ASK_Video_PERMISSIONS = 2000;
    private static final int REQUEST_CODE_ASK_PHONE_STATE_PERMISSIONS = 3000;
    private SharedPreferences sp = null;
    /**
     * Both lists are filled in onCreate and must be complete before startCamera or startVideo
     * checks them.
     */
    private List<String> cameraPermissionsList = new ArrayList<>();
    private List<String> videoPermissionsList = new ArrayList<>();
    private AlertView alertView;
    /**
     * The page's JSON arguments are kept in fields because a permission grant can arrive later
     * through onPermissionsGranted, which calls the do-methods without arguments.
     */
    private String cameraArgs;
    private String videoArgs;
    private String deviceArgs;
    /**
     * Name of the page's JavaScript function that doGetDeviceInfo calls with the device JSON.
     */
    private String succesCallBack;
    /**
     * The ouInfo extra; getKaihuUrlAndOpen appends it to the URL as it is, without encoding.
     */
    private String userInfo;
    /**
     * Parsed config for business type 1, and for type 2 in the next field; startCamera, startVideo
     * and onPermissionsGranted pick one of the two by GlobalConstants.BUSINESS_TYPE.
     */
    public JSONObject cameraJson = null;
    public JSONObject carmeraJsonForBaodan = null;
    public static final String TAG = "pakh_main";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden at launch and resizes the window when it opens, so the page's
        // inputs stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //获取视频和拍照权限

        cameraPermissionsList.add(Manifest.permission.CAMERA);

        // The video flow needs camera, microphone and phone-state permissions; the camera flow
        // needs only the camera, plus storage where the condition below allows it.
        videoPermissionsList.add(Manifest.permission.CAMERA);
        videoPermissionsList.add(Manifest.permission.RECORD_AUDIO);
        videoPermissionsList.add(Manifest.permission.READ_PHONE_STATE);
        // 部分小米机型在 6.0 及以上（MRA58K、MMB29M 除外）不申请 SD 卡读写权限
        if (!Build.MODEL.contains("MI 5") && !Build.MODEL.contains("MI MAX") || getTargetSdkVersion() < 23
                || Build.VERSION.SDK_INT < 23 || "MRA58K".equals(Build.ID) || "MMB29M".equals(Build.ID)) {
            // Because && binds tighter than ||, the storage permissions are left out only when the
            // model contains "MI 5" or "MI MAX" and the target SDK and device SDK are both at
            // least 23 and the build ID is neither of the two listed. Example: a "MI MAX" on SDK
            // 24 with target 23 and another build ID gets no storage permissions.
            cameraPermissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            cameraPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            videoPermissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            videoPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        //设置是否保存密码，不保存
        KHJsApi jsApi = new KHJsApi(this, mWebView);
        // The bridge is registered before any loadUrl below, so the first page loaded can already
        // reach it as jsObj.
        mWebView.addJavascriptInterface(jsApi, "jsObj");
        // Turns off the WebView's form password saving.
        mWebView.getSettings().setSavePassword(false);
        Log.e(TAG, mWebView.getSettings().getUserAgentString());

        PAHappy.getInstance().init(getApplicationContext());

        firstPause = true;

        //屏幕初始化宽度、高度、宽高比
        SharedPrefUtils.getScreenInfo(this);


        //获取客户经理和ouid参数

        Intent intent = getIntent();
        // Each extra below is written with commit(), which is synchronous, so the values are on
        // disk before the config callbacks read "ownerId" back.
        sp = getSharedPreferences("sp_sp", MODE_PRIVATE);
        //客户经理
        String aid = intent.getStringExtra("aid");
        // aid, sid, ouid and ownerId are stored only when non-empty, so a launch without one of
        // them keeps the value from an earlier launch.
        if (!TextUtils.isEmpty(aid)) {
            sp.edit().putString("aid", aid).commit();
        }
        //客户经理公司编号
        String sid = intent.getStringExtra("sid");
        if (!TextUtils.isEmpty(sid)) {
            sp.edit().putString("sid", sid).commit();
        }

        String ouid = intent.getStringExtra("ouid");
        if (!TextUtils.isEmpty(ouid)) {
            sp.edit().putString("ouid", ouid).commit();
        }

        String recommenderNo = intent.getStringExtra("recommenderNo");

        // Written even when the extra is missing; putString with a null value removes the key, so
        // no stale recommender number survives.
        sp.edit().putString("recommenderNoOrigin", recommenderNo).commit();

        String ownerId = intent.getStringExtra("ownerId");
        if (!TextUtils.isEmpty(ownerId)) {
            sp.edit().putString("ownerId", ownerId).commit();
        }
        String env = intent.getStringExtra("env");

        // An empty env falls back to "uat_out" and is stored, so env is never null for the
        // equalsIgnoreCase chain and getServerUrl below.
        if (!TextUtils.isEmpty(env)) {
            sp.edit().putString("env", env).commit();
        } else {
            env = "uat_out";
            sp.edit().putString("env", env).commit();
        }

        // isSDK defaults to "1"; getKaihuUrlAndOpen and the jgjbdkh query string both append it.
        String isSDK = intent.getStringExtra("isSDK");
        if (!TextUtils.isEmpty(isSDK)) {
            sp.edit().putString("isSDK", isSDK).commit();
        } else {
            sp.edit().putString("isSDK", "1").commit();
        }

        tokenKey = intent.getStringExtra("tokenKey");
        userCode = intent.getStringExtra("userCode");
        if (userCode != null) {
            Log.e(TAG, userCode);
        }
        sourceKey = intent.getStringExtra("sourceKey");
        // Unlike aid and sid, sourceKey is always overwritten, with "" when absent, so an old
        // value never leaks into a new session.
        if (sourceKey != null) {
            sp.edit().putString("sourceKey", sourceKey).commit();
        } else {
            sp.edit().putString("sourceKey", "").commit();
        }

        userInfo = intent.getStringExtra("ouInfo");
        if (userInfo != null) {
            Log.e(TAG, userInfo);
        }
        // A generated value: the Date text followed by Math.round(Math.random() * 10000), which is
        // in 0 to 10000, giving for example the date text plus "4821".
        String phoneNum = new Date().toString();
        String rand = String.valueOf(Math.round(Math.random() * 10000));
        phoneNum += rand;
        sp.edit().putString("phoneNum", phoneNum).commit();
        //设置皮肤颜色
        CommonUtil.initDefaultSkinColor();

        // Defaults before any config arrives; the config handlers below overwrite
        // Real_Carmera_Type with the config's carmeraType.
        GlobalConstants.SERVICE_URL_TYPE = "0";
        GlobalConstants.Real_Carmera_Type = "0";


        // Maps the env string to an SDK environment without regard to case; any other value leaves
        // the SDK environment as it was.
        if (env.equalsIgnoreCase("uat_in")) {
            PAKHVideoSdk.setEnv(PAKHVideoSdk.UAT_IN);
        } else if (env.equalsIgnoreCase("uat_out")) {
            PAKHVideoSdk.setEnv(PAKHVideoSdk.UAT_OUT);
        } else if (env.equalsIgnoreCase("fat")) {
            PAKHVideoSdk.setEnv(PAKHVideoSdk.FAT);
        } else if (env.equalsIgnoreCase("pro")) {
            PAKHVideoSdk.setEnv(PAKHVideoSdk.PRO);
        }

        //业务类型 1 开户 2 保单
        int businessType = intent.getIntExtra("businessType", 1);
        // Stored globally because startCamera, startVideo and onPermissionsGranted choose their
        // config by it; a missing extra means 1, and values other than 1 or 2 load no page.
        GlobalConstants.BUSINESS_TYPE = businessType;
        if (businessType == 1) {
            // The skin colour lookup can return null, and string concatenation then writes "null"
            // into the URL.
            String skinColor = CommonUtil.defaultSkinColor.get(ownerId);
            String channel = "channel=" + ownerId;
            StringBuffer stringBuffer = new StringBuffer();
            // Builds the query without URL encoding; for ownerId "abc", aid "1", sid "2" and ouid
            // "3" it gives "channel=abc&aid=1&sid=2&ouid=3".
            stringBuffer.append(channel).append("&aid=" + aid).append("&sid=" + sid).append("&ouid=" + ouid);
            // If any one of the three session values is missing, the page URL comes from the
            // config path here; with all three present it comes from kaihuUrlConfig.
            if (TextUtils.isEmpty(tokenKey) || TextUtils.isEmpty(userCode) || TextUtils.isEmpty(sourceKey)) {
                // Set before the config is read; a loaded config replaces it with its own
                // carmeraType.
                GlobalConstants.Real_Carmera_Type = "1";
                String configJsonForKhString = CommonUtil.getSpString(this, "configJsonForKaihu" + ownerId, "");

                // With no cached config, loading waits for the network query; with a cache, the
                // page loads from it at once and the query below only refreshes the cache for the
                // next launch.
                if (TextUtils.isEmpty(configJsonForKhString)) {

                    // onFinished reads the result from GlobalConstants.configJson and posts its
                    // work to the UI thread, because the WebView must be used from that thread.
                    PAKHVideoSdk.queryConfig(getApplicationContext(), sp.getString("ownerId", "jykh"), new PAKHVideoSdk.QueryConfigCallback() {
                        @Override
                        public void onFinished() {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An empty config is only logged, so nothing is loaded and
                                        // the page stays blank.
                                        if (!TextUtils.isEmpty(GlobalConstants.configJson)) {
                                            String ownerId = sp.getString("ownerId", "jykh");
                                            // Caches the raw config under the stored ownerId, so
                                            // the next launch can take the cached branch.
                                            CommonUtil.putSpString(MainActivity.this, "configJsonForKaihu" + ownerId, GlobalConstants.configJson);
                                            cameraJson = new JSONObject(GlobalConstants.configJson);
                                            String baseUrl = cameraJson.optString("getH5webURL");
                                            String carmeraType = cameraJson.optString("carmeraType");
                                            GlobalConstants.Real_Carmera_Type = carmeraType;


                                            // For "rzrqkh" the URL gets platform, SDK and a
                                            // timestamp and is loaded directly, skipping
                                            // getKaihuUrlAndOpen, so no channel query, isSDK or
                                            // ouInfo is added.
                                            if ("rzrqkh".equalsIgnoreCase(sp.getString("ownerId", "jykh"))) {
                                                if (baseUrl.contains("?")) {
                                                    baseUrl = baseUrl + "&platform=1&SDK=0&timestamp=" + System.currentTimeMillis();
                                                } else {
                                                    baseUrl = baseUrl + "?platform=1&SDK=0&timestamp=" + System.currentTimeMillis();
                                                }

                                                mWebView.loadUrl(baseUrl);
                                                Log.e(TAG, "h5地址:" + baseUrl);
                                            } else if ("1".equals(carmeraType)) {
                                                baseUrl = baseUrl + "?" + stringBuffer.toString();
                                                getKaihuUrlAndOpen(baseUrl);
                                            } else {
                                                baseUrl = baseUrl + "?" + stringBuffer.toString() + "&SkinCorlor=" + skinColor;
                                                getKaihuUrlAndOpen(baseUrl);
                                            }
                                        } else {
                                            Log.e(TAG, "开户url获取异常");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "开户url获取异常:" + Log.getStackTraceString(e));
                                    }

                                }
                            });
                        }

                        // On a failed query nothing is loaded and nothing is logged.
                        @Override
                        public void onFailed() {
                        }

                    });
                } else {
                    // The cached branch runs on the UI thread inside onCreate, so it can use the
                    // WebView without posting.
                    try {
                        cameraJson = new JSONObject(configJsonForKhString);
                        String baseUrl = cameraJson.optString("getH5webURL");
                        String carmeraType = cameraJson.optString("carmeraType");
                        GlobalConstants.Real_Carmera_Type = carmeraType;


                        if ("rzrqkh".equalsIgnoreCase(sp.getString("ownerId", "jykh"))) {
                            if (baseUrl.contains("?")) {
                                baseUrl = baseUrl + "&platform=1&SDK=0&timestamp=" + System.currentTimeMillis();
                            } else {
                                baseUrl = baseUrl + "?platform=1&SDK=0&timestamp=" + System.currentTimeMillis();
                            }

                            mWebView.loadUrl(baseUrl);
                            Log.e(TAG, "h5地址:" + baseUrl);
                        } else if ("1".equals(carmeraType)) {
                            baseUrl = baseUrl + "?" + stringBuffer.toString();
                            getKaihuUrlAndOpen(baseUrl);
                        } else {
                            baseUrl = baseUrl + "?" + stringBuffer.toString() + "&SkinCorlor=" + skinColor;
                            getKaihuUrlAndOpen(baseUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "开户url获取异常:" + Log.getStackTraceString(e));
                    }
                    // Background refresh: this onFinished only writes preferences and does not
                    // touch the WebView, so it posts nothing to the UI thread. The new config
                    // takes effect on the next launch.
                    PAKHVideoSdk.queryConfig(getApplicationContext(), sp.getString("ownerId", "jykh"), new PAKHVideoSdk.QueryConfigCallback() {
                        @Override
                        public void onFinished() {
                            try {
                                if (!TextUtils.isEmpty(GlobalConstants.configJson)) {
                                    String ownerId = sp.getString("ownerId", "jykh");
                                    CommonUtil.putSpString(MainActivity.this, "configJsonForKaihu" + ownerId, GlobalConstants.configJson);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "开户url获取异常:" + Log.getStackTraceString(e));
                            }
                        }

                        @Override
                        public void onFailed() {
                        }

                    });


                }
            } else {
                // All three session values are present, so the URL is built from a fresh config
                // query with them appended.
                kaihuUrlConfig(env, ownerId, stringBuffer.toString(), skinColor);
            }
        } else if (businessType == 2) {


            // For business type 2 an empty ownerId becomes "jybdkh", which selects the generic
            // policy query string below.
            if (TextUtils.isEmpty(ownerId)) {
                ownerId = "jybdkh";
            }

            // The "jgjbdkh" channel uses a fixed query string plus openId and platform values;
            // openId is appended even when null and then reads "openId=null".
            if ("jgjbdkh".equals(ownerId)) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("channel=jgjbdkh&aid=162&sid=2067&ouid=h5kaihua955118");

                String openId = intent.getStringExtra("openId");
                if (!TextUtils.isEmpty(openId)) {
                    sp.edit().putString("openId", openId).commit();
                }
                stringBuffer.append("&openId=" + openId);
                stringBuffer.append("&platform=1&isSDK=" + sp.getString("isSDK", "1"));


                // Each policy channel has its own cache key prefix, so the two channels never read
                // each other's cached config.
                baodanUrlConfig(env, ownerId, stringBuffer.toString(), "carmeraStringForJgjBaodan" + ownerId);

            } else {

                baodanUrlConfig(env, ownerId, "channel=jybdkh&aid=19033&sid=190000127&ouid=h5kaihua955118", "carmeraStringForBaodan" + ownerId);


            }

        }

    }


    private void kaihuUrlConfig(String env, String ownerId, String urlConfig, String seakColor) {
        GlobalConstants.Real_Carmera_Type = "1";
        PAKHVideoSdk.queryConfig(getApplicationContext(), ownerId, new PAKHVideoSdk.QueryConfigCallback() {
            @Override
            public void onFinished() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(GlobalConstants.configJson)) {
                                cameraJson = new JSONObject(GlobalConstants.configJson);
                                String baseUrl = cameraJson.optString("getH5webURL");
                                String carmeraType = cameraJson.optString("carmeraType");
                                GlobalConstants.Real_Carmera_Type = carmeraType;
                                baseUrl = baseUrl + "?" + urlConfig.toString();

                                if (!TextUtils.isEmpty(tokenKey)) {
                                    baseUrl += "&tokenKey=" + tokenKey;
                                }
                                if (!TextUtils.isEmpty(userCode)) {
                                    baseUrl += "&userCode=" + userCode;
                                }
                                if (!TextUtils.isEmpty(sourceKey)) {
                                    baseUrl += "&sourceKey=" + sourceKey;
                                }
                                getKaihuUrlAndOpen(baseUrl);
                            } else {
                                Log.e(TAG, "开户url获取异常");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "开户url获取异常:" + Log.getStackTraceString(e));

                        }

                    }
                });
            }

            // A failed query loads no page.
            @Override
            public void onFailed() {
            }

        });

    }

    /**
     * Cache-first like the type 1 path: a cached config for cameraStringKey drives the page at
     * once and is refreshed in the background, while an empty cache waits for the query. The page
     * URL depends on carmeraType and ownerId as shown in both branches.
     */
    private void baodanUrlConfig(String env, String ownerId, String urlConfig, String cameraStringKey) {

        String carmeraString = CommonUtil.getSpString(this, cameraStringKey, "");

        if (TextUtils.isEmpty(carmeraString)) {

            PAKHVideoSdk.queryConfig(getApplicationContext(), ownerId, new PAKHVideoSdk.QueryConfigCallback() {
                @Override
                public void onFinished() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The raw config is cached before parsing; any parse failure lands
                                // in the catch below, so it is logged and no page loads.
                                CommonUtil.putSpString(MainActivity.this, cameraStringKey, GlobalConstants.configJson);
                                carmeraJsonForBaodan = new JSONObject(GlobalConstants.configJson);
                                GlobalConstants.Real_Carmera_Type = carmeraJsonForBaodan.optString("carmeraType");
                                // Camera type "1" goes through getKaihuUrlAndOpen with the channel
                                // query. Otherwise "jgjbdkh" gets the query, a fixed SkinCorlor
                                // and a hash route, and any other owner loads getH5webURL with no
                                // query at all.
                                if ("1".equals(GlobalConstants.Real_Carmera_Type)) {
                                    String cameraBaseUrl = carmeraJsonForBaodan.optString("getH5webURL");
                                    String baoDanUrl = cameraBaseUrl + "?" + urlConfig.toString();
                                    getKaihuUrlAndOpen(baoDanUrl);
                                } else {
                                    if ("jgjbdkh".equals(ownerId)) {
                                        String baoDanUrl = carmeraJsonForBaodan.optString("getH5webURL") + "?" + urlConfig.toString() + "&SkinCorlor=af292e";
                                        // The route is placed after "#", so it stays on the client
                                        // side and is not part of the request sent to the server.
                                        baoDanUrl += "#!/account/load.html";
                                        mWebView.loadUrl(baoDanUrl);
                                        Log.e(TAG, "保单h5地址:" + baoDanUrl);

                                    } else {
                                        String baoDanUrl = carmeraJsonForBaodan.optString("getH5webURL");
                                        mWebView.loadUrl(baoDanUrl);
                                        Log.e(TAG, "保单h5地址:" + baoDanUrl);
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "保单Url获取异常:" + Log.getStackTraceString(e));
                            }

                        }
                    });
                }

                @Override
                public void onFailed() {

                }
            });

        } else {
            try {
                // Cached branch: runs synchronously on the UI thread with the same URL rules as
                // the callback above.
                carmeraJsonForBaodan = new JSONObject(carmeraString);
                GlobalConstants.Real_Carmera_Type = carmeraJsonForBaodan.optString("carmeraType");
                if ("1".equals(GlobalConstants.Real_Carmera_Type)) {
                    String baseUrl = carmeraJsonForBaodan.optString("getH5webURL");
                    String baoDanUrl = baseUrl + "?" + urlConfig.toString();
                    getKaihuUrlAndOpen(baoDanUrl);
                } else {
                    if ("jgjbdkh".equals(ownerId)) {
                        String baoDanUrl = carmeraJsonForBaodan.optString("getH5webURL") + "?" + urlConfig.toString() + "&SkinCorlor=af292e";
                        baoDanUrl += "#!/account/load.html";
                        mWebView.loadUrl(baoDanUrl);
                        Log.e(TAG, "保单h5地址:" + baoDanUrl);
                    } else {
                        String baoDanUrl = carmeraJsonForBaodan.optString("getH5webURL");
                        mWebView.loadUrl(baoDanUrl);
                        Log.e(TAG, "保单h5地址:" + baoDanUrl);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "保单Url获取异常:" + Log.getStackTraceString(e));
            }


            // Refreshes the cache only; the page already loaded from the old config is not
            // reloaded.
            PAKHVideoSdk.queryConfig(getApplicationContext(), ownerId, new PAKHVideoSdk.QueryConfigCallback() {
                @Override
                public void onFinished() {
                    CommonUtil.putSpString(MainActivity.this, cameraStringKey, GlobalConstants.configJson);
                }

                @Override
                public void onFailed() {

                }
            });
        }

    }

    /**
     * Maps env to a fixed index URL; both UAT values share one URL, and an unknown env returns "".
     */
    private String getLocalH5Url(String env) {
        String localUrl = "";
        if (env.equalsIgnoreCase("uat_in")) {
            localUrl = "https://uat.h5.example/oas/static/index";
        } else if (env.equalsIgnoreCase("uat_out")) {
            localUrl = "https://uat.h5.example/oas/static/index";
        } else if (env.equalsIgnoreCase("fat")) {
            localUrl = "http://fat.h5.example:30074/oas/static/index";
        } else if (env.equalsIgnoreCase("pro")) {
            localUrl = "https://prod.h5.example/oas/static/index";

        }
        return localUrl;

    }


    private void getKaihuUrlAndOpen(String baseUrl) {

        if (baseUrl.contains("?")) {
            baseUrl = baseUrl + "&platform=1&isSDK=" + sp.getString("isSDK", "1");
        } else {
            baseUrl = baseUrl + "?platform=1&isSDK=" + sp.getString("isSDK", "1");
        }

        if (!TextUtils.isEmpty(userInfo)) {
            baseUrl = baseUrl + "&ouInfo=" + userInfo;
        }

        Log.e(TAG, "h5地址:" + baseUrl);
        mWebView.loadUrl(baseUrl);
    }


    /**
     * Sets GlobalConstants.serverPathLocal as a side effect as well as returning it; for an
     * unknown env the value already in that field is returned unchanged.
     */
    private String getServerUrl(String env) {
        if (env.equalsIgnoreCase("uat_in")) {
            GlobalConstants.serverPathLocal = GlobalConstants.serverPathLocal_UAT;
        } else if (env.equalsIgnoreCase("uat_out")) {
            GlobalConstants.serverPathLocal = GlobalConstants.serverPathLocal_UAT;
        } else if (env.equalsIgnoreCase("fat")) {
            GlobalConstants.serverPathLocal = GlobalConstants.serverPathLocal_FAT;
        } else if (env.equalsIgnoreCase("pro")) {
            GlobalConstants.serverPathLocal = GlobalConstants.serverPathLocal_PRO;
        }
        return GlobalConstants.serverPathLocal;

    }


    @Override
    protected void onPause() {
        LogM.d(TAG, "onPause");
        super.onPause();
        // Only the first pause after onCreate swaps the window background to the white drawable;
        // later pauses skip it.
        if (firstPause) {
            firstPause = false;
            getWindow().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.white_bg_drawable));
        }
    }

    /**
     * super.onBackPressed is never called, so Back only asks for confirmation. Position 0 is the
     * first button, "确定", which finishes the activity; while the dialog is up, further Back
     * presses do nothing.
     */
    @Override
    public void onBackPressed() {
        String msg = "你确定要退出？";
        String bt_cancel = "取消";
        String bt_ok = "确定";
        if (null == iConfirmView) {
            iConfirmView = new AlertView("提示信息", msg, null, new String[]{bt_ok,
                    bt_cancel}, null, this, AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                finish();
                            }
                            // Cleared after either button, so the next Back press builds a new
                            // dialog.
                            iConfirmView.dismiss();
                            iConfirmView = null;
                        }
                    });
            iConfirmView.show();
        }
    }

    /**
     * Does nothing for an empty callback name. Empty args call "name()"; otherwise args are passed
     * as one quoted string, so the page receives a string, not an object. Example:
     * "listenVideoState" with {"a":1} becomes listenVideoState("{\"a\":1}").
     */
    private void execCallback(String callback, String args) {
        if (!TextUtils.isEmpty(callback)) {
            if (TextUtils.isEmpty(args)) {
                mWebView.callJSDirectly(callback + "()");
            } else {
                mWebView.callJSDirectly(callback + "(" + toJsStringLiteral(args) + ")");
            }
        }
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Dispatches on resultCode, not requestCode, and ignores any result with a null Intent,
     * including RC_SETTINGS_SCREEN.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        if (data != null) {
            int code = data.getIntExtra("code", 0);
            LogM.e("onActivityResult--code:" + code + "--resultCode=" + resultCode);
            switch (resultCode) {
                // A video SDK result can carry three independent outputs: a JSON state for
                // listenVideoState, a message shown by resultAlert, and an error code checked
                // below, where -1 means absent.
                case PAKHVideoSdk.RESULT_CODE:
                    String resultMsg = data.getStringExtra("jsJsonResult");
                    if (!TextUtils.isEmpty(resultMsg)) {
                        execCallback("listenVideoState", resultMsg);
                    }

                    int jsCode = data.getIntExtra("jsCode", 0);
                    String jsResultMsg = data.getStringExtra("jsResultMsg");
                    if (!TextUtils.isEmpty(jsResultMsg)) {
                        resultAlert(jsResultMsg, jsCode);
                    }

                    int errorCode = data.getIntExtra(PAKHVideoSdk.RET_ERROR_CODE, -1);
                    // Only error code 1030 with one of the two listed messages opens the
                    // permission guidance dialog; other codes and messages are ignored here.
                    if (errorCode == 1030) {

                        String sdkResultMsg = data.getStringExtra("resultMsg");
                        Log.e(TAG, "resultMsg=" + sdkResultMsg);
                        if (sdkResultMsg != null) {
                            if ("视频功能异常".equalsIgnoreCase(sdkResultMsg) || "录音功能异常".equalsIgnoreCase(sdkResultMsg)) {
                                String title = "提示";
                                String reason = "无法获取摄像头、录音权限。";
                                String content = "请在手机应用权限管理中，打开本程序的摄像头、录音权限。";
                                permissionAlert(title, reason, content);
                            }
                        }

                    }

                    break;
                case WebActivity.OPEN_CAMERA_FAILED:
                    Toast.makeText(this, "请在设置或手机管家或安全中心中允许应用的摄像头和SD卡权限才能拍照", Toast.LENGTH_LONG).show();
                    break;
                case RC_SETTINGS_SCREEN:
                    // Do something after user returned from app settings screen, like showing a Toast.
                    Toast.makeText(this, "设置完成", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Fills the shared permission dialog layout with the given text; its single button only
     * dismisses it and does not open settings.
     */
    private void permissionAlert(String title, String reason, String content) {

        final Dialog dialog = CommonUtil.createPermissionDialog(R.layout.pakh_alert_dialog, this, "center");
        TextView tvTile = (TextView) dialog.findViewById(R.id.tv_pakh_dialog_title);
        TextView tvReason = (TextView) dialog.findViewById(R.id.tv_pakh_permisison);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tv_pakh_permisison_content);
        Button btnSure = (Button) dialog.findViewById(R.id.btn_pakh_dialog_ok);
        tvTile.setText(title);
        tvReason.setText(reason);
        tvContent.setText(content);
        btnSure.setText("我知道了");
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Any previous result alert is dismissed first so only one shows. A message matching isUTF is
     * shown as it is; otherwise it is replaced by entry code - 1 of R.array.compatible, so code 3
     * shows index 2. Any exception, such as an index out of range, is swallowed and no alert
     * appears.
     */
    private void resultAlert(String resultMsg, int code) {
        try {
            if (alertView != null && alertView.isShowing()) {
                alertView.dismiss();
            }
            String finalResultMsg;
            if (isUTF(resultMsg)) {
                finalResultMsg = resultMsg;
            } else {
                String[] resultArrays = getResources().getStringArray(R.array.compatible);
                finalResultMsg = resultArrays[code - 1];
            }
            alertView = new AlertView("提示信息", finalResultMsg, null, new String[]{"确定"}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    alertView.dismiss();
                }
            });
            alertView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 调用相机
     */
    @AfterPermissionGranted(REQUEST_CODE_ASK_CAMERA_PERMISSIONS)
    public void startCamera(String args) {
        // The arguments are stored before the permission check, so onPermissionsGranted can call
        // doStartCamera with them after an asynchronous grant.
        cameraArgs = args;
        // Runtime permissions are requested only when the app targets M or later; below that,
        // permissions are granted at install and the camera opens at once.
        if (getTargetSdkVersion() >= Build.VERSION_CODES.M
                && !EasyPermissions.hasPermissions(this, cameraPermissionsList)) {

            // Copies the list into an array because requestPermissions takes the permissions as
            // varargs.
            String[] realPermissionArrays = new String[cameraPermissionsList.size()];

            for (int k = 0; k < cameraPermissionsList.size(); k++) {
                realPermissionArrays[k] = cameraPermissionsList.get(k);
            }

            // A failure while requesting is only logged, so the camera is not opened and the page
            // gets no reply.
            try {
                EasyPermissions.requestPermissions(this, "应用需要您允许摄像头和读写SD卡权限才能继续", REQUEST_CODE_ASK_CAMERA_PERMISSIONS, realPermissionArrays);
            } catch (Exception e) {

                Log.e(TAG, "捕获异常-------------------");

            }


        } else {
            // Have permission, do the thing!
            if (GlobalConstants.BUSINESS_TYPE == 2) {
                // Business type 2 uses the policy config and any other type uses the
                // account-opening config, the same choice onPermissionsGranted makes.
                doStartCamera(carmeraJsonForBaodan);
            } else {
                doStartCamera(cameraJson);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The system result is handed to EasyPermissions, which reports back through
        // onPermissionsGranted and onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());

        // Dispatches by request code to the action whose arguments were stored before the request.
        if (requestCode == REQUEST_CODE_ASK_CAMERA_PERMISSIONS) {
            if (GlobalConstants.BUSINESS_TYPE == 2) {
                doStartCamera(carmeraJsonForBaodan);
            } else {
                doStartCamera(cameraJson);
            }
            Log.e(TAG, "有摄像头权限");
        } else if (requestCode == REQUEST_CODE_ASK_Video_PERMISSIONS) {
            if (GlobalConstants.BUSINESS_TYPE == 2) {
                doStartVideo(carmeraJsonForBaodan);
            } else {
                doStartVideo(cameraJson);
            }

        } else if (requestCode == REQUEST_CODE_ASK_PHONE_STATE_PERMISSIONS) {
            // Handle granted permissions
            doGetDeviceInfo(deviceArgs, succesCallBack);
        }


    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The reason and content text are chosen by request code, but a dialog is shown only when
        // EasyPermissions reports a permission as permanently denied; an ordinary denial gives no
        // feedback.
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        String title = "提示";
        String reason = "";
        String content = "";
        if (requestCode == REQUEST_CODE_ASK_CAMERA_PERMISSIONS) {
            reason = "\t\t无法获取摄像头和读写SD卡权限。";
            content = "\t\t请在手机应用权限管理中，打开本程序的摄像头和读写SD卡权限。";

        } else if (requestCode == REQUEST_CODE_ASK_Video_PERMISSIONS) {
            reason = "\t\t无法获取摄像头、录音和读写SD卡权限。";
            content = "\t\t请在手机应用权限管理中，打开本程序的摄像头、录音和读写SD卡权限。";

        } else if (requestCode == REQUEST_CODE_ASK_PHONE_STATE_PERMISSIONS) {
            reason = "\t\t无法获取读取手机状态权限。";
            content = "\t\t请在手机应用权限管理中，打开本程序的读取手机状态权限。";
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            permissionAlert(title, reason, content);
        }
    }

    /**
     * 调用视频
     */
    @AfterPermissionGranted(REQUEST_CODE_ASK_Video_PERMISSIONS)
    public void startVideo(String args) {
        // Same pattern as startCamera, with the video permission list and its own request code;
        // here the request is not wrapped in a try.
        videoArgs = args;
        if (getTargetSdkVersion() >= Build.VERSION_CODES.M
                && !EasyPermissions.hasPermissions(this, videoPermissionsList)) {
            String[] realPermissionArrays = new String[videoPermissionsList.size()];
            for (int k = 0; k < videoPermissionsList.size(); k++) {
                realPermissionArrays[k] = videoPermissionsList.get(k);
            }

            EasyPermissions.requestPermissions(this, "应用需要您允许摄像头和录音权限才能继续", REQUEST_CODE_ASK_Video_PERMISSIONS, realPermissionArrays);
        } else {
            // Have permission, do the thing!
            if (GlobalConstants.BUSINESS_TYPE == 2) {
                doStartVideo(carmeraJsonForBaodan);
            } else {
                doStartVideo(cameraJson);
            }
        }
    }

    /**
     * When Real_Carmera_Type is "0", the server URL for the stored env is written into the passed
     * config as saveVideoflowSNURL, changing the shared field object. The page is told
     * connect_success/videoReady before the SDK opens with request code 0, and its result returns
     * through onActivityResult.
     */
    public void doStartVideo(JSONObject cameraJson) {

        try {
            if ("0".equals(GlobalConstants.Real_Carmera_Type)) {
                String env = CommonUtil.getSpString(this, "env", "uat_out");
                String serverUrl = getServerUrl(env);
                cameraJson.put("saveVideoflowSNURL", serverUrl);
            }

            JSONObject jsonObject = new JSONObject(videoArgs);
            String userId = jsonObject.optString("user_id");
            String ck_key = jsonObject.optString("CK_Key");
            String jsward_bg = jsonObject.optString("background-color");

            // A page without a background colour falls back to the skin colour of the stored
            // ownerId, with "kh" as the default key.
            if (TextUtils.isEmpty(jsward_bg)) {
                jsward_bg = CommonUtil.defaultSkinColor.get(sp.getString("ownerId", "kh"));
            }


            JSONObject connectJsonObject = new JSONObject();
            connectJsonObject.put("state", "connect_success");
            connectJsonObject.put("result", "videoReady");
            execCallback("listenVideoState", connectJsonObject.toString());
            Intent intent = new Intent();
            intent.putExtra("userId", userId);
            intent.putExtra("ownerId", sp.getString("ownerId", ""));
            intent.putExtra("layout", R.layout.activity_video_custom);
            intent.putExtra("skinColor", jsward_bg);
            intent.putExtra("CK_Key", ck_key);
            intent.putExtra("configJsonString", cameraJson.toString());
            PAKHVideoSdk.openVideo(this, intent, 0);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

    }

    //    开始执行拍照动作

    public void doStartCamera(JSONObject cameraJson) {
        // Requests a garbage collection before the camera screens start.
        System.gc();
        try {
            // Without an SD card only a toast is shown and nothing is launched.
            if (!CommonUtil.hasSDCard()) {
                Toast.makeText(this, "无法读取您的SD卡,请在设置或手机管家或安全中心中允许应用的SD卡读写权限",
                        Toast.LENGTH_LONG).show();
            } else {

                // Compression and screenshot settings from the config are copied into
                // GlobalConstants, and user_id just below.
                GlobalConstants.picompressionMin = cameraJson.optInt("picompressionMin");

                GlobalConstants.screenshotsType = cameraJson.optString("screenshotsType");

                JSONObject argsJson = new JSONObject(cameraArgs);
                String phoneType = argsJson.optString("phototype");
                String actioncode = argsJson.optString("action");
                String uuid = argsJson.optString("uuid");
                String user_id = argsJson.optString("user_id");
                String r = argsJson.optString("r");
                String key = argsJson.optString("key");
                // The "r" and "key" values from the page are combined by EncrUtil.encode and
                // passed on as the "md5" extra.
                String strKey = EncrUtil.encode(r, key);
                String img_type = argsJson.optString("img_type");
                String url = "", cookie = "";

                GlobalConstants.user_id = user_id;
                // A "-1" camera type is treated as "0", the page-supplied URL mode.
                if ("-1".equals(GlobalConstants.Real_Carmera_Type)) {
                    GlobalConstants.Real_Carmera_Type = "0";
                }
                // Type "1" takes the upload URL from the config and the cookie from CK_Key; type
                // "0" takes the URL from the page. Any other type leaves the URL empty, which
                // triggers the empty-URL dialog below.
                if ("1".equals(GlobalConstants.Real_Carmera_Type)) {

                    cookie = argsJson.optString("CK_Key");
                    url = cameraJson.optString("getCarmeraURL");

                } else if ("0".equals(GlobalConstants.Real_Carmera_Type)) {
                    url = argsJson.optString("url");
                }

                // Checks run in order: photo type, action, then URL, and only the first failure is
                // shown. optString returns "" for a missing key, so these checks and
                // img_type.equals never meet null.
                if (TextUtils.isEmpty(phoneType)) {
                    // 如果没有照片类型
                    CommonUtil.showInfoDialog(this, "照片类别不能为空", "提示",
                            "");
                } else if (TextUtils.isEmpty(actioncode)) {
                    CommonUtil.showInfoDialog(this, "图片来源参数不能为空", "提示",
                            "");

                } else if (TextUtils.isEmpty(url)) {
                    CommonUtil.showInfoDialog(this, "上传地址[url]不能为空", "提示",
                            "");

                } else if (actioncode.equals("pai") || actioncode.equals("phone")) {

                    int requestCode;

                    // 8437760：拍照，8437761：相册
                    if (actioncode.equals("pai")) {
                        requestCode = 8437760;
                    } else {
                        requestCode = 8437761;
                    }


                    Intent intent;

                    if (requestCode == 8437760) {
                        intent = new Intent();
                        // img_type "3" opens the vertical capture screen with the front-camera
                        // extra; every other value opens the horizontal one.
                        if (img_type.equals("3")) { //如果是竖排
                            intent.setClass(MainActivity.this, CameraFirstVirActivity.class);
                            intent.putExtra("camerasensortype", CameraFirstVirActivity.frontCamera); //使用竖屏
                        } else {
                            intent.setClass(MainActivity.this,
                                    CameraFirstHorActivity.class);
                        }

                        // The WebView is handed to both camera upload activities through static
                        // fields, not through the Intent.
                        ImageUploadCameraActivity.mKhWebView = mWebView;
                        AdvancedImageUploadCameraActivity.mKhWebView = mWebView;

                        intent.putExtra("imageType", img_type);
                    } else {
                        // Album picking also depends on camera type: type "1" uses the advanced
                        // album activity and re-reads the cookie, while other types use the basic
                        // one.
                        if ("1".equals(GlobalConstants.Real_Carmera_Type)) {
                            intent = new Intent(this, AdvancedImageUploadAlbumActivity.class);

                            AdvancedImageUploadAlbumActivity.mKhWebView = mWebView;

                            cookie = argsJson.optString("CK_Key");
                        } else {
                            intent = new Intent(this, ImageUploadAlbumActivity.class);
                            ImageUploadAlbumActivity.mKhWebView = mWebView;
                        }

                    }

                    intent.putExtra("CAMERA_TYPE", requestCode);
                    intent.putExtra("PHOTO_TYPE", phoneType);
                    intent.putExtra("uuid", uuid);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("rodam", r);
                    intent.putExtra("md5", strKey);
                    intent.putExtra("img_type", img_type);
                    intent.putExtra("url", url);
                    intent.putExtra("jsessionid", argsJson.optString("jsessionid"));
                    intent.putExtra("clientinfo", argsJson.optString("clientinfo"));

                    intent.putExtra("CK_Key", cookie);
                    // The album is started without a result and the camera with request code 1;
                    // onActivityResult switches on resultCode, so request code 1 itself is never
                    // checked.
                    if (requestCode == 8437761) {
                        startActivity(intent);
                    } else {
                        startActivityForResult(intent, 1);
                    }

                } else {
                    CommonUtil.showInfoDialog(this,
                            "图片来源参数不正确 pai:拍照片 phone:从相册选取", "提示",
                            "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including malformed cameraArgs JSON, is shown to the user as a dialog
            // with the exception's message.
            CommonUtil.showInfoDialog(this, e.getLocalizedMessage(), "提示", null);
        }
    }

    // 正则表达式验证中文
    public static boolean isUTF(String arg) {
        // Matches the whole string against letters, digits, the CJK range U+4E00 to U+9FA5 and the
        // five listed full-width punctuation marks. The "+" makes an empty string fail; "Hello你好"
        // passes, while "a b" fails on the space.
        String regex = "^[a-zA-Z0-9一-龥，！。；：]+$";
        Pattern p = Pattern.compile(regex);
        Matcher match = p.matcher(arg);
        return match.matches();
    }

    /**
     * 获取app targetSdkVersion
     *
     * @return
     */
    public int getTargetSdkVersion() {
        // If the package lookup fails, the fallback is KITKAT (19), which is below M, so the
        // permission checks are skipped.
        int targetSdk = Build.VERSION_CODES.KITKAT;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            targetSdk = pi.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return targetSdk;
    }

    @AfterPermissionGranted(REQUEST_CODE_ASK_PHONE_STATE_PERMISSIONS)
    public void getDeviceInfo(String deviceParams, String succesCallback) {
        // Stored for onPermissionsGranted, which calls doGetDeviceInfo after an asynchronous
        // grant.
        deviceArgs = deviceParams;
        succesCallBack = succesCallback;
        List<String> phoneStatePermissionList = new ArrayList<>();
        phoneStatePermissionList.add(Manifest.permission.READ_PHONE_STATE);
        if (getTargetSdkVersion() >= Build.VERSION_CODES.M
                && !EasyPermissions.hasPermissions(this, phoneStatePermissionList)) {
            String[] realPermissionArrays = new String[phoneStatePermissionList.size()];
            for (int k = 0; k < phoneStatePermissionList.size(); k++) {
                realPermissionArrays[k] = phoneStatePermissionList.get(k);
            }

            EasyPermissions.requestPermissions(this, "应用需要您允许获取手机状态权限才能继续", REQUEST_CODE_ASK_PHONE_STATE_PERMISSIONS, realPermissionArrays);
        } else {
            doGetDeviceInfo(deviceParams, succesCallback);
        }
    }

    private void doGetDeviceInfo(String deviceParams, String succesCallback) {
        try {
            // Screen diagonal in inches from pixels over dpi on each axis: 1080/400 = 2.7 and
            // 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈ 5.51.
            CommonUtil.getScreenInfo(this);
            DisplayMetrics dm = CommonUtil.metric;
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);
            int densityDpi = dm.densityDpi;
            // deviceParams must be a JSON object; a parse failure is caught below and no callback
            // is sent to the page.
            JSONObject deviceJson = new JSONObject(deviceParams);

            JSONObject successJSON = new JSONObject();
            successJSON.put("phoneNum", deviceJson.optString("phoneNum"));
            CommonUtil.putSpString(this, "phoneNum", deviceJson.optString("phoneNum"));
            successJSON.put("systemName", "Android");
            successJSON.put("browser", "webKit");
            successJSON.put("screenSize", screenInches + "");
            successJSON.put("h5Version", getSdkProperties("sdkVersionName2"));
            // Written as height*width, for example "1920*1080".
            successJSON.put("px", dm.heightPixels + "*" + dm.widthPixels);
            successJSON.put("brand", Build.BRAND);
            successJSON.put("model", Build.MODEL);
            successJSON.put("systemVersion", Build.VERSION.RELEASE);
            successJSON.put("appVersion", CommonUtil.getAppVersionName(this));
            successJSON.put("ownerId", CommonUtil.getSpString(this, "ownerId", "kh"));
            successJSON.put("sdkVersion", getSdkProperties("sdkVersionName2"));
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String deviceId = "";
            // getDeviceId throws SecurityException without phone-state access; it is caught and
            // the field is sent as "".
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            successJSON.put("deviceId", deviceId);
            successJSON.put("networkType", NetWorkUtil.getNetworkClass(this));
            Log.e("KHJSAPI", successJSON.toString());
            // The full device JSON goes to the page's named callback as one quoted string.
            execCallback(succesCallback, successJSON.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public String getSdkProperties(String sdkVersionName2) {
        // Loads the properties asset again on every call. If the asset cannot be read, the
        // IOException is printed and the empty Properties give null, as does a missing key.
        Properties pro = new Properties();
        try {
            InputStream is = getAssets().open("pakh.app.sdk.properties");
            pro.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pro.getProperty(sdkVersionName2);

    }
}
