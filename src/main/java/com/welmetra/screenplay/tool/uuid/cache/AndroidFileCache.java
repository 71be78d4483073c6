/*
 * Keeps an identifier as the only content of a file named system_device_id in the public
 * external-storage directory called Android. put replaces any earlier value, and get returns null
 * when the file is missing or unreadable, so null means nothing is stored.
 */
package com.welmetra.screenplay.tool.uuid.cache;

import android.os.Environment;

import com.welmetra.screenplay.tool.uuid.CacheUuid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AndroidFileCache implements CacheUuid {

    private static final String DEFAULT_FILE_NAME =  "system_device_id";

    private static final String FILE_ANDROID = Environment.getExternalStoragePublicDirectory("Android")
            + File.separator + DEFAULT_FILE_NAME;

    @Override
    public void put(String uuid) {
        try {
            //需要判断文件是否存在或者创建文件夹
            File file = new File(FILE_ANDROID);
            // Opening without the append flag truncates the file, so each put overwrites the
            // previous identifier.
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
            File file = new File(FILE_ANDROID);
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is used, and an empty file also gives null here.
            uuid = reader.readLine();
        } catch (Exception e) {
            // 读取失败时返回 null
            uuid = null;
        } finally {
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
