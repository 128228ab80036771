/*
 * Blocking HTTP POST helpers. Both entry points build a body and call request, which sends it and
 * reads the reply. It then calls exactly one of onSuccess or onFailure on the calling thread,
 * after the connection is closed. Not for the UI thread.
 */
package com.pingan.paphone.utils;

import com.pingan.core.happy.utils.FileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * 同步 HTTP 请求，在调用者的线程里执行，结果交给回调
 */
public class HttpUtils {

    public interface HttpRequestCallback {
        void onSuccess(String content);

        void onFailure(String msg);
    }

    /**
     * 以表单方式 POST 参数
     */
    public static void sendPostRequest(String url, Params headers, Params params, HttpRequestCallback callback) {
        StringBuilder body = new StringBuilder();
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (body.length() > 0) {
                    body.append('&');
                }
                // Pairs are joined with & in Params key order, and URLEncoder turns spaces into +,
                // so a = x y and b = 1 give a=x+y&b=1. An encoding error reports failure without
                // sending.
                body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.getString(key), "UTF-8"));
            }
        } catch (Exception e) {
            callback.onFailure(e.toString());
            return;
        }
        request(url, headers, "application/x-www-form-urlencoded; charset=UTF-8", body.toString(), callback);
    }

    /**
     * POST 原始请求体，Content-Type 由 header 给出
     */
    public static void post(String url, Params header, String body, HttpRequestCallback callback) {
        // text/plain is only the default: header entries are set afterwards and replace it when
        // they include Content-Type.
        request(url, header, "text/plain; charset=UTF-8", body, callback);
    }

    private static void request(String url, Params headers, String contentType, String body, HttpRequestCallback callback) {
        HttpURLConnection conn = null;
        String content = null;
        String error;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", contentType);
            // headers must not be null.
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                conn.setRequestProperty(key, headers.getString(key));
            }
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            error = "HTTP " + code;
            // Only 200 succeeds; 201 or 404 end as onFailure with "HTTP 201" or "HTTP 404". An
            // empty 200 body still calls onSuccess with an empty string. Exceptions, including any
            // thrown while reading the body, replace the message with the exception text.
            if (code == HttpURLConnection.HTTP_OK) {
                content = new String(FileUtil.readStream(conn.getInputStream()), "UTF-8");
            }
        } catch (Exception e) {
            error = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (content != null) {
            callback.onSuccess(content);
        } else {
            callback.onFailure(error);
        }
    }
}
