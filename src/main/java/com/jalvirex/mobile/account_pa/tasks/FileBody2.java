/*
 * Holds one file for a form part; getFilename gives its name without the directory.
 */
package com.jalvirex.mobile.account_pa.tasks;

import java.io.File;

/**
 * 表单中的文件块
 */
public class FileBody2 {

    private final File file;

    public FileBody2(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return file.getName();
    }
}
