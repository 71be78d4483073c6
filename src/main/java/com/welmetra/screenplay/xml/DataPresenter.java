/*
 * Sends one-shot XML commands as UDP datagrams from a single process-wide instance. sendMessage
 * and sendKeyEvent only queue a message onto a background HandlerThread created on first use; the
 * message carries the category as what and the target IP as obj. HandlerCallback then builds the
 * XML with XmlHelper.createDataPlayer and sends it to ConstantUtils.Port. As a result, callers
 * never block on the network, and datagrams go out in queue order.
 */
package com.welmetra.screenplay.xml;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;

import com.welmetra.screenplay.tool.ConstantUtils;
import com.welmetra.screenplay.tool.NetworkManager;
import com.socks.library.KLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class DataPresenter {

    /**
     * 发送投屏开始结束的指令
     */
    private Handler handler;
    private DatagramSocket datagramSocket;
    private XmlHelper helper;

    /**
     * Translates a remote-control key into a category, for example KEYCODE_DPAD_UP to 1013; any
     * key not listed sends nothing.
     */
    public void sendKeyEvent(int keyCode, String ip) {
        KLog.d("发送遥控器：" + keyCode + "==" + ip);
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                sendMessage(DataPlayer.MESSAGE_MOUSE_CENTER, ip);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER: // 中间
                sendMessage(DataPlayer.MESSAGE_MOUSE_CENTER, ip);
                break;
            case KeyEvent.KEYCODE_DPAD_UP: // 上
                sendMessage(DataPlayer.MESSAGE_MOUSE_UP, ip);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN: // 下
                sendMessage(DataPlayer.MESSAGE_MOUSE_DOWN, ip);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT: // 左
                sendMessage(DataPlayer.MESSAGE_MOUSE_LEFT, ip);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
                sendMessage(DataPlayer.MESSAGE_MOUSE_RIGHT, ip);
                break;
        }
    }

    /**
     * The holder class is initialised on first access, so the instance is created lazily and
     * exactly once by the class loader.
     */
    public static DataPresenter get() {
        return DataHelper.presenter;
    }

    /**
     * Creates the thread, handler, XmlHelper and socket together on the first call; later calls
     * find handler set and reuse all of them.
     */
    private void checkHandler() {
        if (handler == null) {
            // 做一个工作消息队列
            HandlerThread handlerThread = new HandlerThread("udp_send_thread");
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper(), new HandlerCallback());
            this.helper = new XmlHelper();
            try {
                datagramSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送消息
     *
     * @param category
     * @param ip
     */
    public void sendMessage(int category, String ip) {
        checkHandler();
        // Pooled message; HandlerCallback reads what back as the category and obj as the host
        // string.
        Message message = Message.obtain();
        message.what = category;
        message.obj = ip;
        handler.sendMessage(message);
    }

    class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            int category = msg.what;
            String host = (String) msg.obj;
            String xml = helper.createDataPlayer(category);
            KLog.d("发送catrgory：" + category);
            KLog.d("发送指令：" + xml);
            KLog.d("发送对象：" + host);
            try {
                // Runs on udp_send_thread, so name resolution and sending stay off the caller's
                // thread; any failure is only printed and that message is dropped.
                InetAddress inetAddress = InetAddress.getByName(host);
                byte[] data = xml.getBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, ConstantUtils.Port);
                datagramSocket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true tells the Handler the message is consumed.
            return true;
        }
    }

    public void destory() {
        try {
            // Category 3000 goes to the subnet broadcast address, so any client listening on the
            // port there receives it.
            sendMessage(DataPlayer.MESSAGE_MOUSE_EXIT, NetworkManager.create().getBroadcastIP());
            KLog.d("通知所有客户端停止投屏");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class DataHelper {

        private static DataPresenter presenter = new DataPresenter();
    }


}
