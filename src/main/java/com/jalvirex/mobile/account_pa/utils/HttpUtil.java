/*
 * Prepares an unconnected POST connection for writing a body and reading the reply, with caching
 * off; callers can still set headers and timeouts before use.
 */
package com.jalvirex.mobile.account_pa.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * 上传用的 POST 连接
     */
    public static HttpURLConnection getInstance(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        return conn;
    }
}
