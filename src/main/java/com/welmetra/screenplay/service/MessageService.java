/*
 * Runs in the background to listen for UDP messages on two ports, answer each sender and hand some
 * messages to the UI. onCreate builds the shared XmlHelper and then submits both listeners to the
 * thread pool, so the helper already exists when the first packet arrives. The main listener
 * parses each packet into a DataPlayer, replies on the same port and then passes it to receive.
 * receive posts it on EventBus or launches MainActivity with it. The second listener only sends
 * replies and never reaches receive.
 */
package com.welmetra.screenplay.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.welmetra.screenplay.MainActivity;
import com.welmetra.screenplay.tool.AppBackground;
import com.welmetra.screenplay.tool.NetworkManager;
import com.welmetra.screenplay.view.ShareMediaPlayer;
import com.welmetra.screenplay.xml.DataPlayer;
import com.welmetra.screenplay.xml.XmlHelper;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import static com.welmetra.screenplay.tool.ConstantUtils.Port;

public class MessageService extends Service {
    /**
     * A cached pool starts a new thread for each submitted task, so each endless listener loop
     * holds its own thread for the life of the process.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    private XmlHelper helper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KLog.d("hd","MessageService服务启动");
        // Must be assigned before the two execute calls below, because both listener threads call
        // helper methods on every packet.
        helper = new XmlHelper();
        threadPool.execute(new SocketReceiverThread());
        threadPool.execute(new SocketReceiverThreadMobile());
    }

    /**
     * 保存日志本地文件
     */
    public void saveLogFile(String message) {
        // Appends the message followed by a blank line to one file per calendar day, named from
        // the yyyy-MM-dd pattern, in a folder named after the package under external storage. Any
        // error, such as storage being unavailable, is printed and swallowed, so callers never see
        // a failure.
        try {
            File parent = new File(Environment.getExternalStorageDirectory() + File.separator + getPackageName());
            String fileName = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) + ".txt";
            File file = new File(parent, fileName);
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // The true flag opens the file in append mode, so repeated calls on the same day add
            // to the file instead of overwriting it. The finally block closes the writer even when
            // a write fails.
            FileWriter fileWriter = new FileWriter(file, true);
            try {
                fileWriter.write(message);
                fileWriter.write("\r\n");
                fileWriter.write("\r\n");
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by category. A start message launches MainActivity when the app counts as
     * background and is otherwise posted on EventBus. A stop message is always posted. A pant
     * message is posted only when its host matches ShareMediaPlayer.userAddress. Any other
     * category is dropped.
     */
    private void receive(DataPlayer dataPlayer) {
        switch (dataPlayer.getCategory()) {
            case DataPlayer.MESSAGES_START:
                KLog.d("hd","接收到start消息 ："+dataPlayer.toString());
                //接收到启动消息
                //如果是后台运行，启动App
                if (AppBackground.isBackground()) {
                    //启动App
                    startApp(dataPlayer);
                } else {
                    //如果在前台运行,发送消息
                    EventBus.getDefault().post(dataPlayer);
                }
                break;
            case DataPlayer.MESSAGES_STOP:
                KLog.d("hd","接收到stop消息 ："+dataPlayer.toString());
                EventBus.getDefault().post(dataPlayer);
                break;
            case DataPlayer.MESSAGES_PANT:
                if (dataPlayer.getHost().equals(ShareMediaPlayer.userAddress)) {
                    EventBus.getDefault().post(dataPlayer);
                }
                break;
        }
    }

    /**
     * 启动App
     *
     */
    public void startApp(DataPlayer dataPlayer) {
        KLog.d("hd","启动App");
        // FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from a Service context,
        // which has no task of its own.
        Intent intent = new Intent(MessageService.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // The message travels as a Parcelable under the key "DataPlayer", so MainActivity must
        // read it back under that same key.
        bundle.putParcelable("DataPlayer", dataPlayer);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Listens on ConstantUtils.Port (20001). It is run by the thread pool's run call, so the
     * Thread subclass acts only as a Runnable.
     */
    class SocketReceiverThread extends Thread {
        @Override
        public void run() {
            super.run();
            DatagramSocket socket = null;
            try {
                // If binding fails here, socket stays null and the loop below retries the bind on
                // each pass.
                socket = new DatagramSocket(Port);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            while (true) {
                try {
                    if (socket == null) {
                        socket = new DatagramSocket(Port);
                    }
                    // The buffer holds 1024 bytes, and DatagramSocket.receive truncates longer
                    // datagrams to that size. The bytes are then decoded with the platform default
                    // charset.
                    byte[] inBuf = new byte[1024];
                    DatagramPacket inPack = new DatagramPacket(inBuf, inBuf.length);

                    socket.receive(inPack);
                    String message = new String(inPack.getData(), 0, inPack.getLength());
                    // Packets whose source address equals this device's own address, as reported
                    // by NetworkManager, are skipped without a reply, so the device ignores
                    // messages it sent itself.
                    if (inPack.getAddress().getHostAddress().equals(NetworkManager.create().getHostAddress())) {
                        KLog.d("hd","接收的IP与本地IP一致，无法工作："+inPack.getAddress().getHostAddress());
                        continue;
                    }
                    DataPlayer dataPlayer = helper.getDataPlayer(message, inPack.getAddress().getHostAddress());
                    // The reply is built from the parsed category and sent to the sender's address
                    // on the same port before receive runs, so the sender gets its answer before
                    // the UI handles the message.
                    String data = helper.createDataPlayer(dataPlayer.getCategory());
                    DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), Port);
                    socket.send(outPack);
                    //接收到消息处理方法
                    receive(dataPlayer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listens on port 20002 and replies on that port to the sender. Only categories 102, 201 and
     * 800 get a reply, built by createXmlMobile. Nothing from this socket is passed to receive.
     */
    class SocketReceiverThreadMobile extends Thread {
        @Override
        public void run() {
            super.run();
            DatagramSocket socket = null;
            try {
                // If this bind fails, control jumps to the outer catch and the thread ends, with
                // no retry as the other listener has.
                socket = new DatagramSocket(20002);
                byte[] inbuf = new byte[1024];
                final DatagramPacket inPack = new DatagramPacket(inbuf, inbuf.length);
                while (true) {
                    // 单条消息出错不结束监听
                    try {
                        socket.receive(inPack);
                        String message = new String(inPack.getData(), 0, inPack.getLength());
                        //按消息类型回复 102、201、800，解析失败时按内容匹配
                        try {
                            DataPlayer dataPlayer = helper.getDataPlayer(message, inPack.getAddress().getHostAddress());
                            if (dataPlayer.getCategory() == 102) {
                                String data = helper.createXmlMobile(102);
                                DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), 20002);
                                socket.send(outPack);
                            }
                            else if (dataPlayer.getCategory() == 201) {
                                String data = helper.createXmlMobile(201);
                                DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), 20002);
                                socket.send(outPack);
                            }
                            else if (dataPlayer.getCategory() == 800) {
                                String data = helper.createXmlMobile(800);
                                DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), 20002);
                                socket.send(outPack);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // When parsing fails, the raw text is matched by substring in the
                            // order 102, 201, 800. For example, a message containing both "102"
                            // and "800" gets only the 102 reply.
                            if (message.contains("102")) {
                                String data = helper.createXmlMobile(102);
                                DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), 20002);
                                socket.send(outPack);
                            }
                            else if (message.contains("201")) {
                                String data = helper.createXmlMobile(201);
                                DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), 20002);
                                socket.send(outPack);
                            }
                            else if (message.contains("800")) {
                                String data = helper.createXmlMobile(800);
                                DatagramPacket outPack = new DatagramPacket(data.getBytes(), data.getBytes().length, inPack.getAddress(), 20002);
                                socket.send(outPack);
                            }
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

}
