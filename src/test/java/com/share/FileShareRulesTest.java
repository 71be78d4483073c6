/*
 * Robolectric tests that reach private members of the file share classes by reflection and drive
 * them with fake peers. A fake FTP server backs the remote path checks. The shared device list
 * singleton is changed and restored around the type mapping test, during which EventBus hands the
 * posted events to this instance. The SocketService test resends an announcement until one lands,
 * then checks which entries the list keeps.
 */
package com.share;

import static com.share.FileShareScreenTest.send;
import static com.share.FileShareScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.share.adapter.DevicesAdapter;
import com.share.adapter.FileAdapter;
import com.share.fragment.DevicesFragment;
import com.share.fragment.FileFragment;
import com.share.ftp.ftpc.FTPClient;
import com.share.ftp.utils.SocketService;
import com.share.util.ArrayDevices;
import com.share.util.EventDeviceInfo;
import com.share.util.OpenFileUtil;
import com.share.util.ShareFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.welmetra.screenplay.FastClock;
import com.welmetra.screenplay.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the file share screen rests on: cache paths, remote paths per peer type, the file filters, the device
 * type mapping and SocketService's parsing and same-segment rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FastClock.class)
public class FileShareRulesTest {
    static {
        // The static initializer runs when the class loads, before any test here starts.
        FastClock.divisor = 1; // real time
    }
    /**
     * Filled in delivery order only while this instance is registered with EventBus.
     */
    private final List<EventDeviceInfo> events = new ArrayList<>();

    /**
     * Default EventBus delivery is synchronous on the posting thread, so each postEvent call has
     * added its event before it returns.
     */
    @Subscribe
    public void onEvent(EventDeviceInfo info) {
        events.add(info);
    }

    @Test
    public void localCachePathRefusesNamesLeavingTheCache() throws Exception {
        // localCachePath is private, so it is reached by reflection.
        Method localCachePath = FileFragment.class.getDeclaredMethod("localCachePath", String.class);
        localCachePath.setAccessible(true);
        FileFragment fragment = new FileFragment();
        String cache = OpenFileUtil.FTP_DOWNLOAD_CACHE;
        assertEquals(cache + "/a.pdf", localCachePath.invoke(fragment, "a.pdf"));
        // A name that enters and leaves a subfolder stays inside the cache, so it is kept exactly
        // as given rather than normalised.
        assertEquals(cache + "/x/../b.pdf", localCachePath.invoke(fragment, "x/../b.pdf"));
        // 共享文件2 begins with the cache folder's own name, so that case fails a check that only
        // compares path prefixes; the name doubles as the assertion message.
        for (String name : new String[]{"../a.pdf", "x/../../a.pdf", "../共享文件2/a.pdf", "..", ""}) {
            assertNull(name, localCachePath.invoke(fragment, name));
        }
    }

    @Test
    public void remotePathsOfAndroidAndIosPeers() throws Exception {
        // The two z.png in different folders show that files are told apart by path, not name.
        FakeFtpServer server = FileShareScreenTest.ftpServer(0, new FileEntry("/A/B/c.pdf", "c"),
                new FileEntry("/A/d.mp4", "d"), new FileEntry("/z.png", "z"), new FileEntry("/A/z.png", "z2"));
        try {
            FTPClient client = new FTPClient();
            // Connects to whatever control port the fake server reports.
            client.connect("127.0.0.1", server.getServerControlPort());
            client.login("FTP_USER", "FTP_PASSWORD");
            FileFragment fragment = new FileFragment();
            // iOS: folders are walked by changing directory; each file keeps its whole path, and
            // its cache file mirrors it, so the two z.png stay apart.
            fragment.addFile(3, client, client.list(3), null);
            assertEquals(set("A/B/c.pdf", "A/d.mp4", "A/z.png", "z.png"), remotePaths(fragment, false));
            // remotePaths clears the list only on the remote pass, so the local and remote reads
            // see the same entries and the Android pass starts empty.
            assertEquals(set("A/B/c.pdf", "A/d.mp4", "A/z.png", "z.png"), remotePaths(fragment, true));
            assertNull(fragment.iosDirectory);
            // Android: links give the full remote path.
            fragment.addFile(0, client, client.list(0), null);
            // The remote path follows the cache path and its separator, so each local path here is
            // the cache path, "/", then a path that itself begins with "/".
            assertEquals(set("/A/B/c.pdf", "/A/d.mp4", "/A/z.png", "/z.png"), remotePaths(fragment, false));
            assertEquals(set("/A/B/c.pdf", "/A/d.mp4", "/A/z.png", "/z.png"), remotePaths(fragment, true));
            // Sends QUIT before closing the socket.
            client.disconnect(true);
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void devicesAdapterWithoutHeader() {
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        // A parent with a layout manager lets the adapter inflate its item view as it would inside
        // the list.
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // Entries are name, address and type joined by <#>; a count of 1 shows no header row is
        // added.
        RecyclerView.Adapter adapter = new DevicesAdapter(Arrays.asList("Box<#>10.0.0.5<#>pc"));
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        // The shown name is the first <#> part.
        assertEquals("Box", ((TextView) holder.itemView.findViewById(R.id.devices_name)).getText().toString());
    }

    @Test
    public void fileAdapterFilters() {
        List<ShareFile> files = new ArrayList<>();
        // Upper-case JPG and MOV must land in the image and video counts, so matching ignores
        // case; j.wav and k.apk count only under all.
        for (String name : new String[]{"a.JPG", "b.png", "c.tiff", "d.mp4", "e.MOV", "f.pdf", "g.docx", "h.pptx",
                "i.txt", "j.wav", "k.apk"}) {
            files.add(new ShareFile("/s/" + name, null));
        }
        FileAdapter adapter = new FileAdapter(files);
        // all, images, videos, documents (text is no document), then an unknown type.
        int[] expected = {11, 3, 2, 3, 0};
        for (int type = 0; type < expected.length; type++) {
            adapter.setType(type);
            assertEquals("type " + type, expected[type], adapter.getItemCount());
        }
    }

    @Test
    public void devicesFragmentTypeMapping() {
        // A shared singleton list: test entries are appended here and removed in finally so other
        // tests see it as before.
        List<String> list = ArrayDevices.get().getList();
        String[] types = {"local", "android", "pc", "android pc", "usb", "ios", "tv"};
        // "android pc" maps to 0, so android wins over pc; an unknown type such as tv maps to -1,
        // like the local entry.
        int[] expected = {-1, 0, 1, 0, 2, 3, -1};
        String[] entries = new String[types.length];
        // The local entry is never added, so indexOf gives -1 and it is clicked at position 0,
        // each listed device at its index plus one.
        entries[0] = "本地文件<#>127.0.0.0<#>local";
        for (int i = 1; i < types.length; i++) {
            entries[i] = "D" + i + "<#>10.0.0." + i + "<#>" + types[i];
            list.add(entries[i]);
        }
        EventBus.getDefault().register(this);
        try {
            for (String entry : entries) {
                new DevicesFragment().postEvent(list.indexOf(entry) + 1, "onItemClick");
            }
        } finally {
            EventBus.getDefault().unregister(this);
            // subList from 1 skips the local entry, which was never in the list.
            list.removeAll(Arrays.asList(entries).subList(1, entries.length));
        }
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], expected[i], events.get(i).getType());
            assertEquals(entries[i], events.get(i).getDevicesInfo());
        }
        // Event 2 is the pc device; its address is the second <#> part.
        assertEquals("10.0.0.2", events.get(2).getAddres());
    }

    @Test
    public void socketServiceParsingAndSameSegmentRule() throws Exception {
        // Creating the service starts its listener on the device list.
        Robolectric.buildService(SocketService.class).create();
        List<String> list = ArrayDevices.get().getList();
        // The sender is 127.1.2.3, so its segment is 127.1.2; devicetype stands in for a missing type.
        waitFor(() -> {
            // The send sits inside the waited condition, so it repeats until one is picked up.
            send("127.1.2.3", client("Box", "127.1.2.9", "devicetype"));
            return list.contains("Box<#>127.1.2.9<#>pc");
        });
        // Address segment 127.1.20 differs from the sender's 127.1.2, so the loop below must not
        // find it.
        send("127.1.2.3", client("Far", "127.1.20.5", "type"));
        // The name holds the sender's address but the address field is elsewhere, so the segment
        // is judged by address, not name.
        send("127.1.2.3", client("127.1.2.3 box", "10.0.0.9", "type"));
        // A server element and a client with an empty type go through the parser too; the later
        // Box2 message must still be handled.
        send("127.1.2.3", "<root><server name=\"x\"/></root>");
        send("127.1.2.3", "<root><client name=\"Odd\" address=\"127.1.2.8\" type=\"\"/></root>");
        // Same address under a new name: the old entry goes.
        send("127.1.2.3", client("Box2", "127.1.2.9", "type"));
        waitFor(() -> list.contains("Box2<#>127.1.2.9<#>pc"));
        assertFalse(list.contains("Box<#>127.1.2.9<#>pc"));
        // Every entry is scanned for the two rejected announcements.
        for (String entry : list) {
            assertFalse(entry, entry.startsWith("Far") || entry.contains("10.0.0.9"));
        }
    }

    private static String client(String name, String address, String typeAttribute) {
        // The caller names the type attribute ("type" or "devicetype"); its value is always pc.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><client name=\"" + name + "\" address=\"" + address
                + "\" " + typeAttribute + "=\"pc\"/></root>";
    }

    /** Remote paths (or local paths in the cache) of the listed files; the list is emptied. */
    @SuppressWarnings("unchecked")
    private static Set<String> remotePaths(FileFragment fragment, boolean remote) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // files are listed on the main thread
        Field field = FileFragment.class.getDeclaredField("arr");
        field.setAccessible(true);
        List<ShareFile> files = (List<ShareFile>) field.get(fragment);
        Set<String> paths = new HashSet<>();
        for (ShareFile file : files) {
            // Local paths are made relative by dropping the cache path and the separator after it.
            paths.add(remote ? file.getRemotePath() : file.getLocalPath().substring(OpenFileUtil.FTP_DOWNLOAD_CACHE.length() + 1));
        }
        if (remote) {
            files.clear();
        }
        return paths;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
