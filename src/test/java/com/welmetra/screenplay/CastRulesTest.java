/*
 * Checks four rules that casting depends on, with each test starting after Box.setUp has reset
 * shared state. xmlRequestsAndReplies parses a full request and a cut-off one into DataPlayer,
 * then reads the replies XmlHelper builds for several categories. deviceLimitRule runs
 * LimitDeviceService against status JSON sent over UDP port 30915 from a socket at 127.0.0.2.
 * playRecords follows per-uuid records stored in Config, and addresses reads host and broadcast
 * addresses through NetworkManager.
 */
package com.welmetra.screenplay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;

import com.welmetra.screenplay.service.LimitDeviceService;
import com.welmetra.screenplay.tool.Config;
import com.welmetra.screenplay.tool.NetworkManager;
import com.welmetra.screenplay.tool.PlayRecordHelper;
import com.welmetra.screenplay.xml.DataPlayer;
import com.welmetra.screenplay.xml.XmlHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules casting rests on: XML requests and replies, the device limit, play records, the box's addresses. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = FastClock.class)
public class CastRulesTest {

    @Before
    public void setUp() throws Exception {
        Box.setUp();
    }

    @Test
    public void xmlRequestsAndReplies() {
        XmlHelper helper = new XmlHelper();
        DataPlayer data = helper.getDataPlayer("<xtxk><request category=\"1001\"/><host address=\"10.0.0.1\"/><identity>u-1</identity>"
                + "<workModel>1</workModel><client name=\"P\" address=\"10.0.0.2\" devicetype=\"ios\" workTag=\"1031\" timeStamp=\"42\"/></xtxk>", "");
        assertEquals(1001, data.getCategory());
        assertEquals("10.0.0.2", data.getHost());
        assertEquals("u-1", data.getUuid());
        assertEquals(1, data.getMode());
        assertEquals("P", data.getName());
        assertEquals("ios", data.getDevice());
        assertEquals(1031, data.getWorkTag());
        assertEquals(42, data.getTimeStamp());
        // A message cut off inside <client> still yields the fields read before the cut. The rest
        // fall back: host null, work tag WORK_TAG_NORMAL, time stamp -1.
        DataPlayer cut = helper.getDataPlayer("<xtxk><request category=\"100\"/><identity>u-2</identity><client", "");
        assertEquals(100, cut.getCategory());
        assertEquals("u-2", cut.getUuid());
        assertNull(cut.getHost());
        assertEquals(DataPlayer.WORK_TAG_NORMAL, cut.getWorkTag());
        assertEquals(-1, cut.getTimeStamp());

        String name = Config.getSingle().getDeviceName();
        String reply = helper.createDataPlayer(1001);
        assertTrue(reply, reply.contains("<xtxk.ipz.android><response category=\"1001\"><host name=\"" + name + "\" address=\"127.0.0.1\""));
        assertTrue(reply, reply.contains("workTag=\"1030\"") && reply.contains("<pos player=\"\" identity=\"\" />"));
        // Category 101 gives the search reply, 201 a link-state reply without isrunning, and 102
        // one with both attributes.
        String search = helper.createXmlMobile(101);
        String link = helper.createXmlMobile(201);
        String other = helper.createXmlMobile(102);
        // In the search reply the uuid attribute also holds the address 127.0.0.1.
        assertTrue(search, search.contains("vip=\"false\"><server name=\"" + name + "\" address=\"127.0.0.1\" uuid=\"127.0.0.1\" enablepwd=\"false\""));
        assertTrue(link, link.contains("linkstate=\"true\"") && !link.contains("isrunning"));
        assertTrue(other, other.contains("isrunning=\"true\"") && other.contains("linkstate=\"true\""));
    }

    @Test
    public void deviceLimitRule() throws Exception {
        assertFalse("no sockets, no cast", LimitDeviceService.allowWorking("A"));
        ServiceController<LimitDeviceService> service = Robolectric.buildService(LimitDeviceService.class).create();
        // Once created, the service allows A within 3 s while no other box has reported.
        Box.pump(3000, () -> LimitDeviceService.allowWorking("A"));
        String[][] boxes = {{"{\"isWorking\":true,\"masterTag\":\"A\",\"slaveIp\":\"127.0.0.9\",\"onLine\":true}",
                "{\"isWorking\":true,\"masterTag\":\"C\",\"slaveIp\":\"127.0.0.0\",\"onLine\":true}"}};
        DatagramSocket socket = Box.phone("127.0.0.2");
        Thread announcer = new Thread(() -> {
            try {
                // Re-sends every 30 ms until the socket is closed; a send on the closed socket
                // then throws, and the ignored catch ends the thread.
                while (!socket.isClosed()) {
                    for (String box : boxes[0]) Box.send(socket, 30915, box);
                    Thread.sleep(30);
                }
            } catch (Exception ignored) {
            }
        });
        announcer.start();
        // A is refused once the status of the box casting for A has been heard.
        Box.pump(3000, () -> !LimitDeviceService.allowWorking("A"));
        assertTrue("a box casting another phone does not count", LimitDeviceService.allowWorking("B"));
        assertTrue("a lower box does not count", LimitDeviceService.allowWorking("C"));
        assertFalse("without a uuid every casting box counts", LimitDeviceService.allowWorking(""));
        // Swapping in a single idle box shows that the refusal lifts when no box reports casting
        // for A.
        boxes[0] = new String[]{"{\"isWorking\":false,\"masterTag\":\"\",\"slaveIp\":\"127.0.0.9\",\"onLine\":true}"};
        Box.pump(3000, () -> LimitDeviceService.allowWorking("A"));
        socket.close();
        // The socket is closed first, which also ends the announcer, and then the service is
        // destroyed; two seconds of pumping give the destruction time to take effect before the
        // check.
        service.destroy();
        Box.pump(2000);
        assertFalse("a destroyed service opens no sockets again", LimitDeviceService.allowWorking("A"));
    }

    @Test
    public void playRecords() throws Exception {
        PlayRecordHelper records = PlayRecordHelper.getSingle();
        // The first add for A returns true. The second returns false, yet still overwrites mode
        // and timeStamp, as the JSON check shows. A new uuid, B, returns true.
        assertTrue(records.addPlayRecor("A", 1, 100));
        assertFalse(records.addPlayRecor("A", 2, 200));
        assertTrue(records.addPlayRecor("B", 1, 300));
        JSONObject a = new JSONObject(Config.getSingle().getPlayRecorString()).getJSONObject("A");
        assertEquals(2, a.getInt("mode"));
        assertEquals(200, a.getLong("timeStamp"));

        // A stored record stamped with a past day does not block a new add for A.
        Config.getSingle().setPlayRecorString("{\"A\":{\"day\":\"2000-01-01\",\"mode\":1,\"timeStamp\":1}}");
        assertTrue("yesterday's cast does not count", records.addPlayRecor("A", 1, 400));
        // Unparseable stored text is treated as no records: the next add returns true and the one
        // after it returns false.
        Config.getSingle().setPlayRecorString("not json");
        assertTrue(records.addPlayRecor("A", 1, 500));
        assertFalse(records.addPlayRecor("A", 1, 600));
    }

    @Test
    public void addresses() throws Exception {
        NetworkManager manager = NetworkManager.create();
        BlockingQueue<String> params = new ArrayBlockingQueue<>(1);
        // The callback may come from another thread; poll waits up to 5 s on a queue of capacity
        // 1.
        manager.asyncGetWifiParams(params::add);
        // SSID and address form a query string, with the space in TV Room encoded as +.
        assertEquals("ssid=TV+Room&ip=127.0.0.1", params.poll(5, TimeUnit.SECONDS));
        // The broadcast address is the host address with its last byte set to 255.
        assertEquals("127.0.0.255", manager.getBroadcastIP());

        ConnectivityManager connectivity = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        // An IPv6 link-local address is listed first, yet the IPv4 address is the one chosen.
        link.addLinkAddress(new LinkAddress("fe80::1/64"));
        link.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        assertEquals("the active network comes before Wi-Fi", "192.168.1.23", manager.getHostAddress());
        assertEquals("192.168.1.255", manager.getBroadcastIP());

        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), new LinkProperties());
        shadowOf((WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals("0.0.0.0", manager.getHostAddress());
        assertEquals("0.0.0.255", manager.getBroadcastIP());
    }
}
