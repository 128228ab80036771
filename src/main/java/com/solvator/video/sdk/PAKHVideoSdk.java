/*
 * Sets up server endpoints for a chosen environment, fetches a remote video configuration, checks
 * whether the current channel may use the video feature, and launches the video activity. Callers
 * are expected to call setEnv first, because every request reads its URLs and OpenACC credentials
 * from the GlobalConstants fields that setEnv writes. checkChannel and checkChannelX store userId
 * and channelId, then run queryConfig, which stores the fetched configuration in
 * GlobalConstants.configJson. checkChannel may also send a signed request and cache its answer in
 * shared preferences for 24 hours. openVideo later reads isChannelPassed, channelId, userId and
 * configJson, so it depends on a check having completed first.
 */
package com.solvator.video.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.openacc.core.Head;
import com.pingan.paphone.GlobalConstants;
import com.pingan.paphone.VideoActivityNew;
import com.pingan.paphone.utils.HttpUtils;
import com.pingan.paphone.utils.Params;
import com.pingan.paphone.utils.SharedPrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAKHVideoSdk {

    private static final String TAG = "PAKHVideoSdk";

    public static final String RET_SIP_MSG = "pakh_video_sdk_sip_msg";
    public static final String RET_ERROR_MSG = "pakh_video_sdk_error_msg";
    public static final String RET_ERROR_CODE = "pakh_video_sdk_error_code";


    public static final int RESULT_CODE = 1052688;
    public static final int VIDEO_PERMISSION_DENIED = 1052704;

    // 测试环境
    public static final int FAT = 0;

    // 仿真环境
    public static final int UAT_IN = 1;

    // UAT OUT环境
    public static final int UAT_OUT = 2;

    // 生产环境
    public static final int PRO = 3;

    /**
     * The initial value does not fill in any URLs: only a call to setEnv writes the
     * GlobalConstants endpoints.
     */
    public static int env = UAT_OUT;

    /**
     * Written by both check methods; openVideo reads it only when the caller's intent carries no
     * ownerId.
     */
    private static boolean isChannelPassed = false;

    /**
     * Stored by the check methods and used by openVideo as the default userId.
     */
    private static String userId = null;
    /**
     * Also the channel that isChannelExists looks for in the cached results, and the default
     * ownerId in openVideo.
     */
    public static String channelId = null;

    /**
     * A value other than the four constants still updates env but leaves every GlobalConstants
     * field as it was. UAT_IN and UAT_OUT write the same URLs and UAT credentials.
     */
    public static void setEnv(int e) {
        env = e;
        switch (e) {
            case PRO:
                // 生产环境请求地址
                GlobalConstants.SERVICE_URL = "https://m-prod.example/oas/restapi/service?serviceKey=getNativeAppConfig";

                // 生产环境，视频队列arc模式配置
                GlobalConstants.serverPath = "https://api-prod.example/ydkh/servlet/json";

                GlobalConstants.MCP_URL_PRE = "https://mcp-prod.example/eim-mcp-portal/";

                // 生产环境，视频状态推送URL
                GlobalConstants.Connected_Video_Flag_URL = "https://api-prod.example/papp/oas/oas_video_queue.connectedVideoFlag";

                // These OpenACC values feed formatRequestParam (app id and signing secret) and
                // checkChannel (the check URL).
                GlobalConstants.OPENACC_APP_ID = GlobalConstants.OPENACC_APP_ID_PRO;
                GlobalConstants.OPENACC_APP_SECRET = GlobalConstants.OPENACC_APP_SECRET_PRO;
                GlobalConstants.OPENACC_CHECK_CHANNEL_URL = GlobalConstants.OPENACC_CHECK_CHANNEL_URL_PRO;
                GlobalConstants.OPENACC_SAVE_HANGUP_URL = GlobalConstants.OPENACC_SAVE_HANGUP_URL_PRO;
                break;
            case UAT_OUT:
                // stg环境请求地址
                GlobalConstants.SERVICE_URL = "https://m-uat.example/oas/restapi/service?serviceKey=getNativeAppConfig";

                // uat,视频队列arc模式配置
                GlobalConstants.serverPath = "https://api-uat.example/ydkh/servlet/json";
                GlobalConstants.MCP_URL_PRE = "http://203.0.113.10:8090/eim-mcp-portal/";

                // uat,视频状态推送URL
                GlobalConstants.Connected_Video_Flag_URL = "https://api-uat.example/papp/oas/oas_video_queue.connectedVideoFlag";

                GlobalConstants.OPENACC_APP_ID = GlobalConstants.OPENACC_APP_ID_UAT;
                GlobalConstants.OPENACC_APP_SECRET = GlobalConstants.OPENACC_APP_SECRET_UAT;
                GlobalConstants.OPENACC_CHECK_CHANNEL_URL = GlobalConstants.OPENACC_CHECK_CHANNEL_URL_UAT;
                GlobalConstants.OPENACC_SAVE_HANGUP_URL = GlobalConstants.OPENACC_SAVE_HANGUP_URL_UAT;
                break;
            case UAT_IN:
                GlobalConstants.SERVICE_URL = "https://m-uat.example/oas/restapi/service?serviceKey=getNativeAppConfig";

                // uat环境请求地址
                GlobalConstants.serverPath = "https://api-uat.example/ydkh/servlet/json";
                GlobalConstants.MCP_URL_PRE = "http://203.0.113.10:8090/eim-mcp-portal/";

                // uat环境，视频状态推送URL
                GlobalConstants.Connected_Video_Flag_URL = "https://api-uat.example/papp/oas/oas_video_queue.connectedVideoFlag";

                GlobalConstants.OPENACC_APP_ID = GlobalConstants.OPENACC_APP_ID_UAT;
                GlobalConstants.OPENACC_APP_SECRET = GlobalConstants.OPENACC_APP_SECRET_UAT;
                GlobalConstants.OPENACC_CHECK_CHANNEL_URL = GlobalConstants.OPENACC_CHECK_CHANNEL_URL_UAT;
                GlobalConstants.OPENACC_SAVE_HANGUP_URL = GlobalConstants.OPENACC_SAVE_HANGUP_URL_UAT;
                break;
            case FAT:
                GlobalConstants.SERVICE_URL = "http://fat.example:30074/oas/restapi/service?serviceKey=getNativeAppConfig";

                GlobalConstants.serverPath = "http://fat.example:30074/ydkh/servlet/json";
                GlobalConstants.MCP_URL_PRE = "http://203.0.113.10:8090/eim-mcp-portal/";

                // fat环境，视频状态推送URL
                GlobalConstants.Connected_Video_Flag_URL = "http://fat.example:30074/papp/oas/oas_video_queue.connectedVideoFlag";

                GlobalConstants.OPENACC_APP_ID = GlobalConstants.OPENACC_APP_ID_FAT;
                GlobalConstants.OPENACC_APP_SECRET = GlobalConstants.OPENACC_APP_SECRET_FAT;
                GlobalConstants.OPENACC_CHECK_CHANNEL_URL = GlobalConstants.OPENACC_CHECK_CHANNEL_URL_FAT;
                GlobalConstants.OPENACC_SAVE_HANGUP_URL = GlobalConstants.OPENACC_SAVE_HANGUP_URL_FAT;
                break;
        }
    }

    /**
     * Returns at once and does the request on a new thread. The result arrives only through the
     * callback, which may be null; this code does not move it to the main thread.
     */
    public static void queryConfig(final Context context, final String channelId, final QueryConfigCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Params params = new Params();
                params.put("source", "0");
                params.put("channelId", channelId);
                params.put("platform", "1");
                // sourceKey is sent only when a non-empty value is stored under "sourceKey" in the
                // "sp_sp" preferences.
                String sourceKey = (String) SharedPrefUtils.getValue(context, "sp_sp", "sourceKey", "");
                if (!TextUtils.isEmpty(sourceKey)) {
                    params.put("sourceKey", sourceKey);
                }

                Log.e(TAG, params.toString());
                Params headers = new Params();
                // No extra headers are sent with this request.
                HttpUtils.sendPostRequest(GlobalConstants.SERVICE_URL, headers, params, new HttpUtils.HttpRequestCallback() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            Log.e(TAG, content);
                            JSONObject jobj = new JSONObject(content);
                            // Only a responseCode of "0" counts as success. A missing responseCode
                            // makes getString throw, which reaches the catch block and also calls
                            // onFailed.
                            if ("0".equals(jobj.getString("responseCode"))) {
                                JSONObject cameraJson = new JSONObject();
                                // optString gives "" for a missing key, except serviceUrlType,
                                // which falls back to "1". optInt gives 0 for a missing or
                                // non-numeric key.
                                cameraJson.put("serviceUrlType", jobj.optString("serviceUrlType", "1"));
                                cameraJson.put("abandonedQueueUrl", jobj.optString("abandonedQueueUrl"));
                                cameraJson.put("pollingExtensionUrl", jobj.optString("pollingExtensionUrl"));
                                cameraJson.put("addLogUrl", jobj.optString("addLogUrl"));
                                cameraJson.put("mcpQueueInfoUrl",jobj.optString("mcpQueueInfoUrl"));

                                cameraJson.put("refreshUrl", jobj.optString("refreshUrl"));
                                cameraJson.put("getExtensionUrl", jobj.optString("getExtensionUrl"));
                                cameraJson.put("releaseExtensionUrl", jobj.optString("releaseExtensionUrl"));
                                cameraJson.put("mcpCallUrl", jobj.optString("mcpCallUrl"));
                                cameraJson.put("videoCalled", jobj.optString("videoCalled"));
                                cameraJson.put("setCustomType", jobj.optString("setCustomType"));
                                cameraJson.put("systemId", jobj.optString("systemId"));

                                cameraJson.put("registerTryNum", jobj.optInt("registerTryNum"));
                                cameraJson.put("registerInterval", jobj.optInt("registerInterval"));
                                cameraJson.put("picompressionMin", jobj.optInt("picompressionMin"));
                                cameraJson.put("occupiedInterval", jobj.optInt("occupiedInterval"));// 占线间隔

                                cameraJson.put("screenshotsType", jobj.optString("screenshotsType"));
                                cameraJson.put("carmeraType", jobj.optString("carmeraType"));
                                // h5
                                cameraJson.put("getCarmeraURL", jobj.optString("getCarmeraURL"));
                                cameraJson.put("getH5webURL", jobj.optString("getH5webURL"));

                                // 流水号缓存地址
                                cameraJson.put("saveVideoflowSNURL", jobj.optString("saveVideoflowSNURL"));

                                // Replaces any earlier configuration. openVideo passes this string
                                // on whenever the caller's intent has no configJsonString.
                                GlobalConstants.configJson = cameraJson.toString();

                                if (callback != null) callback.onFinished();
                            } else {
                                if (callback != null) callback.onFailed();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "获取服务地址失败，失败原因：" + e.getMessage());
                            if (callback != null) callback.onFailed();
                        }

                    }

                    @Override
                    public void onFailure(String msg) {
                        Log.e(TAG, "获取服务地址失败，失败原因：" + msg);
                        if (callback != null) callback.onFailed();
                    }
                });

            }
        }.start();
    }

    // 只获取配置，不做远程渠道验证，无论配置获取成功与否都视为验证通过
    public static void checkChannelX(final Context context, String channelId, final String userId, CheckChannelCallback callback) {
        // The callback is called without a null check, so it must be non-null.
        PAKHVideoSdk.userId = userId;
        PAKHVideoSdk.channelId = channelId;
        queryConfig(context, channelId, new QueryConfigCallback() {
            @Override
            public void onFinished() {
                isChannelPassed = true;
                callback.checkPassed();
            }

            @Override
            public void onFailed() {
                isChannelPassed = true;
                callback.checkPassed();
            }
        });
    }

    /**
     * 检查渠道
     */

    public static void checkChannel(final Context context, final String appId, final String userId, String channelId, final String[] channelIds, final String packageName, final CheckChannelCallback callback) {
        // With an empty appId the method returns without storing anything and never calls the
        // callback.
        if (TextUtils.isEmpty(appId)) return;
        PAKHVideoSdk.userId = userId;
        PAKHVideoSdk.channelId = channelId;

        // The remote channel check runs whether or not the config query succeeds, because onFailed
        // forwards to onFinished.
        queryConfig(context, channelId, new QueryConfigCallback() {
            @Override
            public void onFinished() {
                // The default of 0 means the first check on a device always takes the remote path.
                Long lastCheckChannelTime = (Long) SharedPrefUtils.getValue(context, "config", "lastCheckChannelTime", 0L);
                long current = System.currentTimeMillis();
                // 距离上次验证时间相差24小时，则超过缓存有效期，需要进行远程渠道验证
                if (current - lastCheckChannelTime > 24 * 60 * 60 * 1000) {
                    new Thread() {
                        @Override
                        public void run() {

                            // Joins the ids with "-": {"a", "b", "c"} becomes "a-b-c", and an
                            // empty array becomes "". channelIds must be non-null.
                            StringBuffer channelIdsS = new StringBuffer();
                            for (int i = 0; i < channelIds.length; i++) {
                                channelIdsS.append(channelIds[i]);
                                if (i != channelIds.length - 1) {
                                    channelIdsS.append("-");
                                }
                            }

                            Params header = new Params();
                            header.put("accessSign", "OpenID");
                            header.put("Content-Type", "application/json");

                            try {
                                JSONObject bodyJson = new JSONObject();
                                bodyJson.put("channel_ids", channelIdsS.toString());
                                bodyJson.put("app_id", appId);
                                bodyJson.put("channel_code", packageName);
                                bodyJson.put("source", "2");
                                String bodyParam = bodyJson.toString();

                                // The body string is signed and embedded exactly as built here, so
                                // the sign matches this exact text.
                                String reqStr = formatRequestParam(bodyParam);
                                Log.e(TAG, reqStr);
                                HttpUtils.post(GlobalConstants.OPENACC_CHECK_CHANNEL_URL, header, reqStr, new HttpUtils.HttpRequestCallback() {
                                    @Override
                                    public void onSuccess(String respStr) {
                                        try {
                                            Log.e(TAG, respStr);
                                            JSONObject json = new JSONObject(respStr);
                                            // A missing resCode throws and is handled by the catch
                                            // below. Any value other than "0" clears the cached
                                            // results, so isChannelExists returns false until a
                                            // later success.
                                            if (!json.getString("resCode").equals("0")) {
                                                // 证明验证失败
                                                SharedPrefUtils.setValue(context, "config", "checkChannelResults", "");
                                                isChannelPassed = false;
                                                callback.checkFailed();
                                            } else {
                                                // 请求成功，根据返回结果判断渠道是否通过
                                                JSONArray resBodyArray = json.getJSONArray("resBody");
                                                // 缓存信息
                                                SharedPrefUtils.setValue(context, "config", "lastCheckChannelTime", System.currentTimeMillis());
                                                SharedPrefUtils.setValue(context, "config", "checkChannelResults", resBodyArray.toString());

                                                // This decision reads the results just saved to
                                                // preferences, not resBodyArray directly.
                                                if (isChannelExists(context)) {
                                                    isChannelPassed = true;
                                                    callback.checkPassed();
                                                } else {
                                                    isChannelPassed = false;
                                                    callback.checkFailed();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            isChannelPassed = true;
                                            callback.checkPassed();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String result) {
                                        isChannelPassed = true;
                                        callback.checkPassed();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                isChannelPassed = false;
                                callback.checkFailed();
                            }
                        }
                    }.start();
                } else {
                    // Within 24 hours of the last successful remote check, the answer comes only
                    // from the cached results.
                    if (isChannelExists(context)) {
                        isChannelPassed = true;
                        callback.checkPassed();
                    } else {
                        isChannelPassed = false;
                        callback.checkFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                onFinished();
            }
        });
    }

    /**
     * Copies the caller's extras into an intent for VideoActivityNew, then fills in ownerId,
     * userId and configJsonString where needed. Returns without starting anything if the activity
     * is null or finishing.
     */
    public static void openVideo(Activity activity, Intent intent, int requestCode) {
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "ERROR! " + "activity==null || activity.isFinishing()  ");
            return;
        }
        Intent newIntent = new Intent(activity.getApplicationContext(), VideoActivityNew.class);
        newIntent.putExtras(intent.getExtras());

        String tempOwnerId = intent.getStringExtra("ownerId");
        // With no ownerId in the intent, a completed channel check is required and the stored
        // channelId and userId are used. With an ownerId given, isChannelPassed is not consulted
        // and userId comes from the intent, even if absent.
        if (TextUtils.isEmpty(tempOwnerId)) { // 未传入ownerId时使用鉴权时保存的信息
            if (!isChannelPassed) {
                Toast.makeText(activity, "开启视频之前请先调用鉴权接口", Toast.LENGTH_LONG).show();
                return;
            }
            newIntent.putExtra("ownerId", channelId);
            newIntent.putExtra("userId", userId);
        } else {
            String tempUserId = intent.getStringExtra("userId");
            newIntent.putExtra("ownerId", tempOwnerId);
            newIntent.putExtra("userId", tempUserId);
        }

        // 未传入配置时使用查询到的配置
        String configJsonString = newIntent.getStringExtra("configJsonString");
        if (TextUtils.isEmpty(configJsonString)) {
            newIntent.putExtra("configJsonString", GlobalConstants.configJson);
        }

        // The result comes back to the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(newIntent, requestCode);
    }

    /**
     * Builds {"head":<Head as JSON>,"body":<bodyParam>} by string concatenation. The sign is the
     * SHA-1 hex of the app secret followed directly by the body text, and the timestamp comes from
     * getCurrentTime. The field names in the head JSON come from Gson's serialization of Head.
     */
    private static String formatRequestParam(String bodyParam) {
        Head head = new Head();
        head.setAppId(GlobalConstants.OPENACC_APP_ID);
        head.setFormat("json");
        head.setOpenId("openacc");
        String shaSign = encrypt(GlobalConstants.OPENACC_APP_SECRET + bodyParam);
        head.setSign(shaSign);
        String timestamp = getCurrentTime();
        head.setTimestamp(timestamp);

        Gson gson = new Gson();
        String headJson = gson.toJson(head);

        String reqStr = "{\"head\":" + headJson + ",\"body\":" + bodyParam + "}";

        return reqStr;
    }

    /*
     * 根据验证渠道返回结果判断是否通过
     * */
    private static boolean isChannelExists(Context context) {
        // Expects a JSON array of objects that each have "results" and "pass". Returns true only
        // for an entry whose results equals the static channelId and whose pass is "1". An empty
        // cache or any JSON error gives false.
        String checkChannelResults = (String) SharedPrefUtils.getValue(context, "config", "checkChannelResults", "");
        if (!TextUtils.isEmpty(checkChannelResults)) {
            try {
                JSONArray channelArray = new JSONArray(checkChannelResults);
                for (int i = 0; i < channelArray.length(); ++i) {
                    JSONObject json = (JSONObject) channelArray.get(i);
                    String channel = json.getString("results");
                    String pass = json.getString("pass");
                    if (channel.equals(channelId) && pass.equals("1")) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    // 格式化时间为标准格式
    private static String getCurrentTime() {
        // Creates a new formatter on each call, so no instance is shared between threads. The time
        // is formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());

    }

    // sha1摘要，转为十六进制字符串
    private static String encrypt(String strSrc) {
        MessageDigest md = null;
        String strDes = null;

        // Uses the platform default charset. The result is 40 hex characters, or null if SHA-1 is
        // unavailable.
        byte[] bt = strSrc.getBytes();
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(bt);
            strDes = bytes2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return strDes;
    }

    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF maps a signed byte to 0–255: byte -1 becomes 255, which is "ff". A
            // single digit gets a leading zero, so 10 becomes "a" and then "0a", keeping two
            // characters per byte.
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    public static String getSDKVersion(Context context) {
        return getSdkProperties(context, "sdkVersionName");
    }

    /**
     * Reads a properties file from the app assets on each call. If the file cannot be opened, the
     * properties stay empty and null is returned.
     */
    private static String getSdkProperties(Context context, String key) {
        Properties pro = new Properties();
        try {
            InputStream is = context.getAssets().open("pakh.video.sdk.properties");
            pro.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pro.getProperty(key);
    }

    /**
     * Reports whether queryConfig stored a configuration. Either method may be called on a
     * background thread.
     */
    public interface QueryConfigCallback {
        void onFinished();

        void onFailed();
    }

    /**
     * Receives the outcome of checkChannel or checkChannelX after isChannelPassed has been set.
     */
    public interface CheckChannelCallback {
        void checkPassed();

        void checkFailed();
    }

}
