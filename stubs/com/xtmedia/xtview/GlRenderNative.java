// Stand-in for com.xtmedia.xtview.GlRenderNative, the native media player (a renderer): a plain
// Java class with only the members the app calls. rtStartPlay opens a TCP connection to the host
// and port of the rtsp:// address and returns a positive handle, or -1; mediaLocalPlayEx on a live
// handle reports status 16 to the PlayStatusCallback given to setPlayStatusEnable and returns 0;
// mediaLocalStop and rtStopPlay close the connection; set-up and configuration calls keep their
// arguments in ARGS and return 0.
package com.xtmedia.xtview;

import android.view.Surface;

import com.welmetra.screenplay.impl.BreakTrackCallback;
import com.welmetra.screenplay.impl.PlayStatusCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GlRenderNative {
    /** Last arguments of each set-up or configuration call, by method name. */
    public static final Map<String, Object[]> ARGS = new ConcurrentHashMap<>();
    private static final Map<Long, Socket> streams = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();
    private static volatile PlayStatusCallback playStatus;

    private static int keep(String name, Object... args) {
        ARGS.put(name, args);
        return 0;
    }

    public static int PutRouterCfg(String key, String value) {
        return keep("PutRouterCfg " + key, value);
    }

    public static int mediaClientInit(String address, int port, int a, int b) {
        return keep("mediaClientInit", address, port, a, b);
    }

    public static int mediaServerInitEx(int a, String address, int b, int c, int d, int e, boolean f, boolean g, boolean h) {
        return keep("mediaServerInitEx", a, address, b, c, d, e, f, g, h);
    }

    public static int setPlayStatusEnable(PlayStatusCallback callback) {
        playStatus = callback;
        return keep("setPlayStatusEnable", callback);
    }

    public static int setStreamDownCallback(int a, int timeout) {
        return keep("setStreamDownCallback", a, timeout);
    }

    public static long SetVideoSurface(Surface surface) {
        return keep("SetVideoSurface", surface);
    }

    public static int rtRegisterDataBreakCallback(int timeout, BreakTrackCallback callback, int a) {
        return keep("rtRegisterDataBreakCallback", timeout, callback, a);
    }

    public static int setSyncInfo(boolean sync, int a, int delay) {
        return keep("setSyncInfo", sync, a, delay);
    }

    public static int MediaSkipToIFrame(boolean skip, int a) {
        return keep("MediaSkipToIFrame", skip, a);
    }

    public static int RequestIframeX(long handle) {
        return keep("RequestIframeX", handle);
    }

    public static long rtStartPlay(int a, String url, int port, int b, int[] out) {
        try {
            URI uri = URI.create(url);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
            long handle = handles.incrementAndGet();
            streams.put(handle, socket);
            return handle;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    public static int mediaLocalPlayEx(long handle, long surface) {
        if (!streams.containsKey(handle)) return -1;
        PlayStatusCallback callback = playStatus;
        if (callback != null) callback.PlayStatus((int) handle, 16);
        return 0;
    }

    public static int mediaLocalStop(int status, long handle) {
        return close(handle);
    }

    public static int rtStopPlay(long handle) {
        return close(handle);
    }

    private static int close(long handle) {
        Socket socket = streams.remove(handle);
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        return 0;
    }
}
