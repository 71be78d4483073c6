/*
 * Robolectric tests against StubServer, which is started once on port 80 with a temporary
 * downloads directory, and with FastClock as a shadow. waitFor is the shared polling helper: it
 * idles the main looper in 100 ms steps and sleeps briefly until a condition holds or the time
 * runs out. The tests cover VIP info and the trial at start-up, the apply dialog's QR codes, price
 * choice, polling and payment, the auto update download with either install or launcher hand-off,
 * and the speed-test API. Server paths are checked in StubServer.CALLS.
 */
package com.welmetra.screenplay;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welmetra.screenplay.dialog.ApplyVipDialog;
import com.welmetra.screenplay.dialog.DownloadDialog;
import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;
import com.welmetra.screenplay.service.LimitDeviceService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VIP membership, auto update and the speed-test API against the stubs/ server (the vendor's and the speed-test stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FastClock.class)
public class VipUpdateServerTest {
    /**
     * Directory handed to StubServer, both at class start and when the server is restarted; the
     * update test writes the descriptor and the APK into it.
     */
    private static File downloads;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStubServer() throws Exception {
        downloads = Files.createTempDirectory("downloads").toFile();
        StubServer.start(80, downloads);
    }

    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline uses the wall clock, not the looper's clock, so idling the looper does not
        // use up the wait.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // Fails the test instead of looping forever; the condition has been checked once more
            // before each deadline test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-looper tasks due within the next 100 ms so that posted callbacks and
            // delayed messages move on, then sleeps to let background threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private MainActivity mainScreen() throws InterruptedException {
        // The app's network check must first find the outer network, so that the activity's
        // start-up requests reach the server.
        waitFor(() -> App.netState == Constant.NetState.OUTER_NET, 5000);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Object root, int id) {
        // Accepts the activity or a Dialog; any other root throws ClassCastException.
        TextView view = root instanceof MainActivity ? ((MainActivity) root).findViewById(id) : ((android.app.Dialog) root).findViewById(id);
        return view.getText().toString();
    }

    private static boolean qrShown(ApplyVipDialog dialog) {
        Drawable d = ((ImageView) dialog.getDialog().findViewById(R.id.ivPaymentQrCode)).getDrawable();
        // A bitmap 600 pixels wide counts as the payment QR code; any other drawable counts as not
        // shown.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 600;
    }

    @Test
    public void vipInfoAndTrialRefusedApplyDialogStaysUnpaidUntilPaid() throws Exception {
        MainActivity a = mainScreen();
        List<String> services = new ArrayList<>();
        // Started services are drained on each poll, since getNextStartedService removes each
        // intent it returns.
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) services.add(i.getComponent().getClassName());
            return services.contains(LimitDeviceService.class.getName());
        }, 10000);
        assertTrue(StubServer.CALLS.contains("/netsharepay/devGetMemberInfo.form"));
        assertEquals(a.getString(R.string.try_out_vip_hint), text(a, R.id.tvVipHintContent));
        assertEquals(a.getString(R.string.try_out_vip), text(a, R.id.tvVipBottomContent));

        a.findViewById(R.id.linVIP).performClick();
        waitFor(() -> StubServer.CALLS.contains("/netsharepay/devMemberTrial.form"), 5000);
        // Waits until the VIP entry is enabled again after the trial request; the refused trial
        // leaves the hint unchanged and opens no dialog.
        waitFor(() -> a.findViewById(R.id.linVIP).isEnabled(), 8000);
        assertEquals(a.getString(R.string.try_out_vip_hint), text(a, R.id.tvVipHintContent));
        assertNull(a.getFragmentManager().findFragmentByTag("apply_vip"));

        // The dialog MainActivity opens for a box holding VIP info, shown the same way.
        int[] money = a.getResources().getIntArray(R.array.money_array);
        AtomicReference<Boolean> closed = new AtomicReference<>();
        // closed records the dialog's callback value: null until it is called, then false after
        // the close button and true after payment.
        ApplyVipDialog d1 = new ApplyVipDialog(closed::set);
        d1.show(a.getFragmentManager(), "apply_vip");
        waitFor(() -> d1.getDialog() != null && qrShown(d1), 5000);
        String format = a.getString(R.string.please_pay_by_qrcode);
        // The price starts at the first money entry with the zhifubao string; twelve months picks
        // money[3], and tvWXApply switches the method string to weixin.
        assertEquals(String.format(format, a.getString(R.string.zhifubao), money[0]), text(d1.getDialog(), R.id.tvPaymentContent));
        d1.getDialog().findViewById(R.id.linTwelveMonths).performClick();
        assertEquals(String.format(format, a.getString(R.string.zhifubao), money[3]), text(d1.getDialog(), R.id.tvPaymentContent));
        d1.getDialog().findViewById(R.id.tvWXApply).performClick();
        assertEquals(String.format(format, a.getString(R.string.weixin), money[3]), text(d1.getDialog(), R.id.tvPaymentContent));
        // Switching the method clears the QR code at once, and a new one appears only after the
        // new order's reply.
        assertFalse(qrShown(d1));
        waitFor(() -> qrShown(d1), 5000);
        // Only calls after this point count, so the pay-state poll seen is one for the current
        // order.
        int polls = StubServer.CALLS.size();
        waitFor(() -> StubServer.CALLS.subList(polls, StubServer.CALLS.size()).contains("/netsharepay/devGetPayState.form"), 8000);
        assertNull(closed.get());
        d1.getDialog().findViewById(R.id.btnClose).performClick();
        assertEquals(false, closed.get());

        // Reset so that d2's outcome is read fresh.
        closed.set(null);
        ApplyVipDialog d2 = new ApplyVipDialog(closed::set);
        d2.show(a.getFragmentManager(), "apply_vip");
        waitFor(() -> d2.getDialog() != null && qrShown(d2), 5000);
        // A paid answer whose trading time is off by more than an hour: the clock check refuses it.
        d2.payCompleted(true, new Gson().fromJson("{\"returnCode\":1,\"data\":{\"dmoNumber\":1,\"dmoTradingState\":1,\"dmoTradingTime\":"
                + (System.currentTimeMillis() - 7200000) + "}}", PayOrderInfo.class));
        assertEquals(a.getString(R.string.hint_system_time_error), text(d2.getDialog(), R.id.tvPaymentContent));
        assertNull(closed.get());
        // Polls that fail while the server is away do not end the polling; the network observer's
        // check meanwhile finds no outer network, and the dialog shows the network hint.
        StubServer.stop();
        d2.isAvailable(true);
        waitFor(() -> text(d2.getDialog(), R.id.tvPaymentContent).equals(a.getString(R.string.net_set_hint)), 5000);
        // Waits six seconds of wall time with the server down, so that polls run and fail in that
        // time.
        long back = System.currentTimeMillis() + 6000;
        waitFor(() -> System.currentTimeMillis() > back, 8000);
        StubServer.start(80, downloads);
        d2.isAvailable(true);
        waitFor(() -> App.netState == Constant.NetState.OUTER_NET, 5000);
        // Marks the last created order as paid, so a later pay-state poll answers success and the
        // dialog closes with true.
        StubServer.PAID.add(StubServer.lastOrder());
        waitFor(() -> closed.get() != null, 12000);
        assertTrue(closed.get());
        // The toast fills pay_state with the success word.
        assertEquals(String.format(a.getString(R.string.pay_state), "成功"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoUpdateDownloadsNewerApkAndStartsInstall() throws Exception {
        // The descriptor served at update/index.html gives b_version, the release notes in
        // b_reborn, the APK URL under /download and b_update.
        File descriptor = new File(downloads, "update/index.html");
        descriptor.getParentFile().mkdirs();
        byte[] apk = "new version".getBytes(UTF_8);
        Files.write(new File(downloads, "update/new.apk").toPath(), apk);
        // %d is the version: 32 leads to a download dialog and 31 to the up-to-date toast below.
        String json = "{\"androidbox\":{\"b_version\":%d,\"b_reborn\":\"fixes@faster\",\"b_url\":\"http://www.vendor.example/download/update/new.apk\",\"b_update\":false}}";
        Files.write(descriptor.toPath(), String.format(json, 32).getBytes(UTF_8));

        MainActivity a = mainScreen();
        waitFor(() -> a.getFragmentManager().findFragmentByTag("dialog") != null, 5000);
        DownloadDialog dialog = (DownloadDialog) a.getFragmentManager().findFragmentByTag("dialog");
        // The @ in b_reborn is shown as a line break.
        assertEquals("fixes\nfaster", text(dialog.getDialog(), R.id.content));
        ((RadioButton) dialog.getDialog().findViewById(R.id.confirm)).setChecked(true);
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        // The APK is saved under Downloads as new_ plus the package name, the same file that the
        // package-added receiver deletes.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new_com.welmetra.screenplay.apk");
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(target.getPath(), install[0].getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));

        // With the launcher's update service there, the APK's path goes to it instead.
        List<String> toLauncher = new CopyOnWriteArrayList<>();
        Messenger launcher = new Messenger(new Handler(Looper.getMainLooper(), m -> toLauncher.add(m.what + " " + m.getData().getString("filePath"))));
        // Makes a bind to the launcher's update-service action resolve to a local Messenger, so
        // the app sends the file path there instead of starting the installer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.aldavia.launcher.updateAppService").setPackage("com.aldavia.launcher"),
                new ComponentName("com.aldavia.launcher", "com.aldavia.launcher.UpdateAppService"), launcher.getBinder());
        // A null argument runs the update check again; the wait is for a new dialog instance,
        // since the old one may still hold the tag.
        a.updateVersion(null);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("dialog") != null && a.getFragmentManager().findFragmentByTag("dialog") != dialog, 5000);
        DownloadDialog again = (DownloadDialog) a.getFragmentManager().findFragmentByTag("dialog");
        ((RadioButton) again.getDialog().findViewById(R.id.confirm)).setChecked(true);
        waitFor(() -> !toLauncher.isEmpty(), 10000);
        // The message's what is 1, and the saved path is in its filePath extra.
        assertEquals("1 " + target.getPath(), toLauncher.get(0));
        // No installer activity is started when the launcher takes the file.
        assertNull(shadowOf(app).getNextStartedActivity());

        Files.write(descriptor.toPath(), String.format(json, 31).getBytes(UTF_8));
        a.updateVersion(null);
        // Version 31 is not newer, so only the up-to-date toast appears.
        waitFor(() -> ShadowToast.shownToastCount() == 1, 5000);
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
        // With the descriptor deleted, the check shows a second toast; its text is not checked.
        assertTrue(descriptor.delete());
        a.updateVersion(null);
        waitFor(() -> ShadowToast.shownToastCount() == 2, 5000);
    }

    @Test
    public void speedTestApiAnswersFromStandIn() throws Exception {
        // Uses the speed-test library's own Retrofit client; StubServer answers its config and
        // server-list requests and reports the loopback address as the client IP.
        com.hd.nethelper.test.active.Api api = com.hd.nethelper.test.active.RetrofitProvider.Companion.getInstance(app).getApi();
        String config = api.getLatitudeLongitude().blockingFirst().string();
        assertTrue(config, config.contains("<client ip=\"" + InetAddress.getLoopbackAddress().getHostAddress() + "\""));
        String servers = api.getClosestServer().blockingFirst().string();
        assertTrue(servers, servers.contains("<server url=\"http://www.speedtest.net/") && servers.contains("host=\"www.speedtest.net\""));
    }
}
