/*
 * Guards module resources against tampering by comparing each file's MD5 with an RSA-decrypted
 * manifest. loadManifest fills a shared map, keyed by absolute file path, from the core module's
 * manifest and then the current module's. onLoadResource queues each resource URL onto a dedicated
 * HandlerThread, where the stored MD5 is compared with a freshly computed one and mismatches go to
 * the listener. When the isCheckFileMD5 setting is not true the map stays empty and every resource
 * is skipped.
 */
package com.pingan.core.happy;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pingan.core.happy.db.FinanceDBController;
import com.pingan.core.happy.entity.ModuleInfo;
import com.pingan.core.happy.listener.ModulesScanListener;
import com.pingan.core.happy.log.PALog;
import com.pingan.core.happy.utils.FileUtil;
import com.pingan.core.happy.utils.MD5;
import com.pingan.core.happy.utils.RSA;

import java.io.IOException;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 对模块进行MD5校验，确保模块没有被篡改
 * MD5校验清单，存放于每个模块(含app和core)的清单文件中
 */
public class ModulesScaner {
	private final static String TAG = ModulesScaner.class.getSimpleName();
	private static ModulesScaner sInstance;
	private ModulesScanListener modulesScanListener;

	//模块md5校验文件
	private Map<String, String> manifestMD5Map = Collections.synchronizedMap(new HashMap<String, String>());

	private ModuleInfo mCurrentModule, mCore;
	private ScanerHandler mScanerHandler;

	public static ModulesScaner getInstance(){
		if (sInstance == null) {
			synchronized (ModulesScaner.class) {
				if (sInstance == null) {
					sInstance = new ModulesScaner();
				}
			}
		}
		return sInstance;
	}

	private ModulesScaner(){
		HandlerThread thread = new HandlerThread(ModulesScaner.class.getSimpleName());
		thread.setName("ModulesScaner");
		thread.start();
		mScanerLooper = thread.getLooper();
		mScanerHandler = new ScanerHandler(mScanerLooper);
	}

	/**
	 * 加载模块的MD5校验清单
	 * @param m 模块实体
	 */
	public void loadManifest(ModuleInfo m) throws Exception {
		if ("true".equalsIgnoreCase(PAConfig.getConfig("isCheckFileMD5"))) {
			mCore = FinanceDBController.getInstance().getModuleDao().getModule("core");
			mCurrentModule = m;
			// Core is loaded first, so for a path listed in both manifests the current module's
			// MD5 replaces core's.
			doLoadManifest(mCore);
			doLoadManifest(mCurrentModule);
		}
	}

	public void onLoadResource(String url) {
		// Returns at once; the check runs later on the scanner thread, so its outcome arrives only
		// through the listener.
		Message msg = Message.obtain(mScanerHandler);
		msg.what = MSG_ONLOAD_RESOURCE;
		msg.obj = url;
		msg.sendToTarget();
	}

	/**
	 * 执行md5清单文件的读取
	 * @param m 读取的模块ModuleInfo
	 * @throws Exception
	 */
	private void doLoadManifest(ModuleInfo m) throws Exception {
		String manifestPath = m.getAbsolutePath(PAConfig.getConfig("module_manifest"));

		long time = System.currentTimeMillis();
		String data = readManifest(manifestPath);
		PALog.i(TAG, "readManifest time:" + (System.currentTimeMillis() - time) + "  " + manifestPath);
		if(data != null){
			parseManifest(data, m);
		}
	}

	/**
	 * 读取并解密模块的清单文件
	 * @param manifestPath 清单文件的路径
	 * @return 清单文件解密后的内容
	 * @throws Exception
	 */
	private String readManifest(String manifestPath) throws Exception {

	try{
		String content = null;
		String data = FileUtil.readFileToString(manifestPath);
		if (!TextUtils.isEmpty(data)) {
			String modulus = PAConfig.getConfig("rsa_modulus");
			String exponent = PAConfig.getConfig("rsa_exponent");
			RSAPublicKey publickey = RSA.getPublicKey(modulus, exponent);
			// The public key is rebuilt from the rsa_modulus and rsa_exponent settings on each
			// read; an empty file skips decryption and returns null, so that module adds no
			// entries.
			content = RSA.decryptByPublicKey(data.trim(), publickey);
		}
		return content;
	}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 解析清单文件
	 * @param data 清单文件的内容
	 * @param m 当前模块
	 * @throws Exception
	 */
	private void parseManifest(String data, ModuleInfo m) throws Exception {
		try{
			JSONObject json = new JSONObject(data);
			Iterator<?> it = json.keys();
			if (it != null) {
				while (it.hasNext()) {
					String key = it.next().toString();
					String value = json.optString(key);
					// Keys become absolute paths through the module, so later lookups must use
					// exactly the form getFileAbsolutePath produces.
					manifestMD5Map.put(m.getFileAbsolutePath(key), value);
				}
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 校验并分析加载资源的MD5，判断资源文件（staticresource）是否被篡改
	 * @param url 资源加载的路径
	 */
	private void doOnLoadResource(String url) {
		//1、从清单文件提供的MD5对照表里获取url对应文件的MD5
		String md5 = manifestMD5Map.get(url);
		// An unlisted path means the file is not checked, so resources outside both manifests
		// always pass.
		if (TextUtils.isEmpty(md5)) {
			PALog.v(TAG, "文件清单中，找不到该文件的MD5值，则认为该文件不需要校验MD5:" + url);
		} else {
			//2、计算url对应文件的本地的文件MD5
			String localFileMD5 = calculationMD5(url);
			//3、对比文件的包含MD5值和本地文件的MD5值，判断该文件是否被篡改
			if (!md5.equals(localFileMD5)) {
				// A read failure leaves the local MD5 empty, which never equals a non-empty
				// manifest value, so unreadable listed files are also reported.
				PALog.w(TAG, "资源被篡改：" + url);
				//4、通知应用
				if (modulesScanListener != null) {
					// A manifest entry exists only after loadManifest set mCore and
					// mCurrentModule. Core's root is tested first, so a path under both roots is
					// attributed to core; code 2 marks tampering and a null module means neither
					// root matched.
					if(url.startsWith(mCore.getAbsolutePath(""))){
						modulesScanListener.onModuleScanException(2, "资源被篡改", mCore, url);
					}else if(url.startsWith(mCurrentModule.getAbsolutePath(""))){
						modulesScanListener.onModuleScanException(2, "资源被篡改", mCurrentModule, url);
					}else{
						modulesScanListener.onModuleScanException(2, "资源被篡改", null, url);
					}
				}
			} else {
				PALog.i(TAG, "资源扫描安全：" + url);
			}
		}
	}

	/**
	 * 计算资源文件的MD5
	 * @param filePath 目标资源文件路径
	 * @return 返回文件的MD5
	 */
	private String calculationMD5(String filePath) {
		if (filePath.startsWith("file://")) {
			filePath = filePath.replaceFirst("file://", "");
		}
		String md5 = "";
		try {
			byte[] bs = FileUtil.readStream(FileUtil.readFile(filePath));
			md5 = MD5.GetMD5Code(bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return md5;
	}

	public String getFileMD5(String filePath) {
		// Lookups are exact string matches, so callers must pass the same form the map holds.
		return manifestMD5Map == null ? null : manifestMD5Map.get(filePath);
	}

	private Looper mScanerLooper;

	private static final int MSG_ONLOAD_RESOURCE = 1;

	public final class ScanerHandler extends Handler {

		public ScanerHandler(Looper lop) {
			super(lop);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case MSG_ONLOAD_RESOURCE: {
				doOnLoadResource(msg.obj.toString());
			}
				break;
			default:
				break;
			}
		}
	}
}
