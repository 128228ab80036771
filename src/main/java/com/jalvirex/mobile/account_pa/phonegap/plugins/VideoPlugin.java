/*
 * Starts an external video activity through a custom-scheme URI that carries customer details as
 * key=value pairs, and registers a broadcast receiver for its result. Each call unregisters the
 * receiver kept in the State singleton before registering a new VideoBroadCast bound to this
 * WebView, so this path keeps at most one registered. Any exception is sent to the error callback
 * and the method returns false.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.jalvirex.mobile.account_pa.base.State;
import com.jalvirex.mobile.account_pa.video.listeners.VideoBroadCast;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频插件
 */
public class VideoPlugin extends CordovaPlugin {

    /**
     * Public static flag set true on every call; nothing in this class reads it.
     */
    public static boolean ifReceiver = false;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        try {
            ifReceiver = true;
            JSONObject jsonObject = args.getJSONObject(0);

            // optString yields an empty string for a missing key, so absent fields give keys with
            // empty values rather than an error.
            String url = "url=rtmp://" + jsonObject.optString("ip") + ":"
                    + jsonObject.optString("port") + "/"
                    + jsonObject.optString("folder");
            String user_id = "user_id=" + jsonObject.optString("user_id");
            // Several keys repeat another field's value: identity_id with user_id, name_text with
            // cust_name, branch_id_text with branch_id, and tel_text with tel_num.
            String identity_id = "identity_id=" + jsonObject.optString("user_id");

            String cust_name = "cust_name=" + jsonObject.optString("cust_name");
            String name_text = "name_text=" + jsonObject.optString("cust_name");
            String identity_text = "identity_text=" + jsonObject.optString("idCardNo");
            String branch_id = "branch_id=" + jsonObject.optString("branch_id");
            String branch_id_text = "branch_id_text="
                    + jsonObject.optString("branch_id");
            String tel_text = "tel_text=" + jsonObject.optString("tel_num");
            String tel_num = "tel_num=" + jsonObject.optString("tel_num");

            String loginInfo = "req_app_id=APP_ID_PLACEHOLDER&" + url + "&" + user_id + "&"
                    + identity_id + "&" + cust_name + "&" + name_text + "&"
                    + identity_text + "&" + branch_id + "&" + branch_id_text + "&"
                    + tel_text + "&" + tel_num + "&isAutoConnect" + "=Y&enableAudio" + "=Y&editable=N&sendKeyType"
                    + "=1&isRecAudio_addition=N&custSkin=SKIN_PA&temp1=1&temp2=2&isapply" + "=1&skinType"
                    + "=SKIN_PA&login_code=LOGIN_CODE_PLACEHOLDER";

            String actionStr = "com.jalvirex.CustSideVideoMobile";

            Uri uri = Uri.parse("jalvirexVideoJob://" + loginInfo);

            // Unregistering first keeps an earlier call's receiver from staying registered
            // alongside the new one.
            if (State.getState().getBroadCast() != null) {
                cordova.getActivity().unregisterReceiver(
                        State.getState().getBroadCast());
            }

            VideoBroadCast broadCast = new VideoBroadCast(this.webView);
            State.getState().setBroadCast(broadCast);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalvirex.action.VIDEORESULT");
            // Registered before startActivity so a result broadcast sent after launch reaches the
            // new receiver.
            cordova.getActivity().registerReceiver(broadCast, intentFilter);

            // Implicit intent resolved by action and URI; if no activity handles it, startActivity
            // throws and the catch reports the error.
            Intent intent = new Intent(actionStr, uri);

            // 启动目标应用的组件
            cordova.getActivity().startActivity(intent);

            callbackContext.success();
            return true;
        } catch (Exception e) {
            callbackContext.error(e.getLocalizedMessage());
            return false;
        }
    }
}
