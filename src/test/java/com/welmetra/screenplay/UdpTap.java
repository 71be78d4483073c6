/*
 * Replaces the implementation behind every DatagramSocket in the JVM with one that passes each
 * call to the socket of a new DatagramChannel, so the sockets stay real while every datagram sent
 * is also recorded in SENT. install sets the process-wide factory. After that, create opens the
 * channel socket, bind reads the chosen port back into localPort, and send writes the packet and
 * then appends its destination and UTF-8 text. Only the timeout, broadcast and reuse-address
 * options are passed on; peeking and multicast group calls throw UnsupportedOperationException,
 * and TTL is not kept.
 */
package com.welmetra.screenplay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-only wire tap. The app holds UDP 20001/20002 on every address, so on one host no phone
 * socket can take them; with this factory every DatagramSocket of the test JVM (one test class)
 * is a real NIO one that also notes each datagram it sends as "/host:port text".
 */
class UdpTap extends DatagramSocketImpl {
    /**
     * Shared by every tapped socket in the JVM and never cleared here; being copy-on-write, a test
     * can iterate it while other threads append.
     */
    static final List<String> SENT = new CopyOnWriteArrayList<>();
    private DatagramSocket socket;

    /**
     * The factory can be set only once per JVM; a later call gets an exception, which is dropped
     * so that each test may call install.
     */
    static void install() {
        try {
            DatagramSocket.setDatagramSocketImplFactory(UdpTap::new);
        } catch (IOException alreadyInstalled) {
        }
    }

    @Override
    protected void create() throws SocketException {
        try {
            // The adaptor socket stays unbound until bind; create must run first, since every
            // other method uses this field.
            socket = DatagramChannel.open().socket();
        } catch (IOException e) {
            throw new SocketException(e.toString());
        }
    }

    @Override
    protected void bind(int port, InetAddress address) throws SocketException {
        socket.bind(new InetSocketAddress(address, port));
        // Port 0 asks the system for any free port, so the real port is read back into localPort,
        // which DatagramSocket.getLocalPort reports.
        localPort = socket.getLocalPort();
    }

    @Override
    protected void send(DatagramPacket p) throws IOException {
        socket.send(p);
        // The entry is added only after send returns, so a failed send records nothing; only the
        // offset..length slice of the buffer is decoded.
        SENT.add(p.getSocketAddress() + " " + new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8));
    }

    @Override
    protected void receive(DatagramPacket p) throws IOException {
        socket.receive(p);
    }

    @Override
    protected void close() {
        socket.close();
    }

    @Override
    public void setOption(int id, Object value) throws SocketException {
        // Option ids not listed here are ignored without error.
        if (id == SO_TIMEOUT) socket.setSoTimeout((Integer) value);
        else if (id == SO_BROADCAST) socket.setBroadcast((Boolean) value);
        else if (id == SO_REUSEADDR) socket.setReuseAddress((Boolean) value);
    }

    @Override
    public Object getOption(int id) throws SocketException {
        if (id == SO_BINDADDR) return socket.getLocalAddress();
        if (id == SO_TIMEOUT) return socket.getSoTimeout();
        if (id == SO_BROADCAST) return socket.getBroadcast();
        // Any option not handled here, such as SO_REUSEADDR, reads back as null.
        return null;
    }

    @Override
    protected int peek(InetAddress i) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int peekData(DatagramPacket p) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected void setTTL(byte ttl) {
    }

    @Override
    @Deprecated
    protected byte getTTL() {
        return 0;
    }

    @Override
    protected void setTimeToLive(int ttl) {
    }

    @Override
    protected int getTimeToLive() {
        return 0;
    }

    @Override
    protected void join(InetAddress a) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void leave(InetAddress a) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void joinGroup(SocketAddress a, NetworkInterface n) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void leaveGroup(SocketAddress a, NetworkInterface n) {
        throw new UnsupportedOperationException();
    }
}
