/*
 * Opens the phone dialer with the number from the "phone" field of the first argument. It returns
 * true only once the dial screen is started; an empty number or any exception, a missing key
 * included, is reported through the error callback.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.content.Intent;
import android.net.Uri;

import com.jalvirex.mobile.account_pa.base.utils.StringHelper;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;

public class CallPhonePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean flag = false;
        try {
            String phone = args.getJSONObject(0).getString("phone");
            if (StringHelper.isEmpty(phone)) {
                callbackContext.error("参数[0]:手机号不能为空");
            } else {
                Intent intent = new Intent();
                // The DIAL action only fills in the number on the dial screen; the user still
                // places the call.
                intent.setAction("android.intent.action.DIAL");
                String data = "tel:" + phone;
                Uri uri = Uri.parse(data);
                intent.setData(uri);
                cordova.getActivity().startActivity(intent);
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getLocalizedMessage());
        }
        return flag;
    }

}
