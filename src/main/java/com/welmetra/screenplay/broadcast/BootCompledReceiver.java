/*
 * Reacts to system broadcasts. On boot it starts the message service and the HTTP client service
 * and shows a toast. On a connectivity change it posts the network-change string constant to the
 * default EventBus. The two action checks run independently, so one intent is compared against
 * each.
 */
package com.welmetra.screenplay.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.welmetra.screenplay.bus.RxConstant;
import com.welmetra.screenplay.service.HttpClientService;
import com.welmetra.screenplay.service.MessageService;

import org.greenrobot.eventbus.EventBus;

/**
 * 接收系统发出的广播
 */
public class BootCompledReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompledReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent service = new Intent(context, MessageService.class);
            service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(service);

            Intent httpService = new Intent(context, HttpClientService.class);
            httpService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(httpService);

            Toast.makeText(context, "开机启动服务", Toast.LENGTH_SHORT).show();
        }
        //网络状态发生变化时发出的广播
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d(TAG, "网络发生变化");
            // The event is a plain String, so subscribers must accept String payloads and compare
            // them with RxConstant.NETWORK_CHANGE.
            EventBus.getDefault().post(RxConstant.NETWORK_CHANGE);
        }
    }
}
