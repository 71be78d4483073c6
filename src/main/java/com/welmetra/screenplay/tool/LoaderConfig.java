/*
 * Fills two labels with the configured device name and the current host address, inserted into a
 * localized format string.
 */
package com.welmetra.screenplay.tool;

import android.app.Activity;
import android.widget.TextView;

import com.welmetra.screenplay.R;

public class LoaderConfig {

    /**
     * 显示设备名称和地址
     */
    public static void read(Activity activity, TextView deviceName, TextView deviceAddress) {
        deviceName.setText(Config.getSingle().getDeviceName());
        deviceAddress.setText(String.format(activity.getString(R.string.shareshow_device_address), NetworkManager.create().getHostAddress()));
    }
}
