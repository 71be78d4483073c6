/*
 * Process-wide holder of device strings in name<#>address<#>type form, created on the first get()
 * through its holder class and seeded with a local entry. SocketService adds and removes entries
 * from its threads, so any iteration must lock on the list.
 */
package com.share.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设备信息存储
 */

public class ArrayDevices {
    public static final String XTXK = Environment.getExternalStorageDirectory() + File.separator + ".xtxk";
    public final static String XT_CONFIG = XTXK+File.separator+"XtConfig";
    private List<String> list = Collections.synchronizedList(new ArrayList<String>());

    private ArrayDevices(){
        list.add("本地文件<#>127.0.0.0<#>local");
    }

    public List<String> getList() {
        return list;
    }


    /**
     * 使用静态内部类实现单例
     */
    private static class ArrayHolder {
        private static ArrayDevices holder = new ArrayDevices();
    }

    public static ArrayDevices get(){
        return ArrayHolder.holder;
    }
}
