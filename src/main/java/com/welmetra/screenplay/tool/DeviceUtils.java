/*
 * Collects device identifiers from several platform sources, most of them wrapped so that a
 * failure yields an empty string instead of an exception. The MAC getters try their sources in a
 * fixed order and pass every raw value through clean, which trims, lowercases and turns the
 * hidden-address placeholder into an empty string, so callers only need an isEmpty test. Interface
 * bytes become text through format, which ends in clean as well.
 */
package com.welmetra.screenplay.tool;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.socks.library.KLog;
import com.welmetra.screenplay.App;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * 设备标识：IMEI、ANDROID_ID、序列号、MAC 地址（格式 aa:bb:cc:dd:ee:ff），取不到时返回空串或 null
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
public class DeviceUtils {
    //Android 6.0 以后系统对应用隐藏真实 MAC 时给出的值
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    public static String getDeviceID(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a missing service maps to the empty string here; whatever getDeviceId returns
            // is passed through unchanged.
            return tm == null ? "" : tm.getDeviceId();
        } catch (Exception e) {
            // Any exception, such as a denied permission, is logged and gives an empty string.
            KLog.e("getDeviceID " + e);
            return "";
        }
    }

    public static String getAndroidID() {
        // Unlike the MAC getters, there is no exception handling, and it reads through the App
        // singleton rather than a passed context.
        return Settings.Secure.getString(App.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    //由 ROM 版本号、厂商名、CPU 型号等硬件信息组合出的号码
    public static String getCustomID() {
        String[] fields = {Build.BOARD, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.HOST, Build.ID,
                Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER};
        // The result is always 14 characters: the fixed prefix, then one digit per field, namely
        // the field's length modulo 10, with 0 for a null field. A MODEL 13 characters long
        // contributes 3.
        StringBuilder sb = new StringBuilder("35");
        for (String f : fields) {
            sb.append(f == null ? 0 : f.length() % 10);
        }
        return sb.toString();
    }

    public static String getMacAddress() {
        // Each source returns an empty string, never null, so the chain stops at the first value
        // found: Wi-Fi info, the wlan0 interface, the interface holding the host address, then the
        // sysfs files.
        String mac = getMacAddressByWifiInfo();
        if (mac.isEmpty()) mac = getMacAddressByNetworkInterface();
        if (mac.isEmpty()) mac = getMacAddressByInetAddress();
        if (mac.isEmpty()) mac = getMacAddressByFile();
        return mac;
    }

    public static String getMacAddressByWifiInfo() {
        try {
            WifiManager wm = (WifiManager) App.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null manager or connection info throws inside the try and ends as an empty string.
            return clean(wm.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddressByNetworkInterface() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            return ni == null ? "" : format(ni.getHardwareAddress());
        } catch (Exception e) {
            return "";
        }
    }

    //持有本机地址（NetworkManager）的网卡的 MAC，即有线 MAC
    public static String getMacAddressByInetAddress() {
        try {
            // Resolves the dotted address from NetworkManager, then asks which local interface
            // holds it; no owning interface gives an empty string.
            InetAddress address = InetAddress.getByName(NetworkManager.create().getHostAddress());
            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            return ni == null ? "" : format(ni.getHardwareAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddressByFile() {
        String mac = readLine("/sys/class/net/eth0/address");
        // On a device with both files, the eth0 address wins.
        return mac.isEmpty() ? readLine("/sys/class/net/wlan0/address") : mac;
    }

    public static String getWifiMacAddress() {
        String mac = getMacAddressByWifiInfo();
        // Unlike getMacAddress, this stops after the Wi-Fi info and wlan0 interface and never
        // falls back to the host-address or sysfs lookups.
        return mac.isEmpty() ? getMacAddressByNetworkInterface() : mac;
    }

    public static String getBluetoothMacAddress() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter gives null on a device without Bluetooth, which maps to an empty
            // string.
            return adapter == null ? "" : clean(adapter.getAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBluetoothMacBySecure() {
        // Reads the secure setting named bluetooth_address; clean turns an unset (null) value into
        // an empty string.
        return clean(Settings.Secure.getString(App.getApp().getContentResolver(), "bluetooth_address"));
    }

    public static String getBluetoothMacByReflection() {
        return adapterField("mService");
    }

    public static String getBluetoothMacByMirror() {
        return adapterField("mManagerService");
    }

    public static String getSDKVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    //BluetoothAdapter 的内部服务（字段名 name）的 getAddress()
    private static String adapterField(String name) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Reads the hidden field from the default adapter, then calls getAddress on what it
            // holds. A missing field, a null adapter or service, or a failed call all land in the
            // Throwable catch and give an empty string.
            Field field = BluetoothAdapter.class.getDeclaredField(name);
            field.setAccessible(true);
            Object service = field.get(adapter);
            return clean((String) service.getClass().getMethod("getAddress").invoke(service));
        } catch (Throwable e) {
            return "";
        }
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Only the first line is used, and the reader is closed whether or not reading
            // succeeds.
            return clean(reader.readLine());
        } catch (Exception e) {
            return "";
        }
    }

    private static String clean(String mac) {
        if (mac == null) return "";
        // Normalising comes before the placeholder check so any case or padding of it still
        // matches, e.g. " AA:BB:CC:DD:EE:FF " becomes "aa:bb:cc:dd:ee:ff".
        mac = mac.trim().toLowerCase();
        return HIDDEN_MAC.equals(mac) ? "" : mac;
    }

    private static String format(byte[] bytes) {
        // Without this guard an empty array would reach substring with a negative end and throw.
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints its unsigned two-digit form, so 0x0A gives "0a:" and -1 gives
            // "ff:".
            sb.append(String.format("%02x:", b));
        }
        // Drops the trailing colon: {0x0a, 0xff} builds "0a:ff:" and returns "0a:ff".
        return clean(sb.substring(0, sb.length() - 1));
    }
}
