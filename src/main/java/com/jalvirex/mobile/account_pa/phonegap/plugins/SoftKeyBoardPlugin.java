/*
 * Shows or hides a custom keyboard panel as a window over the app, driven by the isShow value
 * "true" or "false" in the first argument. The layout, window manager and layout params are static
 * and built once, so all plugin instances share one panel; the EditText, KeyboardView and
 * KeyboardUtil are per instance but found in that shared layout. isViewAdded records whether the
 * panel is attached, so repeated show or hide calls neither add nor remove it twice.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.content.Context;
import android.graphics.PixelFormat;
import android.inputmethodservice.KeyboardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvirex.mobile.account_pa.R;
import com.jalvirex.mobile.account_pa.base.utils.StringHelper;
import com.jalvirex.mobile.account_pa.tools.KeyboardUtil;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftKeyBoardPlugin extends CordovaPlugin {

    /**
     * Overwritten by every execute call, so these hold the web view and selector of the latest
     * call.
     */
    public static CordovaWebView sWebview = null;
    /**
     * Must match whether mInputLayout is attached to mWinManager; adding an attached view or
     * removing a detached one makes the window manager throw.
     */
    public static boolean isViewAdded = false;
    public static String selector = null;

    private static LinearLayout mInputLayout;
    private static WindowManager mWinManager;
    private static WindowManager.LayoutParams mParams;
    private KeyboardView mKeyBoard;
    private KeyboardUtil mUtil;
    private EditText mText;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean flag = false;
        sWebview = webView;
        try {
            selector = args.getJSONObject(0).optString("selector");
            JSONObject jsonObject = args.getJSONObject(0);
            // optString returns "" for a missing key, so a missing isShow takes the error branch;
            // any value other than "true" or "false" passes the check, changes nothing and still
            // succeeds.
            String isShow = jsonObject.optString("isShow");
            String oldPwd = jsonObject.optString("oldPwd");
            if (StringHelper.isEmpty(isShow)) {
                callbackContext.error("参数[0]：是否显示键盘[isShow]不能为空");
            } else {
                if (mInputLayout == null) {
                    LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
                    mInputLayout = (LinearLayout) inflater.inflate(R.layout.soft_keyboard, null);
                }

                if (mWinManager == null) {
                    mWinManager = (WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
                }

                if (mParams == null) {
                    // Width -1 fills the screen width and height -2 wraps the content; not
                    // focusable, so the window below keeps input focus while the panel shows at
                    // the bottom.
                    mParams = new WindowManager.LayoutParams(-1,
                            -2, 2, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

                    mParams.gravity = Gravity.BOTTOM;
                }
                if (mText == null) {
                    mText = (EditText) mInputLayout.findViewById(R.id.et_text);
                }

                if (mKeyBoard == null) {
                    mKeyBoard = (KeyboardView) mInputLayout.findViewById(R.id.kv_keyboard);
                }
                // Runs on every call, hide included; a missing oldPwd clears the field to "".
                mText.setText(oldPwd);
                // Built once per instance with the activity of its first call and the shared
                // layout and views.
                if (mUtil == null) {
                    mUtil = new KeyboardUtil(cordova.getActivity(), mWinManager, mInputLayout, mKeyBoard, mText);
                }
                if (isShow.equals("true") && !isViewAdded) {
                    // The keyboard is prepared before the panel is attached, and the flag is set
                    // only after addView succeeds.
                    mUtil.showKeyboard();
                    mWinManager.addView(mInputLayout, mParams);
                    isViewAdded = true;
                } else if (isShow.equals("false") && isViewAdded) {
                    if (mInputLayout != null) {
                        mWinManager.removeView(mInputLayout);
                        isViewAdded = false;
                    }
                }
                // Reached for any non-empty isShow, including calls that change nothing because
                // the panel is already in the requested state.
                callbackContext.success();
                flag = true;
            }
        } catch (Exception e) {
            // An exception returns false without calling the error callback, so the page gets no
            // reply.
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

}
