/*
 * Robolectric tests that drive MainActivity and CommonWebActivity through their JS bridge object,
 * web clients and dialogs. Each test starts from TestSupport.freshApp(), opens a screen
 * (MainActivity with an intent from LaunchTest.kaihu), then calls bridge methods or client
 * callbacks directly. It then checks the intents started, the JavaScript evaluated, dialog texts
 * and toasts. Helpers fetch the bridge registered as "jsObj", find views by their text, read the
 * latest dialog, and register an outside activity for a URL scheme.
 */
package com.jalvirex.mobile.account_pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalvirex.mobile.account_pa.activity.CommonWebActivity;
import com.jalvirex.mobile.account_pa.activity.MainActivity;
import com.jalvirex.mobile.account_pa.js.KHJsApi;
import com.solvator.app.sdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 9, 11 to 15: the JS bridge, its checks, device info, dialogs, both web screens. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAndWebScreensTest {

    /**
     * Set in setUp after freshApp, so each test uses the application of its own fresh run.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the object the activity registered on its WebView under the name "jsObj"; the cast
     * fails if something else is registered there.
     */
    static KHJsApi bridge(Activity activity) {
        return (KHJsApi) TestSupport.web(activity).getJavascriptInterface("jsObj");
    }

    /** The view showing this text, under root; null when none does. */
    static View withText(View root, String text) {
        // Depth-first, checking the parent before its children. contentEquals compares the
        // CharSequence itself, so styled text matches as well as plain text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are searched in index order, so the first match in tree order wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String dialogText(int id) {
        // Reads a TextView by id from the most recent dialog Robolectric recorded; it throws
        // NullPointerException if there is no dialog or the id is not in it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Makes a VIEW intent with this scheme resolvable by installing a fake external activity that
     * declares the DEFAULT and BROWSABLE categories.
     */
    private void registerHandler(String scheme) {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Open");
        // The shadow package manager only attaches a filter to a component it already knows, so
        // the activity is added first. Later calls reuse the same component and add one more
        // filter each.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    @Test
    public void bridgeReadsPrefsAndDials() throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        KHJsApi api = bridge(main);
        // "3" is the ouid extra set by kaihu, so the bridge reads back a value MainActivity stored
        // from its start intent.
        assertEquals("3", api.getSpString("ouid"));

        // With null callbacks and a tel field, the call starts an ACTION_DIAL intent whose URI is
        // "tel:" plus the number.
        api.callPhonePlugin(null, null, "{\"tel\":\"95511\"}");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95511", dial.getDataString());

        // Without a tel field, no activity starts and the fail callback name is evaluated with
        // empty parentheses.
        api.callPhonePlugin("ok", "fail", "{}");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("fail()", TestSupport.web(main).getLastEvaluatedJavascript());
    }

    @Test
    public void startCameraChecksItsArguments() throws Exception {
        // The permissions are granted up front, so startCamera reaches its argument checks and
        // does not ask for permissions, unlike the permission-denied test below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        // Each case breaks one argument: phototype, action or url is missing, or action is "scan",
        // which is neither "pai" nor "phone". The second column is the text expected in the
        // dialog.
        String[][] cases = {
                {"{\"action\":\"pai\",\"url\":\"u\"}", "照片类别不能为空"},
                {"{\"phototype\":\"1\",\"url\":\"u\"}", "图片来源参数不能为空"},
                {"{\"phototype\":\"1\",\"action\":\"pai\"}", "上传地址[url]不能为空"},
                {"{\"phototype\":\"1\",\"action\":\"scan\",\"url\":\"u\"}", "图片来源参数不正确 pai:拍照片 phone:从相册选取"},
        };
        for (String[] c : cases) {
            bridge(main).startCamera(c[0]);
            assertEquals(c[1], dialogText(R.id.dialog_text));
            // Each error dialog is closed with its OK button before the next case runs.
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_normal_dialog_ok).performClick();
        }
        // None of the invalid argument sets started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // cases[0][0] lacks phototype, yet the storage toast is expected, so the storage state is
        // checked for this call even though its arguments are invalid.
        bridge(main).startCamera(cases[0][0]);
        assertEquals("无法读取您的SD卡,请在设置或手机管家或安全中心中允许应用的SD卡读写权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceInfoReachesThePageCallback() throws Exception {
        // Granted before the activity starts; this test does not answer a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        // The phoneNum passed in the JSON argument is expected back unchanged in the result.
        bridge(main).getDeviceInfo("{\"phoneNum\":\"13800000000\"}", "onDevice");
        String js = TestSupport.web(main).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onDevice(") && js.endsWith(")"));
        // The call has the form onDevice( + a JS string literal + ). The substring from 9 (the
        // length of "onDevice(") to the last character before ")" keeps the literal. Wrapping it
        // in brackets and parsing it as a JSONArray unescapes it, and getString(0) gives the
        // object text. Example: onDevice("{\"a\":1}") becomes ["{\"a\":1}"], which gives {"a":1}.
        JSONObject info = new JSONObject(new JSONArray("[" + js.substring(9, js.length() - 1) + "]").getString(0));
        assertEquals("5.0.4", info.getString("sdkVersion"));
        assertEquals("13800000000", info.getString("phoneNum"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        // px is two runs of digits joined by '*'.
        assertTrue(info.getString("px").matches("\\d+\\*\\d+"));
        assertFalse(info.getString("networkType").isEmpty());
        assertEquals("v5.0.4", info.getString("appVersion"));
    }

    @Test
    public void permissionDeniedForGoodShowsThePermissionDialog() throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        // No permissions are granted here, so valid arguments lead to a permission request with
        // request code 1000 and no camera start.
        bridge(main).startCamera("{\"phototype\":\"1\",\"action\":\"pai\",\"url\":\"u\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        // A denial for every requested permission is fed back as the system would deliver it after
        // a refusal.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The texts must match exactly, including the leading tabs; these view ids belong to the
        // permission dialog, not the argument-error dialog.
        assertEquals("\t\t无法获取摄像头和读写SD卡权限。", dialogText(R.id.tv_pakh_permisison));
        assertEquals("我知道了", dialogText(R.id.btn_pakh_dialog_ok));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = TestSupport.startMain(LaunchTest.kaihu("kh"));
        // Each back press opens a new confirm dialog: cancel closes it and keeps the activity, and
        // confirm finishes the activity.
        main.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        withText(confirm.getWindow().getDecorView(), "取消").performClick();
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        confirm = ShadowDialog.getLatestDialog();
        withText(confirm.getWindow().getDecorView(), "确定").performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void webActivityHandlesAppUrls() throws Exception {
        // Owner jgjbdkh with businessType 2 is the policy flow that the gotoOpenAccount link below
        // leaves.
        MainActivity main = TestSupport.startMain(
                LaunchTest.kaihu("jgjbdkh").putExtra("businessType", 2).putExtra("openId", "O"));
        WebViewClient client = TestSupport.web(main).getWebViewClient();
        View loading = main.findViewById(R.id.pakh_iv_loading);
        // A finished page load hides the loading image.
        client.onPageFinished(TestSupport.webView(main), "http://fat.example:30074/");
        assertEquals(View.GONE, loading.getVisibility());

        // The link is intercepted (true) and starts MainActivity again with owner jgjkh,
        // businessType 1 and the aid "1" from kaihu, then finishes the current one.
        assertTrue(client.shouldOverrideUrlLoading(TestSupport.webView(main), "http://h5/p?from=anelicaiapp&method=gotoOpenAccount"));
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals("jgjkh", again.getStringExtra("ownerId"));
        assertEquals(1, again.getIntExtra("businessType", 0));
        assertEquals("1", again.getStringExtra("aid"));
        assertTrue(main.isFinishing());

        // Both schemes used below get a handler, so the VIEW intents built from them resolve.
        registerHandler("anelicaiapp");
        registerHandler("otherapp");
        // Owner jybdkh maps gotoOpenAccount to owner jykh.
        MainActivity jybd = TestSupport.startMain(LaunchTest.kaihu("jybdkh").putExtra("businessType", 2));
        client = TestSupport.web(jybd).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(TestSupport.webView(jybd), "http://h5/p?from=anelicaiapp&method=gotoOpenAccount"));
        assertEquals("jykh", shadowOf(jybd).getNextStartedActivity().getStringExtra("ownerId"));

        client.shouldOverrideUrlLoading(TestSupport.webView(jybd), "http://h5/r?a=1&title=%E7%90%86%E8%B4%A2&closeLoop=anelicaiapp");
        assertEquals("anelicaiapp://stock.example/webv?url=http%3A%2F%2Fh5%2Fr%3Fa%3D1&title=%E7%90%86%E8%B4%A2",
                shadowOf(jybd).getNextStartedActivity().getDataString());

        // For methodName=schemaPlugin, the decoded schemaUrl is started as a VIEW intent.
        client.shouldOverrideUrlLoading(TestSupport.webView(jybd), "pazqopapp://x?methodName=schemaPlugin&schemaUrl=otherapp%3A%2F%2Fopen");
        assertEquals("otherapp://open", shadowOf(jybd).getNextStartedActivity().getDataString());
        // An ordinary link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(TestSupport.webView(jybd), "http://h5/next.html"));
    }

    /**
     * Starts the screen through its static helper from the application context, then builds the
     * activity from the intent the shadow application captured. "112233" is the title bar colour
     * in hex.
     */
    private CommonWebActivity openWeb(String url, String title) {
        CommonWebActivity.startWebActivity(app, url, title, "112233");
        return Robolectric.buildActivity(CommonWebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void commonWebActivity() throws Exception {
        CommonWebActivity web = openWeb("http://h5/help.html?fromArea=WBAPPSDK", "帮助");
        assertEquals("帮助", ((TextView) web.findViewById(R.id.title)).getText().toString());
        // The hex colour is read back as opaque, 0xff112233.
        assertEquals(0xff112233, ((ColorDrawable) web.findViewById(R.id.titlebar).getBackground()).getColor());
        assertEquals("http://h5/help.html?fromArea=WBAPPSDK", TestSupport.web(web).getLastLoadedUrl());

        web.findViewById(R.id.setting).performClick();
        assertEquals("tel:4000000000", shadowOf(web).getNextStartedActivity().getDataString());
        web.findViewById(R.id.xian_an_robot).performClick();
        assertTrue(TestSupport.web(web).getLastLoadedUrl().startsWith("http://eim.broker.example:8141/appim/talk?weAppNo=ZQ_APP_09"));

        // the custom back history
        WebViewClient client = TestSupport.web(web).getWebViewClient();
        // Two page starts build the screen's own history. The second page's title parameter is
        // decoded into the title bar, and a back key press loads the first page instead of
        // finishing.
        client.onPageStarted(TestSupport.webView(web), "http://h5/a.html", null);
        client.onPageStarted(TestSupport.webView(web), "http://h5/KHAPPSDK/b.html?x=1&title=%E7%BB%93%E6%9E%9C", null);
        assertEquals("结果", ((TextView) web.findViewById(R.id.title)).getText().toString());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("http://h5/a.html", TestSupport.web(web).getLastLoadedUrl());
        assertFalse(web.isFinishing());

        boolean[] confirmed = {false};
        // The JsResult receiver stores the confirmed flag. onJsAlert returning true means the
        // screen shows its own dialog, and the positive button confirms.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(TestSupport.web(web).getWebChromeClient().onJsAlert(TestSupport.webView(web), "u", "请确认", result));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(withText(alert.getWindow().getDecorView(), "请确认"));
        ((android.app.AlertDialog) alert).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so any work posted by the click runs before the flag is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // A page URL containing closeAppPlugin finishes the screen.
        client.onPageStarted(TestSupport.webView(web), "http://h5/x.html?closeAppPlugin", null);
        assertTrue(web.isFinishing());

        CommonWebActivity done = openWeb("http://h5/end.html", "开户结果");
        // On a screen opened with this title, the back button finishes it.
        done.findViewById(R.id.backbt).performClick();
        assertTrue(done.isFinishing());

        // a closed-loop link whose only parameter is closeLoop
        registerHandler("anelicaiapp");
        CommonWebActivity loop = openWeb("http://h5/end.html", "开户结果");
        assertTrue(TestSupport.web(loop).getWebViewClient().shouldOverrideUrlLoading(TestSupport.webView(loop), "http://h5/r?closeLoop=anelicaiapp"));
        // With closeLoop as the only parameter, url is the bare page address; this screen uses
        // host stock.broker.example where MainActivity used stock.example.
        assertEquals("anelicaiapp://stock.broker.example/webv?url=http%3A%2F%2Fh5%2Fr", shadowOf(loop).getNextStartedActivity().getDataString());
    }
}
