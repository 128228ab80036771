/*
 * Holds one lazily created set of DAOs for the config, module and web cache tables, all built with
 * the application context from AppGlobal and the shared static handler.
 */
package com.pingan.core.happy.db;

import android.content.Context;
import android.os.Handler;

import com.pingan.core.happy.AppGlobal;

public class FinanceDBController {

	private static volatile FinanceDBController sInstance;
	private static Handler sHandler;

	private FinanceConfigDao mFinanceConfigDao;
	private ModuleDao mModuleDao;
	private WebCacheDao mWebCacheDao;
	private FinanceDBController() {
		Context context = AppGlobal.getInstance().getApplicationContext();
		mFinanceConfigDao = new FinanceConfigDao(context, sHandler);
		mModuleDao=new ModuleDao(context, sHandler);
		mWebCacheDao=new WebCacheDao(context, sHandler);
	}

	// Does nothing; the given handler is ignored.
	public static void setHandler(Handler handler){
	}
	public static FinanceDBController getInstance() {
		// Double-checked locking on the volatile field creates the instance once even when several
		// threads call this first; AppGlobal must already have its context by then.
		if (sInstance == null) {
			synchronized (FinanceDBController.class) {
				if (sInstance == null) {
					sInstance = new FinanceDBController();
				}
			}
		}
		return sInstance;
	}

	public FinanceConfigDao getFinanceConfigDao() {
		return mFinanceConfigDao;
	}
	
	public ModuleDao getModuleDao(){
		return mModuleDao;
	}
	public WebCacheDao getWebCacheDao(){
		return mWebCacheDao;
	}

}
