/*
 * Holds shared constants: the UDP port the message listener uses both to listen and to reply,
 * external-storage config paths, the update APK name, and the main activity and package names.
 */
package com.welmetra.screenplay.tool;

import android.os.Environment;

import java.io.File;

public class ConstantUtils {
    //启动投屏端口  启动端口 和发送端口保持一致即可
    public static final int Port=20001;

    //存放相关配置文件的路径
    public static final String XTXK= Environment.getExternalStorageDirectory() + File.separator + ".xtxk";

    //配置文件的路径
    public static final String XT_CONFIG=XTXK + File.separator + "XtConfig";

    //要升级的应用名称
    public static final String APK_NAME="new_com.welmetra.screenplay.apk";

    public static final String MAIN_ACTITITY_NAME="com.welmetra.screenplay.MainActivity";

    public static final String PACKAGE_NAME="com.welmetra.screenplay";
}
