package com.jalvirex.mobile.account_pa.activity;

import android.app.Activity;

/**
 * 上传预览界面的基类
 */
public class BaseActivitry extends Activity {
}
