/*
 * Runs one end-to-end pass over the file share screen under Robolectric. Files are written to
 * shadow external storage and to a temp USB volume, a FakeFtpServer on port 2121 serves the peer's
 * files, and a scheduled task announces that peer over UDP once a second. The single test then
 * works through several stages in order: the device list, the type filters, opening a local file,
 * the USB volume being removed, an FTP download into the cache, the 200-file cap and a peer that
 * cannot be reached. waitFor and click run the main looper between polls so that posted work
 * lands, while waitUntilDropped deliberately does not. The finally block stops the announcer and
 * the server whether or not any stage fails.
 */
package com.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.share.adapter.DevicesAdapter;
import com.share.ftp.utils.SocketService;
import com.share.util.ArrayDevices;
import com.share.util.OpenFileUtil;
import com.welmetra.screenplay.R;

import com.welmetra.screenplay.FastClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The file share screen, from FTPActivity, with a peer (an FTP server on 127.0.0.1:2121)
 * announcing itself on UDP 20003.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = FastClock.class)
public class FileShareScreenTest {
    static {
        // Set in a static initializer, so the value is in place before any test method of this
        // class runs.
        FastClock.divisor = 1; // real time
    }
    private static final String PHONE = "Phone<#>127.0.0.1<#>android";

    @Test
    public void fileShareScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File ext = Environment.getExternalStorageDirectory();
        // Each file's content is its own name. Only a.jpg, b.mp4 and c.pdf are expected in the
        // list later, so d.txt, Android/x.jpg and y.jpg must all stay out.
        for (String name : new String[]{"a.jpg", "b.mp4", "c.pdf", "d.txt", "Android/x.jpg", "共享文件/y.jpg"}) {
            write(new File(ext, name), name);
        }
        // The USB volume is rooted in a temp directory on the host disk and registered with the
        // shadow StorageManager as mounted for this process's user.
        File usb = Files.createTempDirectory("usb").toFile();
        write(new File(usb, "u.png"), "u");
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", usb, "USB 存储器",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // The peer's tree puts top.pdf at the root and film.mp4 inside /docs, so seeing both files
        // in one list shows that folders are walked. The content "movie" is 5 bytes, which the
        // download wait relies on.
        FakeFtpServer peer = ftpServer(2121, new DirectoryEntry("/docs"), new FileEntry("/docs/film.mp4", "movie"),
                new FileEntry("/top.pdf", "pdf"));
        ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor();
        // The first announcement goes out at delay 0 and then one follows every second for the
        // whole test, so one arrives after the app's UDP listener is up, however late that is.
        announcer.scheduleAtFixedRate(() -> announce("Phone", "127.0.0.1", "android"), 0, 1, TimeUnit.SECONDS);
        // The shared list the app fills, read directly from the test thread to check that entries
        // appear and go.
        List<String> devices = ArrayDevices.get().getList();
        try {
            Intent start = new Intent(app, FTPActivity.class).putExtra("devicesName", "客厅电视");
            ActivityController<FTPActivity> controller = Robolectric.buildActivity(FTPActivity.class, start).setup();
            FTPActivity activity = controller.get();
            assertEquals("客厅电视", activity.getTitle().toString());
            // Robolectric records started services without running them, so SocketService is taken
            // from the queue, checked by class name and created by hand.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(SocketService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(SocketService.class, service).create();
            // A <fragment> tag replaces the id of the fragment's root view, so that list is found by tag.
            RecyclerView deviceList = (RecyclerView) activity.getFragmentManager().findFragmentByTag("devices").getView();
            RecyclerView fileList = activity.findViewById(R.id.file_all_recycler);

            // Device list: the local entry, the USB volume, the announced peer.
            waitFor(() -> row(deviceList, "Phone", R.id.devices_name) != null && row(deviceList, "我的U盘", R.id.devices_name) != null);
            assertEquals("本地文件<#>127.0.0.0<#>local", devices.get(0));

            // Local files under the filters; text, Android/ and the download cache are left out.
            waitFor(() -> count(fileList) == 3);
            int[] filters = {R.id.radio_image, R.id.radio_video, R.id.radio_doc};
            String[] only = {"a.jpg", "b.mp4", "c.pdf"};
            // Each filter button in turn must narrow the list to its one matching file. The name
            // is copied to a final local so the lambda can use it.
            for (int i = 0; i < filters.length; i++) {
                activity.findViewById(filters[i]).performClick();
                final String name = only[i];
                waitFor(() -> count(fileList) == 1 && row(fileList, name, R.id.file_name) != null);
            }
            activity.findViewById(R.id.radio_all).performClick();
            waitFor(() -> count(fileList) == 3);
            click(fileList, "a.jpg", R.id.file_name);
            // Clicking the local image must start ACTION_VIEW for that file's absolute path with
            // type image/jpeg.
            assertOpened(new File(ext, "a.jpg"), "image/jpeg");

            // The USB entry lists the volume, and goes when the volume does.
            click(deviceList, "我的U盘", R.id.devices_name);
            waitFor(() -> count(fileList) == 1 && row(fileList, "u.png", R.id.file_name) != null);
            // Clearing every shadow storage volume removes the USB volume. The app drops the list
            // entry on its own thread first, and only then does the row leave the view.
            shadowOf(storage).resetStorageVolumeList();
            waitUntilDropped(devices, "我的U盘<#>127.0.0.0<#>usb");
            waitFor(() -> row(deviceList, "我的U盘", R.id.devices_name) == null);
            assertFalse(devices.contains("我的U盘<#>127.0.0.0<#>usb"));

            // The peer's files over FTP, folders walked; a click downloads into the cache and opens.
            click(deviceList, "Phone", R.id.devices_name);
            waitFor(() -> count(fileList) == 2 && row(fileList, "top.pdf", R.id.file_name) != null
                    && row(fileList, "film.mp4", R.id.file_name) != null);
            click(fileList, "film.mp4", R.id.file_name);
            File cached = new File(OpenFileUtil.FTP_DOWNLOAD_CACHE, "docs/film.mp4");
            // 5 is the byte count of "movie", so the wait ends once the whole file is written, not
            // when the file first appears.
            waitFor(() -> cached.length() == 5);
            assertEquals("movie", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
            // peek rather than get, so the intent stays queued for assertOpened to take.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertOpened(cached, "video/mp4");

            // At most 200 local files are listed.
            for (int i = 0; i < 230; i++) {
                write(new File(ext, "many/" + i + ".png"), "p");
            }
            click(deviceList, "本地文件", R.id.devices_name);
            waitFor(() -> count(fileList) == 200);
            // The sleep and the idle give any late listing batch time to arrive, so the check
            // shows the count stays at 200 rather than just passing through it.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(200, count(fileList));

            // A peer that can't be reached is dropped, and the local entry is chosen again.
            announce("Gone", "127.0.0.2", "pc");
            // The toast count is taken before the click, so the wait below passes only on a new
            // toast.
            int toasts = ShadowToast.shownToastCount();
            click(deviceList, "Gone", R.id.devices_name);
            waitUntilDropped(devices, "Gone<#>127.0.0.2<#>pc");
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("设备掉线了", ShadowToast.getTextOfLatestToast());
            assertFalse(devices.contains("Gone<#>127.0.0.2<#>pc"));
            assertTrue(devices.contains(PHONE));
            assertEquals(1, ((DevicesAdapter) deviceList.getAdapter()).getSelectedPosition());
            // Teardown happens inside try, so a failure here still stops the announcer and the
            // server.
            controller.pause().stop().destroy();
        } finally {
            announcer.shutdownNow();
            peer.stop();
        }
    }

    /** A FakeFtpServer on 127.0.0.1 with the user FileFragment logs in as. */
    static FakeFtpServer ftpServer(int port, org.mockftpserver.fake.filesystem.FileSystemEntry... entries) {
        // The anonymous subclass's initializer swaps the server socket factory so the control port
        // binds to loopback only, with a backlog of 50.
        FakeFtpServer server = new FakeFtpServer() {
            {
                serverSocketFactory = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }
        };
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        // Parent folders are created automatically, so /docs/film.mp4 could be added even without
        // /docs; the root itself is added explicitly.
        fs.setCreateParentDirectoriesAutomatically(true);
        fs.add(new DirectoryEntry("/"));
        for (org.mockftpserver.fake.filesystem.FileSystemEntry entry : entries) {
            fs.add(entry);
        }
        server.setFileSystem(fs);
        server.setSystemName("UNIX");
        // The home directory is the root, so the client's first listing starts at /.
        server.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
        server.setServerControlPort(port);
        // The server keeps running on its own threads until the caller stops it.
        server.start();
        return server;
    }

    /** Sends a client element the way SocketService reads it, from source to 127.0.0.1:20003. */
    static void send(String source, String xml) {
        // Port 0 picks any free port, and binding to source makes that address the datagram's
        // sender. try-with-resources closes the socket after the single send.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(source, 0))) {
            byte[] data = xml.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 20003)));
        } catch (Exception e) {
            // Checked exceptions are wrapped so that announce can run inside the announcer's
            // Runnable, which cannot throw them.
            throw new RuntimeException(e);
        }
    }

    /**
     * Attribute values are inserted unescaped, so they must contain no quote or < characters.
     */
    private static void announce(String name, String address, String type) {
        send("127.0.0.1", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><client name=\"" + name
                + "\" address=\"" + address + "\" type=\"" + type + "\"/></root>");
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once on entry. Each pass advances the main looper by 20 ms and
        // sleeps 20 ms of real time, so background threads make progress too.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Waits, without running the main looper, until another thread has taken entry out of the
     * shared device list: the app edits that list off the main thread, and a layout meeting the
     * edit throws.
     */
    private static void waitUntilDropped(List<String> devices, String entry) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (devices.contains(entry)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleep only: the main looper is left alone here.
            Thread.sleep(20);
        }
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** Clicks the row reading text once the list shows its current data. */
    private static void click(RecyclerView list, String text, int id) throws InterruptedException {
        // hasPendingAdapterUpdates keeps the click off a row still bound to data from before the
        // last change.
        waitFor(() -> !list.hasPendingAdapterUpdates() && row(list, text, id) != null);
        row(list, text, id).performClick();
    }

    /** The shown row whose text view id reads text, or null. */
    private static View row(RecyclerView list, String text, int id) {
        // Only laid-out children are searched, so a row that is scrolled off-screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // view is null when a child has no view with that id.
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void assertOpened(File file, String type) {
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(type, open.getType());
        // The data Uri's path must equal the absolute path of the file that was opened.
        assertEquals(file.getAbsolutePath(), open.getData().getPath());
        // Checked with a mask, so other flags may be set as well.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are made first, as Android/x.jpg and many/0.png need; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
