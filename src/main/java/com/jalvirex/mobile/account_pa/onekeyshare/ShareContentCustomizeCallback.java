package com.jalvirex.mobile.account_pa.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 给不同平台自定义分享内容的回调 */
public interface ShareContentCustomizeCallback {

	/**
	 * 在该方法中给特定平台定制分享内容
	 * 
	 * @param platform
	 *            分享面板上的元素被点击时对应的平台
	 * @param paramsToShare
	 *            一个公用的ShareParams对象
	 */
	void onShare(Platform platform, Platform.ShareParams paramsToShare);

}
