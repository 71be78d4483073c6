/*
 * Saves one string as a hidden dot-file in the public external storage Android directory, named
 * after the key. put replaces the file's whole content with the UTF-8 bytes of the value, and get
 * returns only the first line. Every I/O error is caught inside, so get returns null for a missing
 * or unreadable file, and put fails silently apart from a stack trace.
 */
package com.welmetra.screenplay.tool.cache;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class AndroidFileCache extends MultilevelCache {

    /**
     * Field initializers run after super(key) returns, so key is already set here; key x gives the
     * path Android/.x.
     */
    private final String FILE_ANDROID = Environment.getExternalStoragePublicDirectory
            ("Android") + File.separator + "." + key;

    public AndroidFileCache(String key) {
        super(key);
    }

    @Override
    public void put(String v) {
        FileOutputStream os = null;
        try
        {
            os = new FileOutputStream(FILE_ANDROID);
            os.write(v.getBytes("utf-8"));
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String get() {

        BufferedReader reader = null;
        try
        {
            File UUIDFile = new File(FILE_ANDROID);
            reader = new BufferedReader(new FileReader(UUIDFile));
            return reader.readLine();

        } catch (Exception ignore)
        {
        } finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
