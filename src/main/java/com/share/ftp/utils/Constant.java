/*
 * Shared static values: package and service class names, paths under external storage, FTP command
 * result codes numbered in sequence, and a few app package names. The path fields are computed
 * once, when the class loads, and no code here changes them.
 */
package com.share.ftp.utils;

import android.os.Environment;

import java.io.File;

public class Constant {
    public static final String FILEDOWNLOAD_URL = "http://ads.example/service/getAdFileByDevice.form";
    public final static String PACKAGE_NAME_WORK = "com.aldavia.launcher.plugwork";
    /**
     * Same value as PACKAGE_NAME_WORK, but not final, so it can be reassigned at run time.
     */
    public static String MYWORK_PACKAGE = "com.aldavia.launcher.plugwork";
    public static String SOCKET_SERVICE = "com.aldavia.launcher.plugwork.service.SocketService";
    public static String FTP_SERVICE = "com.aldavia.launcher.plugwork.com.ftps.FTPServerService";
    public static String CLIENT_SERVICE = "com.aldavia.launcher.plugwork.service.ClientService";
    /**
     * Read once at class load. MATRIXSIP_PATH, MYWORK and MYWORK_BAK are built from it at that
     * moment, so later reassigning this non-final field does not move them.
     */
    public static String SDROOTPATH = Environment.getExternalStorageDirectory().getPath();
    public final static String XT_CONFIG = Environment.getExternalStorageDirectory() + File.separator + "" +
            ".xtxk";
    public final static String MATRIXSIP_PATH = SDROOTPATH + File.separator + "xtconfig" + File.separator +
            "etc";
    public static final String OLIVE_DIR_NAME = "mywork";
    public static final String OLIVE_DIR_CACHE_NAME = "cache";
    public static final String OLIVE_DIR_NAME_BAK = "我的工作备份";
    public static final String MYWORK = SDROOTPATH + File.separator + OLIVE_DIR_NAME;
    public static final String MYWORK_BAK = SDROOTPATH + File.separator + OLIVE_DIR_NAME_BAK;

    /**
     * Each code is the previous one plus one: CONNECT_OK 1, CONNECT_FAILED 2, LIST_OK 3,
     * LIST_FAILED 4, CWD_OK 5, CWD_FAILED 6, CONNECT_LOGIN 7, CONNECT_AGAIN 8. Inserting a code
     * shifts every later value.
     */
    public static final int MSG_CMD_CONNECT_OK = 0x01;
    public static final int MSG_CMD_CONNECT_FAILED = MSG_CMD_CONNECT_OK + 1;
    public static final int MSG_CMD_LIST_OK = MSG_CMD_CONNECT_FAILED + 1;
    public static final int MSG_CMD_LIST_FAILED = MSG_CMD_LIST_OK + 1;
    public static final int MSG_CMD_CWD_OK = MSG_CMD_LIST_FAILED + 1;
    public static final int MSG_CMD_CWD_FAILED = MSG_CMD_CWD_OK + 1;
    public static final int MSG_CMD_CONNECT_LOGIN = MSG_CMD_CWD_FAILED + 1;
    public static final int MSG_CMD_CONNECT_AGAIN = MSG_CMD_CONNECT_LOGIN + 1;

    public static final int MENU_OPTIONS_BASE = 0;
    public static final int MAX_DAMEON_TIME_WAIT = 2000;
    public static final String PACKAGE_NAME_VST = "net.myvst.v2";
    public static final String PACKAGE_NAME_VIDEO = "android.rk.RockVideoPlayer";
    public static final String PACKAGE_NAME_WPS = "cn.wps.moffice_i18n_TV";
}
