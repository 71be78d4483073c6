package com.welmetra.screenplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmetra.screenplay.service.LimitDeviceService;
import com.welmetra.screenplay.view.ShareMediaPlayer;

import org.junit.Test;
import stubserver.StubServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. The box's Wi-Fi is at 127.0.0.1, MainActivity is its
 * top task and SystemClock.sleep really sleeps; Robolectric builds App and the launcher activity from
 * the manifest, the services the app asks for are created and started, ShareMediaPlayer gets its
 * surface, the stubs/ server answers for the outside hosts, the main screen's texts are printed and
 * drawn to target/main-screen.png, and the main looper runs for -Dstart.seconds, so that UDP
 * 20001/20002 and HTTP 8080 answer other processes (send from another loopback address, 127.0.0.2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FastClock.class)
public class StartExample {
    static {
        FastClock.divisor = 1; // real time
    }

    @Test
    public void start() throws Exception {
        LimitDeviceService.BROADCAST_ADDRESS = "127.0.0.1";
        StubServer.start(80, new File("target"));
        App app = (App) RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        ShareMediaPlayer player = activity.findViewById(R.id.media_player);
        player.surfaceCreated(player.getHolder());

        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        boolean shown = false;
        while (System.currentTimeMillis() < end) {
            startServices(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!shown && System.currentTimeMillis() > end - Long.getLong("start.seconds", 60) * 1000 + 3000) {
                shown = true;
                View root = activity.getWindow().getDecorView();
                printTexts(root);
                Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1280, 720);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: target/main-screen.png; serving until the time is up");
            }
            Thread.sleep(50);
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static void startServices(App app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.startCommand(0, services.size());
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
