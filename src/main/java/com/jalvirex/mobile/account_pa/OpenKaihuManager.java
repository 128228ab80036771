/*
 * Launches MainActivity from a partner entry point. The JSON param must carry a non-empty openId
 * and env, which are forwarded along with fixed aid, sid, ouid, ownerId and businessType extras.
 * Any failure shows a toast instead of launching.
 */
package com.jalvirex.mobile.account_pa;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalvirex.mobile.account_pa.activity.MainActivity;

import org.json.JSONObject;

public class OpenKaihuManager {

    public static void openKaihu(Context context, String param) {

        try {

            //判断param是否为空
            if (TextUtils.isEmpty(param)) {
                throw new IllegalArgumentException();
            }

            //获取openId对应的value
            JSONObject jsonObject = new JSONObject(param);
            // getString throws JSONException when a key is absent, so missing keys also land in
            // the catch block; e.g. {"openId":"x"} fails at env.
            String openId = jsonObject.getString("openId");

            //判断openId是否为空
            if (TextUtils.isEmpty(openId)) {
                throw new IllegalArgumentException();
            }

            //获取env对应的value
            String env = jsonObject.getString("env");

            //判断env是否为空
            if (TextUtils.isEmpty(env)) {
                throw new IllegalArgumentException();
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("aid", "137");
            intent.putExtra("sid", "991");
            intent.putExtra("ouid", "BDKH0001");
            intent.putExtra("recommenderNo", "");  //推荐人，没有推荐人的话，这里填空即可
            intent.putExtra("ownerId", "jgjbdkh");
            intent.putExtra("env", env);

            //isSDK参数为1，表示是从合作方的入口进去的，为0就表示是app的自有功能。
            intent.putExtra("isSDK", "1");
            // businessType is an int extra, unlike the String extras around it, so the receiver
            // has to read it with getIntExtra.
            intent.putExtra("businessType", 2);
            intent.putExtra("openId", openId);
            context.startActivity(intent);

        } catch (Exception e) {

            // Reached for empty input, bad JSON, missing keys or a failed startActivity, with the
            // same toast in each case.
            Toast.makeText(context, "请传param参数", Toast.LENGTH_SHORT).show();

            e.printStackTrace();
        }

    }
}
