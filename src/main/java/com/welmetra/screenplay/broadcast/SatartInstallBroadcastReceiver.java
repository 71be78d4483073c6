/*
 * Deletes the downloaded installer file when a package broadcast names this app's package. The
 * file path is fixed at construction from the public Downloads directory plus
 * ConstantUtils.APK_NAME. onReceive deletes only when the intent data string equals "package:"
 * followed by ConstantUtils.PACKAGE_NAME.
 */
package com.welmetra.screenplay.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.welmetra.screenplay.tool.ConstantUtils;

import java.io.File;

/**
 * 安装成功之后删除下载的安装包
 */

public class SatartInstallBroadcastReceiver extends BroadcastReceiver {
    private File folder;
    private File path;


    public SatartInstallBroadcastReceiver() {
        folder = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        path = new File(folder + File.separator + ConstantUtils.APK_NAME);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String nameKey = intent.getDataString();
        if (nameKey.equals("package:" + ConstantUtils.PACKAGE_NAME)) {//收到安装广播 删除文件
            path.delete();
        }
    }
}
