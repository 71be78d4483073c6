/*
 * Robolectric tests that need no local server. They cover the VIP click without an outer network,
 * removal of the downloaded APK when the app's package is added, the Demo program's printed
 * digest, VIPHelper's trial and overdue answers, ApplyVipModel's handling of each reply, and the
 * retry behaviour of RetrofitProvider's client. Replies are built from JSON with Gson.
 * ApplyVipModel is given a dynamic-proxy Api that answers every call from one shared slot, and the
 * retry test runs the JDK HttpServer on a loopback port with a queue of status codes.
 */
package com.welmetra.screenplay;

import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.welmetra.screenplay.mvp.model.ApplyVipModel;
import com.welmetra.screenplay.mvp.presenter.ApplyVipPresenter;
import com.welmetra.screenplay.mvp.view.ApplyVipView;
import com.welmetra.screenplay.retrofit.Api;
import com.welmetra.screenplay.retrofit.RetrofitProvider;
import com.welmetra.screenplay.retrofit.entity.OrderInfo;
import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;
import com.welmetra.screenplay.retrofit.entity.VipInfo;
import com.welmetra.screenplay.tool.cache.VIPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import retrofit2.HttpException;

import static com.welmetra.screenplay.VipUpdateServerTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The network settings dialog, the install receiver and the Demo program (no stand-in server), then the rules of VIP membership and auto update. */
@RunWith(RobolectricTestRunner.class)
public class VipUpdateOfflineTest {
    /**
     * Milliseconds in an hour and in a day, used to place VIP periods around now.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutVipWithoutOuterNetOpensNetSettingsThenWifiSettings() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup so the click sees only the inner network and takes the settings-dialog
        // path; waitFor then idles the main looper until the fragment is added.
        App.netState = Constant.NetState.INNER_NET;
        a.findViewById(R.id.linVIP).performClick();
        waitFor(() -> a.getFragmentManager().findFragmentByTag("set_net") != null, 3000);
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("set_net");
        assertEquals(a.getString(R.string.net_set_hint), ((TextView) dialog.getDialog().findViewById(R.id.content)).getText().toString());
        dialog.getDialog().findViewById(R.id.btnSetting).performClick();
        // The settings button starts its activity through the application, so the intent is read
        // from the application's shadow.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void packageAddedDeletesDownloadedApk() throws Exception {
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_com.welmetra.screenplay.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // Another package name leaves the file in place; only the app's own package name deletes
        // it.
        packageAdded("com.example.other");
        assertTrue(apk.exists());
        packageAdded("com.welmetra.screenplay");
        assertFalse(apk.exists());
    }

    /** The system's part: Robolectric registers manifest receivers without their data schemes, so the
     * receivers the manifest resolves for the broadcast are given it here. */
    private void packageAdded(String pkg) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match the intent; each match is created by reflection and run
        // directly with the application context.
        assertEquals(1, receivers.size());
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
        }
    }

    @Test
    public void demoPrintsDigestBesideSign() throws Exception {
        // Runs com.Demo in a separate JVM from the compiled classes under target/classes, with
        // stderr merged into stdout so any error text is part of the assertion message.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "com.Demo")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("E283C65EBB5AD1A36BFD202827C2DA9D===6659D474268E5CA0EFB5DA244095EC05"));
    }

    private static VipInfo vip(int code, String terminal, long start, long end, long serverTime) {
        // Builds a VipInfo as the server's JSON would, with the fixed sign that the Demo check
        // also prints; only the code, terminal, period and server time vary.
        return new Gson().fromJson(String.format("{\"returnCode\":%d,\"data\":{\"dmiId\":8,\"dmiTerminalNumber\":\"%s\",\"dmiMemberStarttime\":%d,"
                + "\"dmiMemberEndtime\":%d,\"nowTime\":%d,\"sign\":\"6659D474268E5CA0EFB5DA244095EC05\"}}", code, terminal, start, end, serverTime), VipInfo.class);
    }

    @Test
    public void vipCacheAndOverduePairs() {
        VIPHelper helper = new VIPHelper();
        long now = System.currentTimeMillis();
        // A fresh helper with nothing stored offers the trial, and both flags are false with no
        // terminal held.
        assertTrue(helper.hasTryOut());
        assertEquals("false false null", pair(helper.hasOverdue()));

        helper.addVipInfo(vip(1, "dev", now - DAY, now + DAY, now));
        assertFalse(helper.hasTryOut());
        Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> p = helper.hasOverdue();
        // In its period, but a sign made without the member key never passes: overdue.
        assertEquals("true true dev", pair(p));
        // The expire time is the end time formatted as yyyy-MM-dd, here tomorrow's date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now + DAY), p.second.second.getExpireTime());
        // Each add replaces the stored record: a period that ended two hours ago, one that starts
        // in two hours, and a server time two hours ahead of the device clock each turn the inner
        // flag to false.
        helper.addVipInfo(vip(1, "dev", now - 2 * DAY, now - 2 * HOUR, now));
        assertEquals("true false dev", pair(helper.hasOverdue()));
        helper.addVipInfo(vip(1, "dev", now + 2 * HOUR, now + DAY, now));
        assertEquals("true false dev", pair(helper.hasOverdue()));
        helper.addVipInfo(vip(1, "dev", now - DAY, now + DAY, now + 2 * HOUR));
        assertEquals("true false dev", pair(helper.hasOverdue()));

        // A damaged record is dropped.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("system_device_vip_info", "8/##/dev").commit();
        assertEquals("false false null", pair(helper.hasOverdue()));
        assertTrue(helper.hasTryOut());
        helper.addVipInfo(vip(1, "dev", now - DAY, now + DAY, now));
        // Adding null also removes the stored record, so the trial is offered again.
        helper.addVipInfo(null);
        assertTrue(helper.hasTryOut());
    }

    private static String pair(Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> p) {
        // Flattens the nested pair into one string for assertions; the terminal is null when no
        // record is held.
        return p.first + " " + p.second.first + " " + (p.second.second == null ? null : p.second.second.getDmiTerminalNumber());
    }

    @Test
    public void applyVipModelResultHandling() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        ApplyVipPresenter presenter = new ApplyVipPresenter();
        presenter.attachView(new ApplyVipView() {
            public void updatePayQrCode(Bitmap bitmap) {
                seen.add(bitmap == null ? "no qr" : "qr");
            }

            public void payCompleted(boolean pay, PayOrderInfo info) {
                seen.add("paid " + pay);
            }

            public void responseVipInfo() {
                seen.add("vip");
            }
        });
        // The model's api field is private, so it is replaced by reflection with a proxy whose
        // every method returns answer[0], wrapped as an error Observable when it is a Throwable.
        ApplyVipModel model = new ApplyVipModel(presenter);
        Object[] answer = new Object[1];
        Field api = ApplyVipModel.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(model, Proxy.newProxyInstance(Api.class.getClassLoader(), new Class[]{Api.class}, (proxy, m, args) ->
                answer[0] instanceof Throwable ? Observable.error((Throwable) answer[0]) : Observable.just(answer[0])));
        VIPHelper helper = new VIPHelper();
        long now = System.currentTimeMillis();
        // Each row holds the reply, then the terminal and exception flag expected in the stored
        // record, or null for no record. Rows run in order on the same cache, so each row expects
        // what the earlier rows left.
        Object[][] cases = {
                {vip(1, "other", now - DAY, now + DAY, now), "other", true},   // code 1 stored, flagged: not this device
                {vip(3, "third", now - DAY, now + DAY, now), "other", true},   // other codes leave the cache
                {new IOException("no route"), "other", true},                  // an error too, but still answers
                {new Gson().fromJson("{\"returnCode\":2}", VipInfo.class), null, null}, // code 2 clears it
        };
        for (Object[] c : cases) {
            answer[0] = c[0];
            // Counting the view calls before each request lets waitFor detect the first new call
            // from the model's background subscription.
            int n = seen.size();
            model.requestVipInfo("dev");
            waitFor(() -> seen.size() > n, 5000);
            assertEquals("vip", seen.get(n));
            // A separate VIPHelper reads the same stored record that the model wrote.
            VipInfo.DataBean held = helper.hasOverdue().second.second;
            assertEquals(c[1], held == null ? null : held.getDmiTerminalNumber());
            assertEquals(c[2], held == null ? null : held.isExceptionParameter());
        }

        seen.clear();
        // The orders are code 0, a network error, and code 1 with a pay URL; only the last yields
        // a QR code, and the other two report "no qr".
        for (Object order : Arrays.asList(new Gson().fromJson("{\"returnCode\":0}", OrderInfo.class), new IOException("no route"),
                new Gson().fromJson("{\"returnCode\":1,\"data\":{\"dmoNumber\":7,\"payUrl\":\"http://www.vendor.example/pay\"}}", OrderInfo.class))) {
            answer[0] = order;
            int n = seen.size();
            model.submitOrder("dev", 0, 1, 200);
            waitFor(() -> seen.size() > n, 5000);
        }
        // Called before the check so that pay-result requests add nothing more to seen.
        model.stopRequestPayResult();
        assertEquals(Arrays.asList("no qr", "no qr", "qr"), seen);
    }

    @Test
    public void retryInterceptorRetriesEachFailedRequestThreeTimes() throws Exception {
        // Served in order, one per request. The first call fails twice and then succeeds on the
        // third hit. The second call gets four 500s (one try plus three retries) and then fails.
        List<Integer> codes = new ArrayList<>(Arrays.asList(500, 500, 200, 500, 500, 500, 500));
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] body = "{\"returnCode\":1}".getBytes(UTF_8);
            ex.sendResponseHeaders(codes.remove(0), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // Builds the app's own Retrofit client on the server's ephemeral port, so any retries
            // come from the client that RetrofitProvider sets up.
            Api api = RetrofitProvider.get("http://localhost:" + server.getAddress().getPort() + "/").create(Api.class);
            assertEquals(1, api.requestPayResult("7").blockingFirst().getReturnCode());
            assertEquals(3, hits.get());
            try {
                api.requestPayResult("7").blockingFirst();
                fail();
            } catch (HttpException e) {
                assertEquals(500, e.code());
            }
            // Three hits for the first call plus four for the second makes 7.
            assertEquals(7, hits.get());
        } finally {
            // Stops with no delay so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
