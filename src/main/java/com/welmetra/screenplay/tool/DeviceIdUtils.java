/*
 * Builds a device identifier as the lowercase hex MD5 of header + source + foot. The source is the
 * Wi-Fi MAC address, or the Bluetooth MAC when that is empty. When both are empty, the source is
 * the device ID, serial number and custom ID joined together.
 */
package com.welmetra.screenplay.tool;

import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;

public class DeviceIdUtils {

    private Context context;

    public static DeviceIdUtils newInstance(Context context) {
        return new DeviceIdUtils(context);
    }

    private DeviceIdUtils(Context context) {
        this.context = context;
    }

    public String getUniqueID() {
        return getUniqueID("", "");
    }

    public String getUniqueID(String header, String foot) {
        //先获取MAC地址，如果没有就获取其它信息
        String address = DeviceUtils.getMacAddress();
        if (TextUtils.isEmpty(address))
            address = DeviceUtils.getBluetoothMacAddress();

        // Each empty or null part becomes "hd"; for example, device ID "abc", an empty serial and
        // custom ID "xyz" give "abchdxyz".
        return getUniqueID(header, foot, TextUtils.isEmpty(address)
                ?
                formatEmptyString(DeviceUtils.getDeviceID(context))
                        +
                        formatEmptyString(DeviceUtils.getSerialNumber())
                        +
                        formatEmptyString(DeviceUtils.getCustomID())
                :
                address);
    }


    public String getUniqueID(String header, String foot, String deviceId) {
        String source = header + deviceId + foot;
        return Md5Encrypt(source);
    }


    private String formatEmptyString(String string) {
        return string == null || string.length() <= 0 ? "hd" : string;
    }

    private String Md5Encrypt(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes("UTF-8"));
            byte[] bt = md5.digest();
            StringBuilder sb = new StringBuilder("");
            for (byte aBt : bt) {
                // Java bytes are signed, so adding 256 maps -1 to 255, which prints as "ff".
                // Values below 16 get a leading zero, so 10 prints as "0a", and each byte always
                // gives two characters.
                int x = aBt;
                if (x < 0) {
                    x += 256;
                }
                if (x < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(x));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the input string is returned unhashed.
            return str;
        }
    }

}
