/*
 * Tracks attached USB storage in the shared static StorageMount.ATTACHED_USB_PATH. Attach and
 * mount broadcasts store the intent's data string there. Checking, detach, unmount, removal and
 * eject broadcasts reset it to an empty string. Any other action leaves it unchanged.
 */
package com.welmetra.screenplay.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.share.util.StorageMount;
import com.socks.library.KLog;

public class UsbBroadcastReceiver extends BroadcastReceiver {


    private static final String TAG = "UsbBroadcastReceiver";

    public UsbBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

     // Intents without an action are dropped here, because a switch on a null String would throw.
     if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        KLog.d("hd", "u盘 信息 ：" + intent.getAction() + "==" + intent.getDataString());

        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
            case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
            case Intent.ACTION_MEDIA_MOUNTED:
                StorageMount.ATTACHED_USB_PATH = intent.getDataString();
                break;
            case Intent.ACTION_MEDIA_CHECKING:
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
            case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_EJECT:
                StorageMount.ATTACHED_USB_PATH = "";
                break;
        }
    }
}
