/*
 * Tracks, through UDP broadcasts, which other devices on the local network report themselves as
 * working, and decides from that whether this device may work. Three loops share the static peer
 * list. One broadcasts this device's working flag, player address and IP every second. One
 * receives peers' broadcasts and keeps only those reporting as working. One drops peers that sent
 * nothing between two three-second checks. The static allowWorking reads that list and allows work
 * only when this device's IPv4 address is numerically higher than every relevant working peer's.
 * Sockets and list are static, so every instance and every allowWorking caller share them.
 */
package com.welmetra.screenplay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welmetra.screenplay.tool.NetworkManager;
import com.welmetra.screenplay.view.ShareMediaPlayer;
import com.socks.library.KLog;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 局域网设备监听服务
public class LimitDeviceService extends Service {
    /**
     * The synchronized wrapper guards single calls only; every iteration over it locks the list
     * itself, as allowWorking and the online check do.
     */
    private static List<LimitDeviceBean> beanList = Collections.synchronizedList(new ArrayList<>());
    private final String tag = LimitDeviceService.class.getSimpleName();
    private static final int LIMIT_DEVICE_SEND_PORT = 30914;
    private static final int LIMIT_DEVICE_RECEIVE_PORT = 30915;
    // 广播地址; the tests and the start example point it at a loopback address
    public static String BROADCAST_ADDRESS = "255.255.255.255";
    /**
     * Null means not opened yet or already closed; allowWorking refuses whenever either socket is
     * null.
     */
    private static DatagramSocket sendDatagramSocket;
    private static DatagramSocket receiveDatagramSocket;
    private String localIP;
    private ExecutorService executor;

    public LimitDeviceService() {
        super();
        // Three threads, one for each loop that onCreate starts, so no loop waits for a free
        // thread.
        executor = Executors.newFixedThreadPool(3);
    }

    public static synchronized boolean allowWorking(@Nullable String usingUID) {
        try {
            // Refuses until both sockets are open, then allows straight away when no working peer
            // is known.
            if (sendDatagramSocket == null || receiveDatagramSocket == null) return false;
            if (beanList.isEmpty()) return true;
            long currentIp = ipValue(NetworkManager.create().getHostAddress());
            final List<Long> allIps = new ArrayList<>();
            synchronized (beanList) {
                // With a non-empty usingUID, only peers whose masterTag is a substring of it are
                // counted; a null or empty usingUID counts every peer.
                for (LimitDeviceBean deviceBean : beanList) {
                    // 计算被限制的设备（因为正在被使用而限制了本机的使用）
                    if (!TextUtils.isEmpty(usingUID) && !usingUID.contains(deviceBean.getMasterTag())) continue;
                    allIps.add(ipValue(deviceBean.getSlaveIp()));
                }
            }
            // Returns true when the filter left no peer, so a working device with an unrelated tag
            // never blocks this one.
            if (allIps.isEmpty()) return true;
            // 降序排序
            Collections.sort(allIps, (o1, o2) -> o1 <= o2 ? 1 : -1);
            // 如果当前设备的IP比其他设备IP高，就允许播放
            if (currentIp > allIps.get(0)) return true;
            return false;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            beanList.clear();
            return false;
        }
    }

    // IPv4 地址按各段数值比较
    private static long ipValue(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) value = value * 256 + Long.parseLong(part);
        return value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sockets are opened before the loops start; each loop also calls its init method on every
        // pass, so a socket that failed to open here is retried.
        initSendSocket();
        initReceiveSocket();
        executor.execute(new LimitSendRunnable());
        executor.execute(new LimitReceiveRunnable());
        executor.execute(new LimitCheckOnLineRunnable());
    }

    private synchronized void initReceiveSocket() {
        try {
            // The isShutdown check stops a loop still running after onDestroy from reopening a
            // socket.
            if (receiveDatagramSocket == null && !executor.isShutdown()) {
                receiveDatagramSocket = new DatagramSocket(LIMIT_DEVICE_RECEIVE_PORT);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private synchronized void initSendSocket() {
        try {
            if (sendDatagramSocket == null && !executor.isShutdown()) {
                sendDatagramSocket = new DatagramSocket(LIMIT_DEVICE_SEND_PORT);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        try {
            // 先停止线程，循环不再重建 socket
            executor.shutdownNow();
            beanList.clear();
            // Closing the sockets makes a receive blocked in the receive loop throw, so that
            // thread reaches its isShutdown check and ends. Nulling them makes allowWorking refuse
            // and lets a later onCreate reopen them.
            sendDatagramSocket.disconnect();
            receiveDatagramSocket.disconnect();
            sendDatagramSocket.close();
            receiveDatagramSocket.close();
            sendDatagramSocket = null;
            receiveDatagramSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LimitCheckOnLineRunnable implements Runnable {
        @Override
        public void run() {
            while (!executor.isShutdown()) {
                try {
                    // An empty list needs no marking, so the loop only waits for the next round.
                    if (beanList.isEmpty()) { SystemClock.sleep(3 * 1000); continue; }
                    synchronized (beanList) {
                        Iterator<LimitDeviceBean> iterator = beanList.iterator();
                        while (iterator.hasNext()) {
                            LimitDeviceBean deviceBean = iterator.next();
                            // Two-phase expiry: a peer is marked offline here and removed on the
                            // next pass unless a broadcast set it back online in between, so a
                            // silent peer is dropped after three to six seconds.
                            if (deviceBean.onLine) {
                                deviceBean.setOnLine(false);
                            } else {
                                KLog.d("hd" + tag, "移除掉线设备：" + deviceBean);
                                iterator.remove();
                            }
                        }
                    }
                    SystemClock.sleep(3 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class LimitReceiveRunnable implements Runnable {
        @Override
        public void run() {
            while (!executor.isShutdown()) {
                try {
                    initReceiveSocket();
                    // Datagrams longer than 512 bytes are cut to the buffer size; the truncated
                    // JSON then fails to parse and the exception is only logged.
                    byte[] result = new byte[512];
                    DatagramPacket receivePacket = new DatagramPacket(result, result.length);
                    receiveDatagramSocket.receive(receivePacket);
                    String jsonData = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    // Re-encodes the text to UTF-8, decodes it again with the default charset,
                    // then trims surrounding whitespace before parsing.
                    jsonData = new String(jsonData.getBytes("UTF-8")).trim();
                    LimitDeviceBean receiveBean = new Gson().fromJson(jsonData, LimitDeviceBean.class);
                    // Skips this device's own broadcasts. localIP is written by the send loop and
                    // stays null until that loop's first pass, and until then no packet matches.
                    if (receiveBean.slaveIp.equals(localIP)) continue;
                    // contains and indexOf use equals, which compares slaveIp only, so one entry
                    // is kept per address.
                    if (beanList.contains(receiveBean)) {
                        // 更新在线设备参数,并更新是否在使用信息
                        if (!receiveBean.isWorking) {
                            beanList.remove(receiveBean);
                        } else {
                            LimitDeviceBean deviceBean = beanList.get(beanList.indexOf(receiveBean));
                            deviceBean.onLine = true;
                            // The stored entry's isWorking is not refreshed here, because a peer
                            // that stops working is removed in the branch above.
                            deviceBean.masterTag = receiveBean.masterTag;
                        }
                    } else {
                        // 只存储正在使用的设备类型
                        if (receiveBean.isWorking) {
                            beanList.add(receiveBean);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class LimitSendRunnable implements Runnable {
        @Override
        public void run() {
            while (!executor.isShutdown()) {
                try {
                    initSendSocket();
                    localIP = NetworkManager.create().getHostAddress();
                    String broadIp = ("192.168.43.1".equals(localIP)) ? "192.168.43.255" : BROADCAST_ADDRESS;
                    LimitDeviceBean sendBean = new LimitDeviceBean(ShareMediaPlayer.isWorking(), ShareMediaPlayer.getUserPlayerAddress(), localIP);
                    String jsonData = new Gson().toJson(sendBean);
                    byte[] sendArray = jsonData.getBytes();
                    // The length comes from the UTF-8 encoding while the bytes come from the
                    // default charset; the two match when the default is UTF-8 or the JSON is
                    // plain ASCII.
                    int sendLength = jsonData.getBytes("UTF-8").length;
                    // 向指定端口发送信息
                    InetAddress inetAddress = InetAddress.getByName(broadIp);
                    DatagramPacket sendPacket = new DatagramPacket(sendArray, sendLength, inetAddress, LIMIT_DEVICE_RECEIVE_PORT);
                    // Goes from the send port to the receive port, where the receive loop on each
                    // device on the network picks it up.
                    sendDatagramSocket.send(sendPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try so a failed send still waits one second before the next attempt.
                SystemClock.sleep(1 * 1000);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gson maps the field names isWorking, masterTag, slaveIp and onLine to and from the JSON
     * text. onLine goes out as true in every broadcast, so received peers start online.
     */
    private static class LimitDeviceBean implements Serializable {
        private boolean isWorking = false;
        private String masterTag = "";
        private String slaveIp = "";
        private boolean onLine = true;

        LimitDeviceBean(boolean isWorking, String masterTag, String slaveIp) {
            this.isWorking = isWorking;
            this.masterTag = masterTag;
            this.slaveIp = slaveIp;
        }

        @Override
        public String toString() {
            return "LimitDeviceBean{" +
                    "isWorking=" + isWorking +
                    ", masterTag='" + masterTag + '\'' +
                    ", slaveIp='" + slaveIp + '\'' +
                    ", onLine=" + onLine +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            // 仅仅判断Ip地址
            LimitDeviceBean sourceBean = (LimitDeviceBean) obj;
            // Only slaveIp decides equality, so list lookups treat two reports from one address as
            // the same peer whatever their other fields.
            return slaveIp.equals(sourceBean.slaveIp);
        }

        public boolean isWorking() {
            return isWorking;
        }

        public void setWorking(boolean working) {
            isWorking = working;
        }

        public String getMasterTag() {
            return masterTag;
        }

        public void setMasterTag(String masterTag) {
            this.masterTag = masterTag;
        }

        public String getSlaveIp() {
            return slaveIp;
        }

        public void setSlaveIp(String slaveIp) {
            this.slaveIp = slaveIp;
        }

        public boolean isOnLine() {
            return onLine;
        }

        public void setOnLine(boolean onLine) {
            this.onLine = onLine;
        }
    }
}
