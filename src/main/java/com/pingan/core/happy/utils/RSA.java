/*
 * Builds an RSA public key from decimal strings and decrypts Base64 ciphertext with it chunk by
 * chunk.
 */
package com.pingan.core.happy.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSA {

    /**
     * 由十进制的模和指数得到公钥
     */
    public static RSAPublicKey getPublicKey(String modulus, String exponent) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * 用公钥解密私钥加密的数据：Base64 文本，按密钥长度分块
     */
    public static String decryptByPublicKey(String data, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // Block size is the modulus in bytes: 1024 bits gives 128, so 256 input bytes take two
        // doFinal calls. The input length should be a whole number of blocks.
        int block = (publicKey.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i += block) {
            out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
        }
        // Chunks are joined before decoding, so a UTF-8 character split across blocks still
        // decodes.
        return new String(out.toByteArray(), "UTF-8");
    }
}
