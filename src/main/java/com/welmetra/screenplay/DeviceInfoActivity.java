/*
 * Diagnostic screen that gathers device identifiers from DeviceUtils and DeviceIdUtils and shows
 * them in one TextView. onCreate inflates the layout and builds one labeled line per identifier:
 * device ID, Android ID, serial, custom ID, five MAC lookups and four Bluetooth MAC lookups. It
 * then appends the unique ID and an unlabeled tail. All lookups run synchronously on the main
 * thread during onCreate.
 */
package com.welmetra.screenplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welmetra.screenplay.tool.DeviceIdUtils;
import com.welmetra.screenplay.tool.DeviceUtils;

public class DeviceInfoActivity extends Activity {

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain tvMacAddress, which receives all of the text.
        setContentView(R.layout.activity_device_info);

        TextView tvMac = findViewById(R.id.tvMacAddress);

        // Built from this activity; only its getUniqueID is used, in the tail.
        DeviceIdUtils deviceIdUtils = DeviceIdUtils.newInstance(this);
        String deviceIdLine = "Android系统为开发者提供的用于标识手机设备的串号,非手机设备无法获取 : "
                + DeviceUtils.getDeviceID(this) + "\n";
        String androidIdLine = "在设备首次启动时，系统会随机生成一个64位的数字,有些设备返回的值为null : "
                + DeviceUtils.getAndroidID() + "\n";
        String serialLine = "Android系统2.3版本以上可以通过下面的方法得到Serial Number，"
                + "且非手机设备也可以通过该接口获取 : " + DeviceUtils.getSerialNumber() + "\n";
        String customIdLine = "通过读取设备的ROM版本号、厂商名、CPU型号和其他硬件信息来组合出一串号码作为标识 : "
                + DeviceUtils.getCustomID() + "\n";
        // MAC lines end with a newline and a space, so each following line starts with one space;
        // a null value prints as "null" through string concatenation.
        String macLine = "MAC address : " + DeviceUtils.getMacAddress() + "\n " ;
        String wifiInfoMacLine = "MacAddressByWifiInfo : " + DeviceUtils.getMacAddressByWifiInfo() + "\n ";
        String networkInterfaceMacLine = "NetworkInterface : "+DeviceUtils.getMacAddressByNetworkInterface()+"\n ";
        String inetAddressMacLine = "getMacAddressByInetAddress : "+DeviceUtils.getMacAddressByInetAddress()+"\n ";
        String fileMacLine = "getMacAddressByFile : "+DeviceUtils.getMacAddressByFile()+"\n ";
        String bluetoothMacLine = " bluetooth MAC address1 : "+DeviceUtils.getBluetoothMacAddress()+"\n ";
        String bluetoothSecureMacLine = " bluetooth MAC getBluetoothMacBySecure() : "+DeviceUtils.getBluetoothMacBySecure()+"\n ";
        String bluetoothReflectionMacLine = " bluetooth MAC getBluetoothMacByReflection() : "+DeviceUtils.getBluetoothMacByReflection()+"\n ";
        String bluetoothMirrorMacLine = " bluetooth MAC getBluetoothMacByMirror() : "+DeviceUtils.getBluetoothMacByMirror()+"\n ";

        // After "uuid :" the values are joined by "=====" with no labels or line breaks. The
        // InetAddress MAC, Bluetooth MAC, Android ID and serial repeat earlier lines, while the
        // Wi-Fi MAC, SDK version name and model appear only here.
        tvMac.setText(deviceIdLine
                + androidIdLine
                + serialLine
                + customIdLine
                + macLine
                + wifiInfoMacLine
                + networkInterfaceMacLine
                + inetAddressMacLine
                + fileMacLine
                + bluetoothMacLine
                + bluetoothSecureMacLine
                + bluetoothReflectionMacLine
                + bluetoothMirrorMacLine
                + "uuid : " + deviceIdUtils.getUniqueID()
                +"====="+DeviceUtils.getWifiMacAddress()
                +"====="+DeviceUtils.getMacAddressByInetAddress()
                +"====="+DeviceUtils.getBluetoothMacAddress()
                +"====="+DeviceUtils.getAndroidID()
                +"====="+DeviceUtils.getSerialNumber()
                +"====="+DeviceUtils.getSDKVersionName()
                +"====="+DeviceUtils.getModel()
        );
    }

}
