/*
 * Two connectivity checks and a way to open the system's wireless settings. The Context check only
 * reads the system's active network state. The host check opens a real TCP connection to port 80,
 * so a network can be connected while a host that refuses that port still reports false. Opening
 * settings sets a new-task flag, so a context that is not an activity can start it.
 */
package com.hd.nethelper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetHelper {

    /**
     * 当前网络是否已连接
     */
    public static boolean checkNetConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not connected rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a TCP connection to the host's port 80 opens within 3 s. Blocks, so call it off
     * the main thread.
     */
    public static boolean checkNetConnect(String host) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 80), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 打开系统无线设置
     */
    public static void openNetSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
