/*
 * Works out the box's IPv4 address from the active network's link properties, falling back to the
 * Wi-Fi connection info. The broadcast address and the asynchronous SSID/IP query both build on
 * that lookup. Instances hold no state, so create may be called freely.
 */
package com.welmetra.screenplay.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welmetra.screenplay.App;
import com.welmetra.screenplay.impl.MessageCallback;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.URLEncoder;

/**
 * The box's own address, from Android's network APIs only.
 */
public class NetworkManager {

    public static NetworkManager create() {
        return new NetworkManager();
    }

    /**
     * The active network's IPv4 address, else Wi-Fi's; "0.0.0.0" when there is none.
     */
    public String getHostAddress() {
        ConnectivityManager cm = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null) {
            for (LinkAddress address : properties.getLinkAddresses()) {
                // Only IPv4 counts; an IPv6-only active network falls through to the Wi-Fi
                // reading.
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        WifiInfo info = getWifiInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /**
     * The host address with its last part 255.
     */
    public String getBroadcastIP() {
        String address = getHostAddress();
        return address.substring(0, address.lastIndexOf('.') + 1) + "255";
    }

    /**
     * Hands "ssid=...&ip=..." (URL-encoded) to the callback from a background thread.
     */
    public void asyncGetWifiParams(MessageCallback<String> callback) {
        new Thread(() -> {
            WifiInfo info = getWifiInfo();
            // Quotes are stripped from the SSID, which the platform reports wrapped in them.
            String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
            try {
                callback.callback("ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&ip=" + URLEncoder.encode(getHostAddress(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private WifiInfo getWifiInfo() {
        WifiManager manager = (WifiManager) App.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }
}
