package com.welmetra.screenplay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.hd.nethelper.NetHelper;
import com.hd.nethelper.NetObserver;
import com.xindawn.Render;
import com.xtmedia.xtview.GlRenderNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, App.netState, NetObserver and NetHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FastClock.class)
public class NetStateTest {

    private static void connectivityChange(App app, boolean link) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the no-link case is set up; once the active network is null, a later call with true
        // does not restore it.
        if (!link) shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued main-looper work so the broadcast's receivers finish before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Platform and media library set up; INNER_NET, then OUTER_NET with www.baidu.com, NOT_NET without a link. */
    @Test
    public void appStart() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The checks below rely on the media set-up having reached mediaServerInitEx, so the test
        // waits until the stub has recorded that call.
        Box.pump(5000, () -> GlRenderNative.ARGS.containsKey("mediaServerInitEx"));
        assertSame(app, Render.getInstance().context);
        assertEquals("0.0.0.0", GlRenderNative.ARGS.get("mediaClientInit")[0]);
        assertEquals(Constant.NetState.INNER_NET, App.netState);

        // The stub server answers GET / for the outer-network check; a repeated start only changes
        // the download folder.
        StubServer.start(80, new File("target"));
        connectivityChange(app, true);
        // The outer state may be set after the broadcast is handled, so this waits for it instead
        // of asserting at once.
        Box.pump(5000, () -> App.netState == Constant.NetState.OUTER_NET);
        connectivityChange(app, false);
        assertEquals(Constant.NetState.NOT_NET, App.netState);
    }

    /** Tagged listeners hear each change until cleared; a host is reachable only while it listens. */
    @Test
    public void observersAndReachability() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        List<Boolean> heard = new ArrayList<>();
        NetObserver.addObserver("test", heard::add);
        connectivityChange(app, true);
        connectivityChange(app, false);
        NetObserver.clearObserver("test");
        connectivityChange(app, false);
        // The third change, made after clearing the tag, must not be recorded, leaving exactly
        // true then false.
        assertEquals(Arrays.asList(true, false), heard);

        // Binds a second loopback address, so this listener on port 80 does not clash with the
        // stub server on the default loopback address.
        ServerSocket server = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.2"));
        assertTrue(NetHelper.checkNetConnect("127.0.0.2"));
        server.close();
        assertFalse(NetHelper.checkNetConnect("127.0.0.2"));
        // A name that does not resolve also yields false.
        assertFalse(NetHelper.checkNetConnect("no.such.host"));
    }
}
