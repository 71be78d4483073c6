/*
 * Tracks devices on the local network from UDP broadcasts on port 20003. onCreate starts two
 * endless threads. The receiver parses each XML datagram into a name<#>address<#>type string,
 * drops text lacking the sender's first three octets, and records the device both in beans and in
 * the shared ArrayDevices list. The cleaner, every three seconds, clears online flags and removes
 * devices whose flag stayed false. Both threads post "refurbish" on the default EventBus after
 * changing a flag or the shared list.
 */
package com.share.ftp.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.share.util.ArrayDevices;
import com.socks.library.KLog;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;

public class SocketService extends Service {
    private DatagramSocket socket;
    /**
     * Synchronized because the receiver adds and the cleaner removes from separate threads;
     * lookups rely on OnLineDeviceBean.equals.
     */
    private List<OnLineDeviceBean> beans = Collections.synchronizedList(new ArrayList<OnLineDeviceBean>());
    /**
     * One parser serves every packet; parseDeviceInfo resets it through setInput on each call.
     */
    private XmlPullParser parser;
    private OnLineDeviceBean onLineDeviceBean;

    @Override
    public void onCreate() {
        super.onCreate();
        parser = Xml.newPullParser();
        //监听客户端发送过来的广播包
        new Thread(new ReceiveRunnable()).start();
        //清除长时间未收到广播的设备
        new Thread(new ClearRunnable()).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only beans is emptied on each start. A device still in ArrayDevices gets its bean back
        // on its next broadcast, and no refresh is posted for it.
        beans.clear();
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public String getSegmentHost(String ip){
        String host = "";
        try{
            String[] hosts = ip.split("\\.");
            host = hosts[0]+"."+hosts[1]+"."+hosts[2];
        }catch (Exception e){
            e.printStackTrace();
        }
        return host;
    }

    public String parseDeviceInfo(String xml) {
        StringBuilder sb = new StringBuilder();
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(is, "UTF-8");
            int eventtype = parser.getEventType();
            while (eventtype != XmlPullParser.END_DOCUMENT) {
                switch (eventtype) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("client")) {
                            String name = parser.getAttributeValue(null, "name");
                            sb.append(name);
                            sb.append("<#>");
                            String address = parser.getAttributeValue(null, "address");
                            sb.append(address);
                            sb.append("<#>");
                            String type = parser.getAttributeValue(null, "type");
                            if(type == null){
                                type = parser.getAttributeValue(null, "devicetype");
                            }
                            sb.append(type);
                        }
                        break;
                    default:
                        break;
                }
                eventtype = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 在线设备信息
     */
    private class OnLineDeviceBean {
        private String name = "";
        private String ip = "";
        private String type = "";
        private boolean onLine;

        OnLineDeviceBean(String name, String ip, String type, boolean onLine) {
            this.name = name;
            this.ip = ip;
            this.type = type;
            this.onLine = onLine;
        }

        @Override
        public String toString() {
            return "OnLineDeviceBean{" +
                    "name='" + name + '\'' +
                    ", ip='" + ip + '\'' +
                    ", type='" + type + '\'' +
                    ", onLine=" + onLine +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            // Matches on name, ip and type and ignores onLine, so contains and indexOf find a
            // device whatever its flag.
            return name.equals(((OnLineDeviceBean) obj).name) && ip.equals(((OnLineDeviceBean) obj).ip) && type.equals(((OnLineDeviceBean) obj).type);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isOnLine() {
            return onLine;
        }

        public void setOnLine(boolean online) {
            this.onLine = online;
        }
    }


    private class ReceiveRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // If binding fails, the outer catch ends the thread and no broadcast is ever
                // heard.
                socket = new DatagramSocket(20003);
                while (true) {
                    // 单个数据包出错不结束监听
                    try {
                        byte[] bytes = new byte[1024];
                        //创建接收的数据报
                        DatagramPacket packet = new DatagramPacket(bytes, 0, bytes.length);
                        //接收广播数据
                        socket.receive(packet);
                        String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        String deviceInfo = parseDeviceInfo(data.trim());
                        //只处理同一网段的设备
                        if(!deviceInfo.contains("<#>"+getSegmentHost(packet.getAddress().getHostAddress())+".")){
                            continue;
                        }
                        // The list's own lock keeps this iteration apart from other threads' adds
                        // and removes. Entries with this packet's address but another name are
                        // dropped, so a renamed device leaves no stale entry.
                        synchronized (ArrayDevices.get().getList()) {
                            Iterator<String> infoIterator = ArrayDevices.get().getList().iterator();
                            while (infoIterator.hasNext()) {
                                String deInfo = infoIterator.next();
                                if(deInfo.split("<#>")[1].equals(parseDeviceInfo(data).split("<#>")[1])&&!deInfo.split("<#>")[0].equals(parseDeviceInfo(data).split("<#>")[0])){
                                    infoIterator.remove();
                                    KLog.d("移除:"+deInfo);
                                }
                            }
                        }
                        String[] infos = deviceInfo.split("<#>");
                        // Text with fewer than three parts throws here, and the inner catch skips
                        // the packet.
                        onLineDeviceBean = new OnLineDeviceBean(infos[0], infos[1], infos[2], true);
                        // A known offline device is set online and announced. A new bean is added
                        // quietly, because the shared-list step below posts for it.
                        if (beans.contains(onLineDeviceBean)) {
                            OnLineDeviceBean bean = beans.get(beans.indexOf(onLineDeviceBean));
                            if(!bean.onLine){
                                bean.onLine = true;
                                EventBus.getDefault().post("refurbish");
                            }
                        } else {
                            beans.add(onLineDeviceBean);
                        }
                        if (!ArrayDevices.get().getList().contains(deviceInfo)) {
                            ArrayDevices.get().getList().add(deviceInfo);
                            EventBus.getDefault().post("refurbish");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清除长时间未收到广播的设备信息
     */
    private class ClearRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // 遍历副本，接收线程可同时更新列表
                    Iterator<OnLineDeviceBean> iterator = new ArrayList<>(beans).iterator();
                    while (iterator.hasNext()) {
                        OnLineDeviceBean bean = iterator.next();
                        // A pass clears the flag, and a broadcast before the next pass sets it
                        // again. A flag still false gets one 500 ms grace before removal, and each
                        // such device lengthens the pass by 500 ms.
                        if(bean.onLine){
                            bean.setOnLine(false);
                        } else {
                            //两次延时，比较下接收的方法中是不是比循环中提前执行
                            SystemClock.sleep(500);
                            if(!bean.onLine){
                                beans.remove(bean);
                                // Rebuilt in parseDeviceInfo's format so that the equal string in
                                // the shared list is removed.
                                String data =  bean.name + "<#>" + bean.ip + "<#>" + bean.type;
                                ArrayDevices.get().getList().remove(data);
                                EventBus.getDefault().post("refurbish");
                            }
                        }
                    }
                    SystemClock.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
