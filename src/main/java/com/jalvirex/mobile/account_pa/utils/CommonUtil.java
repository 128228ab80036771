/*
 * Static helpers for the activity layer: caching screen metrics, alert, toast and custom dialogs,
 * hiding the soft keyboard, package version lookups, an external storage check, a date-stamped
 * event log file, and string storage in a private SharedPreferences file. Several fields are
 * shared static state. metric is filled only by getScreenInfo, dialog holds the one info dialog
 * across calls, and mToast holds one reused toast. The dialog helpers start from
 * CustomDialogFactory.globalDialog and then position and size the window through createDialog or
 * createPermissionDialog.
 */
package com.jalvirex.mobile.account_pa.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solvator.app.sdk.R;
import com.pingan.paphone.GlobalConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class CommonUtil {
	
	/**
	 * Null until getScreenInfo runs; each call replaces it with fresh metrics from the given
	 * activity's default display.
	 */
	public static DisplayMetrics metric;
	/**
	 * Shared by showInfoDialog and its OK button listener; it is non-null while an info dialog is
	 * held.
	 */
	public static Dialog dialog = null;
	/**
	 * Created on the first toast call with that call's context and reused afterward, so later
	 * calls only change its text and show it again.
	 */
	private static Toast mToast = null;

	/**
	 * Starts empty and is filled only when initDefaultSkinColor is called; each value is a
	 * six-digit hex string with no leading '#'.
	 */
	public static HashMap<String, String> defaultSkinColor = new HashMap<String, String>();
	/**
	 * Calling this again rewrites the same keys with the same values, so repeat calls leave the
	 * map unchanged.
	 */
	public static void initDefaultSkinColor(){
		defaultSkinColor.put("kh", "e95405");
		defaultSkinColor.put("jrjkh", "e95405");
		defaultSkinColor.put("jykh", "af292e");
		defaultSkinColor.put("ljskh", "5d6bc3");
		defaultSkinColor.put("jgjbdkh", "af292e");
		defaultSkinColor.put("jybdkh", "af292e");
		defaultSkinColor.put("jgjkh", "af292e");
		defaultSkinColor.put("lxcfkh", "e95405");
		
	}
	
	public static void getScreenInfo(Activity activity){
		metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
	}
	
	/**
	 * 显示提示框
	 * @param activity
	 *            上下文
	 * @param msg
	 *            提示信息  
	 */
	public static AlertDialog showAlert(Activity activity, String msg){
		// The dialog is not cancelable by the back key, so the confirm button, whose listener
		// dismisses it, is the only way to close it.
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
		.setTitle("提示")
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
		return alertDialog;
	}
	/**
	 * 隐藏键盘
	 * @param activity
	 */
	public static void hideSoftInputFromWindow(Activity activity){
		//隐藏键盘
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService can return null, hence the check; the flag value 0 passes no extra hide
		// conditions.
		if(null != imm){
			imm.hideSoftInputFromWindow(activity
					.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * 弹出Toast
	 */
	public static void toast(Context context,String msg){
		if(mToast == null){
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	/**
	 * 显示信息即时框
	 * 
	 * @param act
	 *            上下文
	 * @param message
	 *            提示信息
	 */
	public static Dialog showInfoDialog(final Activity act, String message, String titleStr, String positiveStr) {
		// The dialog is built and its message set only when no dialog is held; otherwise the held
		// dialog is shown again as it is.
		if (dialog == null) {
			dialog = createDialog(R.layout.notice_dialog, act, "center");
			TextView message_txt = (TextView) dialog.findViewById(R.id.dialog_text);
			message_txt.setText(message);
		}
		// The listener is attached on every call; dismissing also clears the shared field, so the
		// next call builds a new dialog with its own message.
		dialog.findViewById(R.id.bt_normal_dialog_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
		dialog.show();
		return dialog;
	}


	/**
	 * 创建一个对话框，并设置相对于activity的位置
	 * @param layout
	 * @param activity
	 * @return
	 */
	public static Dialog createDialog(int layout, Activity activity, String positon) {
		// Any position other than "bottom", "center" or "top", including null, leaves the window
		// gravity unchanged.
		Dialog pop=CustomDialogFactory.globalDialog(activity, layout);
		Window dialogWindow = pop.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		if("bottom".equals(positon)){
			//设置位置到底部
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT); 
		}else if ("center".equals(positon)){
			//设置位置到中间
			dialogWindow.setGravity(Gravity.CENTER);
		}else if ("top".equals(positon)){
			//设置位置到顶部
			dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT); 
		}
		DisplayMetrics dm = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width spans the full display width of the activity, e.g. 1080 on a 1080-pixel-wide
        // screen, while the height follows the content.
        lp.width = dm.widthPixels; //设置宽度
		dialogWindow.setAttributes(lp);
		return pop;
	}
	
	
	/**
	 * 创建一个对话框，并设置相对于activity的位置
	 * @param layout
	 * @param activity
	 * @return
	 */
	public static Dialog createPermissionDialog(int layout, Activity activity, String positon) {
		// Works like createDialog except for the width set below.
		Dialog pop=CustomDialogFactory.globalDialog(activity, layout);
		Window dialogWindow = pop.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		if("bottom".equals(positon)){
			//设置位置到底部
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT); 
		}else if ("center".equals(positon)){
			//设置位置到中间
			dialogWindow.setGravity(Gravity.CENTER);
			
		}else if ("top".equals(positon)){
			//设置位置到顶部
			dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT); 
		}
		DisplayMetrics dm = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Three quarters of the display width, truncated by the int cast: 1080 gives 810, and 1081
		// gives 810.75, cut to 810.
		lp.width = (int) (dm.widthPixels*0.75); //设置宽度
		dialogWindow.setAttributes(lp);
		return pop;
	}
	
	/**
	 * 获取app版本号
	 * @param context 上下文
	 * @return 应用版本号
	 */
	public static String getAppVersionName(Context context){
		// Stays empty if the package lookup throws; the error is only logged.
		String versionName = "";           
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			Log.e("~~~error", e.toString());
		}
		return versionName;
	}
	
	
	
	/**
	 * 判断SDCard是否存在， 若存在返回true,否则返回false
	 * 
	 */
	public static boolean hasSDCard() {
		// True only for MEDIA_MOUNTED, so a read-only mount returns false.
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}
	
	/**
	 * When GlobalConstants.talkingDataLog is true, appends one line per event to a file named by
	 * the current date inside a TalkingDataLog folder on external storage, so each day gets its
	 * own file; otherwise it does nothing.
	 */
	public static void TDOnEvent(Context context,String eventId, String label){

		if (GlobalConstants.talkingDataLog) {
			SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
			long timelong = System.currentTimeMillis();
			String datestamp = sdf0.format(timelong);
			String timestamp = sdf.format(timelong);
			// The line starts with a newline, so each event lands on its own line and a new file
			// begins with an empty line.
			String event = "\n" + timestamp + " --- " + eventId + " ___ "
					+ label;
			String path = Environment.getExternalStorageDirectory()
					+ "/TalkingDataLog";
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			File allLog = new File(path, datestamp + ".txt");
			OutputStreamWriter writer = null;
			try {
				// The true flag opens the file in append mode, keeping earlier events of the same
				// day; write errors are ignored, and the writer is flushed and closed in finally.
				writer = new OutputStreamWriter(new FileOutputStream(allLog,
						true));
				writer.write(event);
			} catch (Exception e) {
			} finally {
				if (writer != null) {
					try {
						writer.flush();
						writer.close();
					} catch (Exception e1) {
					}
				}
			}
		}
	}
	
	 
	/**
	 * getSpString and putSpString both use the private preferences file "sp_sp", so a value
	 * written by one is read by the other.
	 */
	public static String getSpString(Context context, String name,
            String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("sp_sp",
                Context.MODE_PRIVATE);
        return sp.getString(name, defaultValue);
    }
    
		public static Boolean putSpString(Context context, String key, String value) {
        SharedPreferences sp = context
                .getSharedPreferences("sp_sp", Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether the write succeeded, boxed as a Boolean.
        return sp.edit().putString(key, value).commit();
    }

	public static int getTargetSdkVersion(Context ctx){
		// This fallback is returned when the package lookup throws.
		int targetSdkVersion =android.os.Build.VERSION_CODES.KITKAT;
		try {
			final PackageInfo info = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("shadowfaxghh",e.getMessage());
		}
		return targetSdkVersion;
	}
	
}
