package com.welmetra.screenplay;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    /** Every identifier line shows its label with the device's value. */
    @Test
    public void showsEveryIdentifierLine() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", "00:1A:7D:DA:71:13");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "TV0123456789");
        ShadowBuild.setModel("X99");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("A4:5E:60:C1:02:03");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:1A:7D:DA:71:14");

        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.tvMacAddress)).getText().toString();

        String[] lines = {"非手机设备无法获取 : 860000000000017\n", "有些设备返回的值为null : 9774d56d682e549c\n",
                "也可以通过该接口获取 : TV0123456789\n", "来组合出一串号码作为标识 : 35",
                "MAC address : a4:5e:60:c1:02:03\n", "MacAddressByWifiInfo : a4:5e:60:c1:02:03\n",
                "NetworkInterface : ", "getMacAddressByInetAddress : ", "getMacAddressByFile : ",
                "bluetooth MAC address1 : 00:1a:7d:da:71:14\n",
                "bluetooth MAC getBluetoothMacBySecure() : 00:1a:7d:da:71:13\n",
                "bluetooth MAC getBluetoothMacByReflection() : ", "bluetooth MAC getBluetoothMacByMirror() : ",
                "uuid : ", "=====a4:5e:60:c1:02:03=====",
                "=====00:1a:7d:da:71:14=====9774d56d682e549c=====TV0123456789=====15=====X99"};
        for (String line : lines) {
            assertTrue(line + " in " + text, text.contains(line));
        }
    }
}
