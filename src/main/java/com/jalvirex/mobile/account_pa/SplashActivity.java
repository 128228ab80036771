/*
 * Launcher screen that builds MainActivity's start intent from manifest meta-data (env, test,
 * recommenderNo), adds a fixed ownerId and isSDK "0", starts MainActivity and finishes itself at
 * once. It reports resume and pause to a PinganAppMonitor, which is created in onCreate before
 * either callback can run.
 */
package com.jalvirex.mobile.account_pa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvirex.mobile.account_pa.activity.MainActivity;

/**
 * 入口程序
 */
public class SplashActivity extends Activity {

    PinganAppMonitor pinganAppMonitor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.splash_activity_layout);

        pinganAppMonitor = new PinganAppMonitor();

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);

        ApplicationInfo info = null;
        try {

            // GET_META_DATA is required; without it the metaData bundle is not filled in and the
            // reads below find nothing.
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String env = info.metaData.getString("env");
        String test = info.metaData.getString("test");
        String recommenderNo = info.metaData.getString("recommenderNo").trim();

        //test的格式为 aid^sid^ouid
        String[] testNum = test.trim().split("\\^");
        // The test value must contain at least two carets. For example, "1^2^3" gives aid 1, sid 2
        // and ouid 3, while fewer parts throw ArrayIndexOutOfBoundsException.
        String aid = testNum[0];
        String sid = testNum[1];
        String ouid = testNum[2];

        intent.putExtra("aid", aid);
        intent.putExtra("sid", sid);
        intent.putExtra("ouid", ouid);
        intent.putExtra("recommenderNo", recommenderNo);  //推荐人，没有推荐人的话，这里填空即可
        intent.putExtra("ownerId", "kh");
        intent.putExtra("env", env);

        //isSDK参数为1，表示是从合作方的入口进去的，为0就表示是app的自有功能。
        intent.putExtra("isSDK", "0");

        startActivity(intent);

        // finish removes the splash screen from the back stack, so pressing Back in MainActivity
        // does not return here.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pinganAppMonitor.monitorOnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pinganAppMonitor.monitorOnResume(this);
    }

}
