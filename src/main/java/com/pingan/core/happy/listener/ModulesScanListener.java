package com.pingan.core.happy.listener;

import com.pingan.core.happy.entity.ModuleInfo;

public interface ModulesScanListener {
    /**
     * @param code 2 资源被篡改
     * @param m    资源所属模块，无法确定时为 null
     */
    void onModuleScanException(int code, String msg, ModuleInfo m, String url);
}
