/*
 * Reads whole files and streams into memory; readFileToString chains readFile into readStream, so
 * the stream it opens is always closed.
 */
package com.pingan.core.happy.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream readFile(String path) throws IOException {
        return new FileInputStream(path);
    }

    /**
     * 读完并关闭流
     */
    public static byte[] readStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * 文件不存在时返回 null
     */
    public static String readFileToString(String path) throws IOException {
        // Also null for a directory, since isFile is false there.
        if (!new File(path).isFile()) {
            return null;
        }
        return new String(readStream(readFile(path)), "UTF-8");
    }
}
