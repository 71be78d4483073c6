/*
 * Checks the HTTP page service and the broadcast receivers under Robolectric. Services asked for
 * with startService are not run. The shadow application queues their intents, and nextService
 * takes them off in order, so tests assert which services were requested and in what sequence.
 * Manifest receivers are reached by sendBroadcast followed by idling the main looper. The USB
 * receiver is called directly instead.
 */
package com.welmetra.screenplay;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.share.util.StorageMount;
import com.welmetra.screenplay.broadcast.CheckMessageServiceRecevier;
import com.welmetra.screenplay.broadcast.UsbBroadcastReceiver;
import com.welmetra.screenplay.service.HttpClientService;
import com.welmetra.screenplay.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The web page and the broadcast receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FastClock.class)
public class SystemEventsTest {

    /**
     * Each call consumes one queued intent and returns its class name, or null once the queue is
     * empty.
     */
    private static String nextService(App app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** GET / on HTTP 8080 serves assets/index.html. */
    @Test
    public void webPage() throws Exception {
        // Only onCreate is driven; the listener on 8080 can come up after it returns, so the loop
        // below retries.
        Robolectric.buildService(HttpClientService.class).create();
        HttpURLConnection connection = null;
        // getResponseCode forces the connect. Refusals are retried every 100 ms, and at i = 51 the
        // exception is rethrown, so there are 52 attempts, about 5 s. Other I/O errors fail at
        // once.
        for (int i = 0; connection == null; i++) {
            try {
                connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
                connection.getResponseCode();
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                connection = null;
                Thread.sleep(100);
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The relative path assumes the working directory is the module root; the body must
            // match the asset byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), in.readAllBytes());
        }
    }

    /** BOOT_COMPLETED starts both services; a connectivity change refreshes the main screen. */
    @Test
    public void bootAndConnectivity() throws Exception {
        App app = Box.setUp();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: MessageService must be requested before HttpClientService.
        assertEquals(MessageService.class.getName(), nextService(app));
        assertEquals(HttpClientService.class.getName(), nextService(app));

        // setup drives the activity through to resumed, so it is on screen to react to the
        // broadcast below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Box.setAddress("127.0.0.7");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The label is the fixed prefix followed by the address set just before the broadcast,
        // here 127.0.0.7.
        assertEquals("设备地址：127.0.0.7", ((TextView) main.get().findViewById(R.id.shareshow_device_address)).getText().toString());
        main.pause().stop().destroy();
    }

    /** The watchdog starts only the services that are not running. */
    @Test
    public void watchdog() {
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MessageService.class);
        // The shadow ActivityManager reports MessageService as the only running service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // An explicit component sends the broadcast straight to the watchdog receiver.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, CheckMessageServiceRecevier.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HttpClientService.class.getName(), nextService(app));
        // No second start means the running MessageService was left alone.
        assertNull(nextService(app));
    }

    /** A mounted medium sets the USB path, its removal clears it (delivered as the system does: Robolectric's manifest receivers ignore data schemes). */
    @Test
    public void usb() {
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        UsbBroadcastReceiver receiver = new UsbBroadcastReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb0")));
        // The whole Uri string is stored, scheme included, not just the file path.
        assertEquals("file:///storage/usb0", StorageMount.ATTACHED_USB_PATH);
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/usb0")));
        // Removal leaves an empty string rather than null.
        assertEquals("", StorageMount.ATTACHED_USB_PATH);
    }
}
