/*
 * Keeps an identifier in a file named system_device_id directly inside the public DCIM directory,
 * and reads and writes it the same way as the Android-directory file cache. put prints the stack
 * trace of any I/O failure and then returns normally, so the caller gets no sign that the write
 * failed.
 */
package com.welmetra.screenplay.tool.uuid.cache;

import android.os.Environment;

import com.welmetra.screenplay.tool.uuid.CacheUuid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * 通过 DCIM 文件夹实现存储
 */

public class DCIMFileCache implements CacheUuid {

    private static final String DEFAULT_FILE_NAME =  "system_device_id";

    private static final String FILE_DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + File.separator + DEFAULT_FILE_NAME;


    @Override
    public void put(String uuid) {
        try {
            //需要判断文件是否存在或者创建文件夹
            File file = new File(FILE_DCIM);
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(uuid);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String get() {
        BufferedReader reader = null;
        String uuid = null;
        try {
            File file = new File(FILE_DCIM);
            reader = new BufferedReader(new FileReader(file));
            // readLine returns only the first line, or null for an empty file, and get passes that
            // on unchanged.
            uuid = reader.readLine();
        } catch (Exception e) {
            // 读取失败时返回 null
            uuid = null;
        } finally {
            // reader is still null if opening the file failed, and then there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return uuid;
    }
}
