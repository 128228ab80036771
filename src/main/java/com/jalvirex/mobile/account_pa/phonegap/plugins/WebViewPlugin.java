/*
 * Opens WebViewActivity with the url and title from the first JavaScript argument object. An empty
 * url gives an error callback and false; any exception, such as a missing first argument, is also
 * sent as an error with false.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.content.Intent;

import com.jalvirex.mobile.account_pa.activitys.WebViewActivity;
import com.jalvirex.mobile.account_pa.base.utils.StringHelper;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		try {
			JSONObject jsonObject = args.getJSONObject(0);

			String url = jsonObject.optString("url");
			// A missing title becomes an empty string and does not block the launch.
			String title = jsonObject.optString("title");

			if (StringHelper.isEmpty(url) ) {
				callbackContext.error("参数[0]:地址不能为空");
				return false;
			}

			Intent intent = new Intent(cordova.getActivity(),
					WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			cordova.getActivity().startActivity(intent);
			callbackContext.success();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getLocalizedMessage());
			return false;
		}
	}
}
