/*
 * Holds the shared setup and polling helpers for the screenplay tests. setUp clears static state
 * that carries over between tests in the same JVM: the UDP tap's record, the broadcast address,
 * the config field, EventBus's default instance and the player's addresses. It then gives the box
 * a Wi-Fi address and marks the app as foreground. pump is the central wait: each pass creates any
 * services the app has asked to start, keeps them in services, and then advances the main looper.
 * startMain and sent build on pump, while phone, send and request let a test act as a phone
 * sending XML to the box over UDP.
 */
package com.welmetra.screenplay;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.welmetra.screenplay.service.LimitDeviceService;
import com.welmetra.screenplay.tool.Config;
import com.welmetra.screenplay.view.ShareMediaPlayer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the box at 127.0.0.1 (its presence sent there too), every
 * service the app starts created once per test JVM, the main looper run while waiting; phones
 * at other loopback addresses.
 */
class Box {
    /**
     * Static and keyed by class name, so each service class is created only the first time it is
     * requested in this JVM, and later starts of it are dropped.
     */
    static final Map<String, Service> services = new HashMap<>();

    static App setUp() throws Exception {
        UdpTap.install();
        // Emptied for each test, so sent() only finds this test's datagrams.
        UdpTap.SENT.clear();
        LimitDeviceService.BROADCAST_ADDRESS = "127.0.0.1";
        // Nulling the static field drops the previous test's config object.
        ReflectionHelpers.setStaticField(Config.class, "config", null);
        // a main-thread EventBus poster left busy by the previous test would stall every later event
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ShareMediaPlayer.clearUserPlayerAddress();
        ShareMediaPlayer.userAddress = "";
        App app = (App) RuntimeEnvironment.getApplication();
        setAddress("127.0.0.1");
        foreground(true);
        return app;
    }

    /**
     * Replaces the shadow WifiManager's connection info with one carrying this address and a fixed
     * SSID, which CastRulesTest expects back URL-encoded as TV+Room.
     */
    static void setAddress(String address) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setSSID("TV Room");
        shadowOf((WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    static void foreground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = App.getApp().getPackageName();
        // Background uses IMPORTANCE_CACHED; in both cases the single running task's top activity
        // is MainActivity.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(App.getApp(), MainActivity.class);
        ActivityManager manager = (ActivityManager) App.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** MainActivity up, its player given a surface, and LimitDeviceService (it starts it: not VIP) ready. */
    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ShareMediaPlayer player = activity.findViewById(R.id.media_player);
        // Called directly so the player proceeds as though its surface had been created.
        player.surfaceCreated(player.getHolder());
        // Allows up to 10 s for the app to request LimitDeviceService, which pump then creates,
        // and for the service to allow casting with an empty uuid.
        pump(10000, () -> services.containsKey(LimitDeviceService.class.getName()) && LimitDeviceService.allowWorking(""));
        return main;
    }

    @SuppressWarnings("unchecked")
    static void startServices() {
        Intent intent;
        // Drains every queued start, so all requests made within one pass are handled.
        while ((intent = shadowOf(App.getApp()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // create, then one startCommand with flags 0 and startId 1; the instance is
                    // kept so that repeat requests are ignored.
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1).get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the main looper (and starts requested services) until done, or fails after ms. */
    static void pump(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Services are handled first, so one requested during the last looper pass exists
            // before the next check.
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is the deadline. The timeout of ms + 1000 means the wait ends when the
        // condition holds, not by failing.
        pump(ms + 1000, () -> System.currentTimeMillis() > end);
    }

    static DatagramSocket phone(String address) throws Exception {
        return new DatagramSocket(new InetSocketAddress(address, 0));
    }

    static void send(DatagramSocket from, int port, String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    /** A phone's request XML: category, its uuid (identity) and its address (client). */
    static String request(int category, String uuid, String address) {
        // workModel is always 2 and timeStamp is the current time, so two calls can give different
        // text.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xtxk><request category=\"" + category + "\"/><identity>" + uuid
                + "</identity><workModel>2</workModel><client name=\"phone\" address=\"" + address
                + "\" device=\"android\" timeStamp=\"" + System.currentTimeMillis() + "\"/></xtxk>";
    }

    /** Waits for a datagram sent to "/host:port" whose text has all the parts; returns the text. */
    static String sent(String to, String... parts) {
        // A one-element array, so the lambda can store its result.
        String[] found = new String[1];
        pump(5000, () -> {
            for (String s : UdpTap.SENT) {
                boolean all = s.startsWith(to + " ");
                for (String part : parts) all &= s.contains(part);
                if (all) found[0] = s.substring(to.length() + 1);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
