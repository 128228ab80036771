/*
 * Starts ShareActivity with the title and content from the first argument object as extras of the
 * same names. optString gives an empty string for missing keys, so only a missing or non-object
 * first argument throws; otherwise it returns true and never calls back.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.content.Intent;

import com.jalvirex.mobile.account_pa.activitys.ShareActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject jsonObject = args.getJSONObject(0);
        String title = jsonObject.optString("title");
        String content = jsonObject.optString("content");
        Intent intent = new Intent(cordova.getActivity(), ShareActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        cordova.getActivity().startActivity(intent);
        return true;
    }

}
