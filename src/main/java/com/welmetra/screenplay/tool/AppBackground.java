/*
 * Decides whether the app should count as running in the background. isBackground finds this
 * package's entry among the running processes: an importance of IMPORTANCE_BACKGROUND means
 * background, and any other importance falls through to a check of the topmost task. If no process
 * entry matches the package, the result is false.
 */
package com.welmetra.screenplay.tool;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.welmetra.screenplay.App;
import com.socks.library.KLog;

import java.util.List;

/**
 * 判断程序是否后台运行
 */
public class AppBackground {
    private static final String TAG = "AppBackground";

    /**
     * 判断程序是否后台运行
     */
    public static boolean isBackground() {
        ActivityManager activityManager = (ActivityManager) App.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
            if (appProcessInfo.processName.equals(App.getApp().getPackageName())) {
                /*
                BACKGROUND=400 EMPTY=500 FOREGROUND=100
                GONE=1000 PERCEPTIBLE=130 SERVICE=300 VISIBLE=200
                 */
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    KLog.d("后台运行");
                    return true;
                } else {
                    //程序已经在前台运行，为了保险起见，再做一次判断，检测有问题时，返回已经在后台运行
                    return isMainActivityNotOnTop();
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the single topmost task. It returns false only when that task's top activity
     * class name starts with MAIN_ACTITITY_NAME, so any other activity on top, even one of this
     * app, counts as background.
     */
    private static boolean isMainActivityNotOnTop() {
        ActivityManager am = (ActivityManager)App.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) return true; // 没有任务栈，界面不在前台
        ComponentName cn = tasks.get(0).topActivity;
        if (cn.getClassName().startsWith(ConstantUtils.MAIN_ACTITITY_NAME)) {
            KLog.d("前台运行");
            return false;
        }
        KLog.d("再次检测结果为后台");
        return true;
    }
}
