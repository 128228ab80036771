/*
 * Upload signing helper: the UTF-8 bytes of r then key, hashed to lowercase hex.
 */
package com.jalvirex.mobile.account_pa.utils;

import com.pingan.core.happy.utils.MD5;

import java.nio.charset.StandardCharsets;

public class EncrUtil {

    /**
     * 上传签名：随机数 r 与密钥 key 拼接后的 MD5
     */
    public static String encode(String r, String key) {
        return MD5.GetMD5Code((r + key).getBytes(StandardCharsets.UTF_8));
    }
}
