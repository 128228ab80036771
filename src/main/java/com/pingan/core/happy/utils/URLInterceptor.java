/*
 * Process-wide singleton, created lazily under the class lock.
 */
package com.pingan.core.happy.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 主机白名单，来自模块的 hostwhite 文件，每行一个主机
 */
public class URLInterceptor {

    private static URLInterceptor sInstance;
    private final Set<String> whiteHosts = new HashSet<String>();

    public static synchronized URLInterceptor getInstance() {
        if (sInstance == null) {
            sInstance = new URLInterceptor();
        }
        return sInstance;
    }

    public void parseInterceptorStr(String str) {
        whiteHosts.clear();
        // Each call replaces the whole set. Hosts may be separated by spaces or newlines, and the
        // empty piece produced by leading whitespace is skipped.
        for (String line : str.split("\\s+")) {
            if (line.length() > 0) {
                whiteHosts.add(line);
            }
        }
    }
}
