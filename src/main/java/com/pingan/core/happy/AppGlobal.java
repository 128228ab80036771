/*
 * Keeps process-wide state in a lazily created singleton: the application context, a Handler, the
 * base URL read from PAConfig, and server module versions cached by callers. Every cache path is
 * built from the context's files directory, so setApplicationContext must run before getCachePath,
 * getWebroot or getCacheTempPath.
 */
package com.pingan.core.happy;

import android.content.Context;
import android.os.Handler;

import com.pingan.core.happy.db.FinanceDBController;
import com.pingan.core.happy.entity.ModuleInfo;

import java.util.HashMap;

/**
 * App 环境参数单例管理类
 */
public class AppGlobal {
	private static AppGlobal	sInstance;
	private Handler				handler;
	private Context				applicationContext;
	private String baseUrl;
	private HashMap<String, ModuleInfo> serverModulesVersion;

	public static AppGlobal getInstance() {
		if (sInstance == null) {
			synchronized (AppGlobal.class) {
				if (sInstance == null) {
					sInstance = new AppGlobal();
				}
			}
		}
		return sInstance;

	}

	public void setApplicationContext(Context context) {
		this.applicationContext = context;
		// new Handler() binds to the Looper of the calling thread, so this must be called on a
		// thread that has one.
		handler = new Handler();
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * 获取应用是否是第一次启动
	 *
	 * @return true:第一次启动 false:非第一次启动
	 */
	public boolean isFirstLaunch() {
		String isFirstLaunch = FinanceDBController.getInstance().getFinanceConfigDao().getConfig("first_launch");
		// setLaunched stores "true"; a missing value parses as false, so a fresh install reports a
		// first launch.
		return !Boolean.parseBoolean(isFirstLaunch);
	}

	/**
	 * 设置应用已经启动
	 */
	public void setLaunched(){
		FinanceDBController.getInstance().getFinanceConfigDao().updateConfig("first_launch", "true");
	}

	public Handler getHandler() {
		return handler;
	}

	public String getCachePath() {
		return applicationContext.getFilesDir().getAbsolutePath() + "/cache_dir";
	}

	/**金融app静态资源文件根目录*/
	public String getWebroot() {
		return getCachePath()+"/webroot";
	}

	public String getCacheTempPath() {
		return getCachePath() + "/temp";
	}

	public String getBaseUrl(){
		// Kept once read; a null result, as before PAConfig is initialised, is not kept, so the
		// next call reads the setting again.
		if (baseUrl == null) {
			baseUrl = PAConfig.getConfig("url_baseUrl");
		}
		return baseUrl;
	}

	public String getApiUrl(String api){
		return getBaseUrl() + api;
	}

	public void cacheServerModulesVersion(HashMap<String, ModuleInfo> modulesVersion) {
		this.serverModulesVersion = modulesVersion;
	}

	public HashMap<String, ModuleInfo> getServerModulesVersion() {
		return this.serverModulesVersion;
	}
}
