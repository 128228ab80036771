/*
 * Reads a stored recommender number and name from the private "recommender" preferences and gives
 * them to the page by running getRecommenderCallback with one comma-joined string. If no number is
 * stored nothing is sent, yet the call still returns true; only an exception makes it false.
 * callbackContext is not used, so the page sees the result only through the injected script.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GetRecommenderPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean flag = false;
        Activity activity = cordova.getActivity();
        Context context = cordova.getActivity();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("recommender", context.MODE_PRIVATE);
        try {
            // The null default tells "never stored" apart from a stored empty number; a missing
            // name becomes an empty string.
            String recommenderNo = sharedPreferences.getString("recommenderNo", null);
            String recommenderName = sharedPreferences.getString("recommenderName", "");
            if (recommenderNo != null) {
                // escape for use inside a single-quoted JavaScript string
                String callbackArg = (recommenderNo + "," + recommenderName).replace("\\", "\\\\").replace("'", "\\'");
                Log.i("getRecommenderCallback", "getRecommenderCallback(" + "'" + callbackArg + "'" + ")");
                webView.sendJavascript("getRecommenderCallback(" + "'" + callbackArg + "'" + ")");
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

}
