/*
 * Handles broadcasts about the video session, turning the screen on and lifting the keyguard while
 * it runs, then telling the page in the given CordovaWebView what happened. For the VIDEORESULT
 * action it always passes the raw result_code to listenVideoState, then either calls qqApplay or
 * parses the text after "//" as key=value pairs joined by "&". The parsed fields choose
 * videoSuccess, or in non-debug mode videoFail, which is sent only while the static
 * VideoPlugin.ifReceiver flag is set and then clears it. The wake lock and keyguard lock are
 * restored in finally on every path.
 */
package com.jalvirex.mobile.account_pa.video.listeners;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.jalvirex.adf.log.Logger;
import com.jalvirex.adf.tools.ConfigStore;
import com.jalvirex.adf.ui.DialogFrame;
import com.jalvirex.mobile.account_pa.phonegap.plugins.VideoPlugin;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class VideoBroadCast extends BroadcastReceiver {

	private static String TAG = "VideoBroadCastTAG";
	/**
	 * Set once by the constructor; every JavaScript call from this receiver goes to it.
	 */
	private CordovaWebView webView = null;
	private int count = 0;

	public VideoBroadCast(CordovaWebView wv) {
		this.webView = wv;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager.WakeLock wl = null;
		KeyguardManager.KeyguardLock kl = null;
		try {
			//唤醒锁
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is released
			// in finally only if still held.
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Gank");
			wl.acquire();

			//解锁
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();
			
			String action = intent.getAction();
			// A broadcast with no action throws here, and the exception is logged by the catch
			// block below.
			if (action.equals("com.jalvirex.action.VIDEORESULT")) {
				String result = intent.getStringExtra("result_code");
				
				Log.e("--------------------", result);
				
				count++;
				webView.sendJavascript("listenVideoState(" + JSONObject.quote(result) + ")");
				
				if (result.equals("qqApplay")) {
					webView.sendJavascript("qqApplay()");
				}else{
					
					String results = result.substring(result.indexOf("//")+2);
					// "0" stands for a missing field, so the test below cannot tell a missing
					// value from a literal "0".
					String job_id = "0";
					String branch_id = "0";// 分公司
					String cust_id = "0";
					String cust_name = "0";
					String srv_id = "0";
					String srv_name = "0";// 客服经理
					String cust_stream = "0";
					String srv_stream = "0";
					String create_time = "0";
					String witness_result = "0";
					String[] arg = results.split("&");
					
					
					for(int i=0;i<arg.length;i++){
						String temp  =arg[i];
						// Pairs with no "=" or an empty key are skipped; an empty value or one
						// holding another "=" splits into a length other than 2 and is skipped
						// too.
						if(temp.indexOf("=")>0){
							String[] finalVars = temp.split("=");
							if(finalVars.length==2){
								// Keys and values are trimmed, unknown keys are ignored, and a
								// repeated key keeps its last value.
								if(finalVars[0].trim().equals("job_id")){
									job_id = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("branch_id")){
									branch_id = finalVars[1].trim();
								}else if(finalVars[0].trim().equals("cust_id")){
									cust_id = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("cust_name")){
									cust_name = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("srv_id")){
									srv_id = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("srv_name")){
									srv_name = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("cust_stream")){
									cust_stream = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("srv_stream")){
									srv_stream = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("create_time")){
									create_time = finalVars[1].trim();
								}
								else if(finalVars[0].trim().equals("result")){
									witness_result = finalVars[1].trim();
								}
							}
						}
					}

					String js="";
					// Success needs a result other than "0" plus at least one of job_id, cust_id
					// or cust_name; "job_id=12&result=1" succeeds, while "result=1" alone falls
					// through.
					if(!witness_result.equals("0") && (!job_id.equals("0") || !cust_id.equals("0") || !cust_name.equals("0"))){
						js="videoSuccess()";
						webView.sendJavascript(js);
					}
					else{
						
						DialogFrame fdf = new DialogFrame(context);
						//调试模式
						if(ConfigStore.getBooleanConfigValue("system", "ISDEBUG")){
							js="videoSuccess()";
							webView.sendJavascript(js);
						}else{
							// videoFail is sent once, then the flag is cleared, so later failures
							// send nothing until the flag is set true again.
							if(VideoPlugin.ifReceiver){
								js="videoFail()";
								webView.sendJavascript(js);
								VideoPlugin.ifReceiver=false;
							}
												
							}
						}

				}
			}
		} catch (Exception e) {
			// Any failure here is logged and swallowed, and finally still restores the keyguard
			// and wake lock.
			Logger.info(VideoBroadCast.class, "", e);
		} finally {
			if (kl != null) {
				kl.reenableKeyguard();
			}
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}
	}
}
