/*
 * Hex MD5 digest helper.
 */
package com.pingan.core.happy.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * 小写十六进制的 MD5
     */
    public static String GetMD5Code(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a signed byte such as -1 into 255, so each byte prints as two
                // digits (ff) and the result is 32 characters; null if MD5 is unavailable.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
