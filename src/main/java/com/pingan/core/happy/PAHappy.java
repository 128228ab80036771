/*
 * Entry point of the core library: init captures the application context, hands it to AppGlobal
 * and loads PAConfig, which the other methods here depend on. Per-app settings come from
 * FinanceDBController and are cached in fields. initCurrentModuleConfig prepares a web module by
 * loading its MD5 manifest through ModulesScaner, verifying its tab, toolbox and host whitelist
 * files, and then parsing them into NavBar, ToolBox and URLInterceptor.
 */
package com.pingan.core.happy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pingan.core.happy.db.FinanceDBController;
import com.pingan.core.happy.entity.ModuleInfo;
import com.pingan.core.happy.entity.NavBar;
import com.pingan.core.happy.entity.ToolBox;
import com.pingan.core.happy.log.PALog;
import com.pingan.core.happy.utils.FileUtil;
import com.pingan.core.happy.utils.MD5;
import com.pingan.core.happy.utils.URLInterceptor;

import org.json.JSONObject;

/**
 * Core初始化入口（单例）
 */
public class PAHappy {
    private static PAHappy sInstance;
    private Context applicationContext;
    private static String TAG = PAHappy.class.getSimpleName();
    private boolean isAnydoorInitialized = false; //任意门金融初始化标志
    private String deviceId; //设备id

    /**测试环境网址记录*/
    private String mTestUrl;
    /**最后访问扫描模块id记录*/
    private String mLastModuleId;
    /**当前最后访问的模块*/
    private ModuleInfo mModuleInfo;
    /**当前模块是否需要升级的信息*/
    private StringBuilder mUpdateInfiBuilder;
    /**应用底部导航*/
    private NavBar mNavBar;
    /**Sdk中心的工具箱*/
    private ToolBox toolBox;
    /**资源是否已经被篡改*/
    private boolean isResourceModified = false;

    public static PAHappy getInstance() {
        if (sInstance == null) {
        	synchronized (PAHappy.class) {
				if (sInstance == null) {
		            sInstance = new PAHappy();
				}
			}
        }
        return sInstance;
    }

    /**
     * 初始化
     *
     * @param applicationContext : 上下文应用程序
     */
    public void init( Context applicationContext) {
        // Only the first call with a non-null context takes effect, so PAConfig is parsed once; an
        // Activity is reduced to its application context so the singleton does not hold the
        // Activity.
        if (null == this.applicationContext) {
            if (applicationContext instanceof Activity) {
                this.applicationContext =  ((Activity) applicationContext).getApplicationContext();
            } else {
                this.applicationContext = applicationContext;
            }
            AppGlobal.getInstance().setApplicationContext(this.applicationContext);


            //读取core模块配置文件
            PAConfig.init(this.applicationContext);
        }

    }

    public Context getApplicationContext(){
    	return applicationContext;
    }
    
    public String getLastModuleId() {
        if (TextUtils.isEmpty(mLastModuleId)) {
            // An empty value is not kept, so the database is queried again on each call until one
            // is stored.
            mLastModuleId = FinanceDBController.getInstance().getFinanceConfigDao().getConfig("last_mid");
        }
        return mLastModuleId;
    }

    /**
     * 获取已升级的模块信息，首先从数据库查询取最后一次打开的应用ID，接着根据应用ID从数据库拿到升级的模块信息
     *
     * @return ModuleInfo
     */
    public ModuleInfo getLastModuleInfo() {
        // Once found the module is kept for the life of the singleton, so later database changes
        // are not reflected here.
        if (mModuleInfo != null)
            return mModuleInfo;

        String lastMID = getLastModuleId();
        if (TextUtils.isEmpty(lastMID)) {
            return null;
        }

        mModuleInfo = FinanceDBController.getInstance().getModuleDao().getModule(lastMID);
        return mModuleInfo;
    }

    /**
     * 初始化WEB模块的静态资源的配置
     *
     * @param moduleId 模块id
     */
    private boolean initCurrentModuleConfig(String moduleId) {
        boolean result = false;
        // Replaced before any check, so a failed call leaves an empty NavBar instead of the
        // previous one.
        mNavBar = new NavBar();

        try {
			ModuleInfo m = FinanceDBController.getInstance().getModuleDao().getModule(moduleId);
			if (m == null) {
				//数据库中没有该模块，无需初始化配置，直接返回成功
				result = true;
				return result;
			}
			
			//初始化Module的MD5校验加载
			ModulesScaner.getInstance().loadManifest(m);
			
			String tab_jsonPath = m.getAbsolutePath(PAConfig.getConfig("tab_json"));
			PALog.i(TAG, "tab.json的路径是：" + tab_jsonPath);
			byte[] tabDatas = FileUtil.readStream(FileUtil.readFile(tab_jsonPath));

			//校验File文件MD5值，确保文件是无篡改的
			result = validateFileMD5(tabDatas, tab_jsonPath);
			// All three files are read and verified before any is parsed, so a file that fails its
			// check never reaches URLInterceptor, ToolBox or NavBar.
			if (result) {
				String tabJsonStr = new String(tabDatas, "UTF-8");
				PALog.i(TAG, "tab.json的内容是：" + tabJsonStr);
				
				toolBox = new ToolBox();
                String tool_box_jsonPath = m.getAbsolutePath(PAConfig.getConfig("tool_box_json"));
                byte[] toplBoxDatas = FileUtil.readStream(FileUtil.readFile(tool_box_jsonPath));
                
                result = validateFileMD5(toplBoxDatas, tool_box_jsonPath);
                if(result){
                	//拿到当前模块HOSTWHITE文件路径
                	String hostwhiteTxtPath = m.getAbsolutePath(PAConfig.getConfig("host_White"));
                	byte[] hostwhiteTxtDatas = FileUtil.readStream(FileUtil.readFile(hostwhiteTxtPath));
                	
                	//校验HOSTWHITE文件MD5值，确保文件是无篡改的
        			result = validateFileMD5(hostwhiteTxtDatas, hostwhiteTxtPath);
        			if (result) {
						String hostwhiteTxtStr = new String(hostwhiteTxtDatas , "UTF-8");
						
						//解析HOSTWHITE文件
						URLInterceptor.getInstance().parseInterceptorStr(hostwhiteTxtStr);
						
						//先解析工具箱的数据，内容为空时跳过
						String toolJsonStr = new String(toplBoxDatas , "UTF-8");
						// An empty toolbox file is allowed and leaves the new ToolBox unparsed.
						if(!TextUtils.isEmpty(toolJsonStr)){
							toolBox.prase(new JSONObject(toolJsonStr));
						}
						
						mNavBar.parse(new JSONObject(tabJsonStr));
						result = true;
        			}
                
                }
			}
        } catch (Exception e) {
            // Missing files and bad JSON end here and count as a failed check.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private boolean validateFileMD5(byte[] content, String filePath){
		// With checking off every file passes; with it on, a file passes only if its manifest
		// entry exists and equals the computed MD5. Example: no entry gives lastMd5 null, result
		// false, flag stays false, and false is returned.
		boolean result = true;
		if ("true".equalsIgnoreCase(PAConfig.getConfig("isCheckFileMD5"))) {
			filePath = "file://" + filePath;
			//计算当前文件MD5
			String currentMd5 = MD5.GetMD5Code(content);
			//拿到原始MD5
			String lastMd5 = ModulesScaner.getInstance().getFileMD5(filePath);
			boolean flag = false;
			if(currentMd5 != null){
				if(lastMd5 == null){
					result = false;
				}

				if(result & currentMd5.equals(lastMd5)){
					flag = true;
				}
			}
			result = flag;
		}
		return result;
	}
    
    public String getmTestUrl() {
        if (TextUtils.isEmpty(mTestUrl)) {
            // As in getLastModuleId, only a non-empty value is kept.
            mTestUrl = FinanceDBController.getInstance().getFinanceConfigDao().getConfig("testpath_setting");
        }
        return mTestUrl;
    }

}
