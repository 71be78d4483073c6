/*
 * Application entry point that records Build.MODEL in model, exposes the instance through getApp,
 * starts crash reporting, runs native library setup on a background thread and tracks connectivity
 * in netState. The model predicates compare model with the MODEL constants, and they overlap:
 * MODEL8 satisfies isAirPCForI, isColux, isSP3OrV201 and isSP_2, so the order in which callers
 * test them matters. Before onCreate, getApp returns null and every model predicate returns false.
 */
package com.welmetra.screenplay;

import android.app.Application;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.hd.nethelper.NetHelper;
import com.hd.nethelper.NetObserver;
import com.hd.nethelper.NetworkListener;
import com.welmetra.screenplay.Constant.NetState;
import com.welmetra.screenplay.tool.AppCheck;
import com.welmetra.screenplay.tool.WifiConfHelper;
import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.xindawn.Render;
import com.xtmedia.xtview.GlRenderNative;

public class App extends Application implements NetworkListener {
    private static App app;
    public static String model;
    public static String MODEL = "AirPC-I";
    public static String MODEL1 = "A61S";
    public static String MODEL2 = "S3 Plus";
    public static String MODEL4 = "S3 Plus A";
    public static String MODEL3 = "V201A4-A-C1";
    public static String MODEL5 = "SP-III";
    public static String MODEL6 = "X99";
    public static String MODEL7 = "SP-IV";
    public static String MODEL8 = "SP-2";
    public static String MODEL9 = "S3 Pro E-2.4G";
    public static String MODEL10 = "M10";
    /**
     * Starts as NOT_NET and is overwritten by initNet, isAvailable and the checkNetState thread.
     */
    public static NetState netState = NetState.NOT_NET;

    public static boolean isAirPCForI() {
        return MODEL.equals(model) || MODEL1.equals(model) || MODEL2.equals(model) || MODEL4.equals(model) || MODEL8.equals(model);
    }

    public static App getApp() {
        return app;
    }


    public static boolean isColux() {
        return MODEL3.equals(model) || MODEL4.equals(model) || MODEL5.equals(model) || MODEL8.equals(model) || MODEL9.equals(model);
    }


    public static boolean isSP3OrV201() {
        return MODEL3.equals(model) || MODEL5.equals(model) || MODEL9.equals(model) || MODEL8.equals(model);
    }

    public static boolean isSP_2() {
        return MODEL8.equals(model);
    }

    public static boolean isX99() {
        return MODEL6.equals(model) || MODEL7.equals(model);
    }

    public static boolean isM10() {
        return MODEL10.equals(model);
    }

    /**
     * Reads app, so onCreate must have run first; e.g. a 1280-pixel-wide display gives true and a
     * 1920-pixel one gives false.
     */
    public static boolean is720P() {
        DisplayMetrics disPlay = app.getResources().getDisplayMetrics();
        return disPlay.widthPixels < 1500;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before asyncInit because the worker thread reads app and getApp().
        app = this;
        model = Build.MODEL;
        KLog.d("hd", "model=" + model);
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", true);
        asyncInit();
        initNet();
    }

    /**
     * Registers for change callbacks first, then sets INNER_NET when a connection exists;
     * checkNetState may later change it to OUTER_NET or NOT_NET.
     */
    private void initNet() {
        NetObserver.addObserver(this);
        if (NetHelper.checkNetConnect(this)) {
            netState = NetState.INNER_NET;
            checkNetState();
        } else {
            netState = NetState.NOT_NET;
        }
    }

    /**
     * Runs render platform setup, then a root permission attempt whose failure is only logged. If
     * AppCheck.checkHasQMLauncher returns false, it waits 3 seconds before calling init.
     */
    private void asyncInit() {
        new Thread(() -> {
            Render.getInstance().initPlatfrom(app);
            try {
                WifiConfHelper.getRootPermission();
            } catch (Exception e) {
                KLog.d("permission denied");
            }
            if (!AppCheck.checkHasQMLauncher(getApp())) {
                SystemClock.sleep(3000);
            }
            init();
        }).start();
    }

    /**
     * Sets two router configuration values, then initializes the native media client and server
     * with fixed arguments.
     */
    public void init() {
        GlRenderNative.PutRouterCfg("config.sink_cfg.resend", "1");
        GlRenderNative.PutRouterCfg("config.rtsp_config.ping_timeout", "10000*1000");
        GlRenderNative.mediaClientInit("0.0.0.0", 19919, 40000, 200);
        GlRenderNative.mediaServerInitEx(10, "0.0.0.0", 50000, 30000, 1554, 30001, true, false, true);
        System.out.println("================初始化库文件完成===================");
    }


    public void checkNetState() {
        // Reaching the public host means OUTER_NET; otherwise INNER_NET while the link is still up.
        // netState is written from this thread.
        new Thread(() -> {
            boolean outerNet = NetHelper.checkNetConnect("www.baidu.com");
            netState = outerNet ? NetState.OUTER_NET : NetHelper.checkNetConnect(this) ? NetState.INNER_NET : NetState.NOT_NET;
        }).start();
    }

    /**
     * Change callback from NetObserver: a loss sets NOT_NET at once, while regained connectivity
     * keeps the previous value until the new probe thread writes its result.
     */
    @Override
    public void isAvailable(boolean available) {
        KLog.d("hd", "设备网络变化：" + available + "==" + netState);
        if (available) checkNetState();
        else netState = NetState.NOT_NET;
    }


}
