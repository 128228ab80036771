/*
 * Builds dialogs in one shared style that neither an outside touch nor the back key can cancel,
 * and holds a single shared ProgressDialog that closeProcessDialog dismisses and clears.
 */
package com.jalvirex.mobile.account_pa.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.solvator.app.sdk.R;
import com.pingan.core.happy.log.PALog;

public class CustomDialogFactory {
	
	private static final String TAG = CustomDialogFactory.class.getSimpleName();

	
	/**
	 * 创建统一样式的弹出框，点击外部及返回键不可取消
	 * @param context
	 * @param layout
	 * @return
	 */
	public static Dialog globalDialog(Context context, int layout) {
		Dialog dialog = new Dialog(context, R.style.dialogOptions);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		return dialog;
	}
	
	/**
	 * closeProcessDialog dismisses it and resets it to null; with none held, that call only logs.
	 */
	public static ProgressDialog progressDialog = null; 
	
	/**
	 * 关闭进度对话框
	 */
	public static void closeProcessDialog() {
		PALog.i(TAG,"closeProcessDialog-9");
		if(progressDialog != null){
			progressDialog.dismiss();
		   	progressDialog = null;
		}
	}
	
	
}
