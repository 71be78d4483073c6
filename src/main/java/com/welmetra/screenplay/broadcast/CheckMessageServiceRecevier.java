/*
 * Restarts the app's background services when the launcher's broadcast arrives. For the message
 * service and the HTTP client service in turn, it asks isStart whether that service is running and
 * starts it only if not. isStart looks services up through ActivityManager by fully qualified
 * class name.
 */
package com.welmetra.screenplay.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welmetra.screenplay.service.HttpClientService;
import com.welmetra.screenplay.service.MessageService;
import com.socks.library.KLog;

import java.util.List;

/**
 * get the background launcher boardcast and restart background service
 */
public class CheckMessageServiceRecevier extends BroadcastReceiver {

    public CheckMessageServiceRecevier() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
          if(!isStart(context,"com.welmetra.screenplay.service.MessageService")){
            KLog.d("hd","接收launcher 发出的广播,重新启动投屏服务");
            Intent messageIntent = new Intent(context,MessageService.class);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(messageIntent);
             }
        if(!isStart(context,"com.welmetra.screenplay.service.HttpClientService")){
            Intent httpIntent = new Intent(context,HttpClientService.class);
            httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(httpIntent);
        }
        }
    /**
     * Scans at most the first 40 running services reported by the system and returns true on the
     * first exact class-name match. An empty list or no match gives false, so the name must be
     * fully qualified, as in onReceive.
     */
    public boolean isStart(Context context, String serviceClassName) {
        boolean isWork = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = activityManager
                .getRunningServices(40);
        if (runningService.size() <= 0) {
            return false;
        }

        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName()
                    .equals(serviceClassName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
    }
