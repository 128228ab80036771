package com.pingan.core.happy.entity;

import com.pingan.core.happy.AppGlobal;

/**
 * 模块信息，模块文件存放于 webroot/模块id/ 下
 */
public class ModuleInfo {

    public enum ModuleType {
        CORE, WEB
    }

    private String mid;
    private String name;
    private String version;
    private String downloadUrl;
    private ModuleType type;

    /**
     * 模块内文件的绝对路径
     */
    public String getAbsolutePath(String relativePath) {
        return AppGlobal.getInstance().getWebroot() + "/" + mid + "/" + relativePath;
    }

    /**
     * 模块内文件的 file:// 地址，即 WebView 加载它时的 url
     */
    public String getFileAbsolutePath(String relativePath) {
        return "file://" + getAbsolutePath(relativePath);
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public ModuleType getType() {
        return type;
    }

    public void setType(ModuleType type) {
        this.type = type;
    }
}
