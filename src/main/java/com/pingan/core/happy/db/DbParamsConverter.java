/*
 * Null passes through both ways. NO_WRAP keeps line breaks out, and the encoding is deterministic,
 * so an encoded query argument equals the stored value.
 */
package com.pingan.core.happy.db;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 库中的值不以明文保存：写入和查询参数经 enCryptParam 编码，读出经 deCryptParam 还原
 */
public class DbParamsConverter {

    public static String enCryptParam(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String deCryptParam(String value) {
        if (value == null) {
            return null;
        }
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
