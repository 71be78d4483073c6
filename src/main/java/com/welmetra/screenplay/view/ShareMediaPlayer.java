/*
 * Plays a remote video stream from a casting device onto this SurfaceView through the
 * GlRenderNative player, and tracks whether that device is still present. start stores the request
 * and posts message 0 (new session) or 1 (switch) to a private HandlerThread. On that thread,
 * handleMessage opens the stream, polls for the play-status callback and, on success, records the
 * device uuid in the static userPlayerAddress; stop posts message 2 to tear the stream down. A
 * heartbeat thread clears a static online flag every 10 s and ends the session when onLine has not
 * set it again. Native stream-break callbacks start a countdown that reopens the stream every 10
 * s, and results go out as EventPlayer and string events on EventBus.
 */
package com.welmetra.screenplay.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welmetra.screenplay.App;
import com.welmetra.screenplay.bus.EventPlayer;
import com.welmetra.screenplay.impl.BreakTrackCallback;
import com.welmetra.screenplay.impl.PlayStatusCallback;
import com.welmetra.screenplay.tool.AppCheck;
import com.welmetra.screenplay.tool.NetworkManager;
import com.welmetra.screenplay.xml.DataPlayer;
import com.socks.library.KLog;
import com.xtmedia.xtview.GlRenderNative;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class ShareMediaPlayer extends SurfaceView implements Handler.Callback, PlayStatusCallback, BreakTrackCallback, SurfaceHolder.Callback {
    /**
     * Native surface handle from SetVideoSurface; it stays -1 until the first surfaceCreated and,
     * being static, is shared by all instances.
     */
    private static long surfaceHandle = -1;
    /**
     * Host of the session being handled; set at the start of every handler message and compared by
     * onLine.
     */
    public static String userAddress = "";
    public static int workTag = DataPlayer.WORK_TAG_NORMAL;
    /**
     * Holds the uuid of the device whose stream opened successfully; empty means idle, which is
     * what isWorking tests.
     */
    public static StringBuilder userPlayerAddress = new StringBuilder();
    /**
     * Heartbeat flag: the heartbeat thread clears it every 10 s, and onLine sets it again while
     * the session's device still announces itself.
     */
    private static AtomicBoolean device_on_line = new AtomicBoolean(false);
    /**
     * Set only by stop, so the heartbeat can tell a requested end from a lost device; start clears
     * it.
     */
    private static AtomicBoolean active_stop_device = new AtomicBoolean(false);

    /**
     * Value returned by mediaLocalPlayEx and passed back to mediaLocalStop when the stream is
     * closed.
     */
    private int status;
    /**
     * Native stream handle from rtStartPlay; 0, -1, -2 and -3 are all treated as no open stream,
     * and every stop path resets it to 0.
     */
    private long rthandle;
    private DataPlayer dataPlayer;
    private static volatile Thread onLineThread;
    private Handler handler;
    /**
     * Last result of a native stop call, starting at -1; both timers read -1 as a stop that has
     * not completed.
     */
    private int state = -1;
    /**
     * Last status from the PlayStatus callback; waitPlayerResult treats 16 as playback started.
     */
    private int playerStatus = 0;
    /**
     * Shared by both timer helpers and cancelled by clear and by the stop thread.
     */
    private Timer timer;

    public ShareMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public synchronized static String getUserPlayerAddress() {
        return userPlayerAddress.toString();
    }

    public synchronized static void clearUserPlayerAddress() {
        KLog.d("hd", "清理投屏地址：" + userPlayerAddress);
        userPlayerAddress.delete(0, userPlayerAddress.length());
    }

    public synchronized static void addUserPlayerAddress(String address) {
        userPlayerAddress.append(address);
    }

    /**
     * True once a session's uuid is recorded, which makes start send a switch (1) instead of a new
     * start (0).
     */
    public synchronized static boolean isWorking() {
        return !TextUtils.isEmpty(getUserPlayerAddress());
    }

    public ShareMediaPlayer(Context context) {
        this(context, null);
    }

    public ShareMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        KLog.d("hd", "surfaceCreated");
        // Registers this view for PlayStatus callbacks, which waitPlayerResult depends on.
        GlRenderNative.setPlayStatusEnable(this);
        GlRenderNative.setStreamDownCallback(0, 10000);
        // surfaceHandle is the render target that mediaLocalPlayEx draws into, so playback can only begin
        // after this surface exists.
        surfaceHandle = GlRenderNative.SetVideoSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        KLog.d("hd", "尺寸改变：" + format + "==" + width + "==" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        KLog.d("hd", "播放销毁");
        if (breakStaremTimer != null) {
            breakStaremTimer.cancel();
        }
        // Closes the stream synchronously and drops the online flag, so the heartbeat loop ends at
        // its next check.
        compelStopUnicast(null);
        device_on_line.set(false);
        EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_STOP, NetworkManager.create().getBroadcastIP()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Quitting the looper ends the HandlerThread; clearing the field lets the next start
        // create a fresh one.
        if (handler != null) {
            handler.getLooper().quitSafely();
            handler = null;
        }
    }

    /**
     * Only queues work, so the blocking native calls run on the player thread. The online flag is
     * raised first so the new heartbeat does not end at once.
     */
    public synchronized void start(DataPlayer dataPlayer) {
        this.dataPlayer = dataPlayer;
        device_on_line.set(true);
        active_stop_device.set(false);
        checkHandler();
        // Example: a first request with an empty userPlayerAddress sends 0; a request while a uuid
        // is recorded sends 1, which stops and reopens.
        if (!isWorking()) {
            handler.sendEmptyMessage(0);
        } else {
            handler.sendEmptyMessage(1);
        }
        checkOnLineThread();
    }

    private synchronized void checkHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("ShareMediaPlayer");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message reads the dataPlayer stored by the latest start or stop, not the one
        // current when the message was sent.
        userAddress = dataPlayer.getHost();
        String url = getSource(dataPlayer);
        if (msg.what == 0) {
            KLog.d("hd", "开始投屏 " + dataPlayer.getWorkTag());
            workTag = dataPlayer.getWorkTag();
            startUnicast(userAddress, url);
        } else if (msg.what == 1) {
            KLog.d("hd", "模式或者源切换 ");
            changeUnicast(userAddress, url);
        } else if (msg.what == 2) {
            KLog.d("hd", "停止投屏 ");
            stopUnicast(userAddress);
            // Resetting userAddress makes later onLine calls fail the host match until a new
            // session starts.
            workTag = DataPlayer.WORK_TAG_NORMAL;
            userAddress = "";
        }
        return true;
    }

    /**
     * 每10秒检查一次
     */
    private void checkOnLineThread() {
        // join waits at most 10 ms and does not stop the previous thread; that thread exits at its
        // next check, once it is no longer onLineThread.
        if (onLineThread != null && onLineThread.isAlive()) {
            try {
                onLineThread.join(10);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                onLineThread = null;
            }
            KLog.d("hd", "心跳机制：" + device_on_line.get());
        }
        KLog.d("hd", "启动心跳机制");
        // Each pass clears the flag and sleeps 10 s; the loop continues only if onLine set the
        // flag again meanwhile. Example: with no announcement during the 10 s, the loop exits
        // after one pass.
        onLineThread = new Thread(() -> {
            while (device_on_line.get()) {
                device_on_line.set(false);
                SystemClock.sleep(10000);
                KLog.d("hd", "10秒检查一次在线");
                if (onLineThread != Thread.currentThread()) return; // a later start runs its own heartbeat
            }
            // An unrequested drop gets another 3 s of grace; a late onLine call restarts the
            // heartbeat instead of ending the session.
            if (!active_stop_device.get()) {    //非主动
                SystemClock.sleep(3000);
                if (onLineThread != Thread.currentThread()) return;
                if (device_on_line.get()) {
                    checkOnLineThread();
                } else {
                    KLog.d("hd", "投屏设备掉线：" + device_on_line.get() + "==" + handler);
                    EventBus.getDefault().post("设备掉线,本次投屏结束");
                    // Message 2 stops the stream on the player thread; once the handler is gone
                    // after detach, the app is reinitialised instead.
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    } else {
                        App.getApp().init();
                    }
                }
            } else {
                // A requested stop only announces the exit, because stop has already sent message
                // 2.
                EventBus.getDefault().post("退出投屏");
            }
        });
        onLineThread.start();
    }

    /**
     * The flag is set from each announcement: it becomes true only when the host matches the
     * session host and the uuid is recorded, so any other device's announcement sets it to false.
     */
    public synchronized void onLine(DataPlayer dataPlayer) {
        boolean contains = userPlayerAddress.toString().contains(dataPlayer.getUuid());
        device_on_line.set(dataPlayer.getHost().equals(userAddress) && contains);
        KLog.d("hd", "投屏设备是否在线：" + device_on_line.get() + "===" + contains + "===" + dataPlayer.getHost() + "==" + dataPlayer.getUuid() + "==" + userAddress + "==" + userPlayerAddress.toString());
    }

    /**
     * Only the device whose uuid is recorded can end the session; requests from other devices are
     * just logged, and nothing happens before the first start.
     */
    public synchronized void stop(DataPlayer dataPlayer) {
        KLog.d("hd", "停止投屏1 :" + getUserPlayerAddress() + "==" + dataPlayer.toString());
        if (handler != null) {
            KLog.d("hd", "停止投屏2");
            if (getUserPlayerAddress().contains(dataPlayer.getUuid())) {
                KLog.d("hd", "停止投屏3 ");
                // Set before the flag drops, so the heartbeat thread reports a requested exit
                // rather than a lost device.
                active_stop_device.set(true);
                this.dataPlayer = dataPlayer;
                device_on_line.set(false);
                handler.sendEmptyMessage(2);
            } else {
                KLog.d("hd", "停止投屏33 " + dataPlayer.getHost());
            }
        }
    }

    /**
     * Runs on the player thread and blocks for up to about 40 s in waitPlayerResult. The address
     * is cleared first, so isWorking reads false until this attempt succeeds.
     */
    private synchronized void startUnicast(String host, String url) {
        clearUserPlayerAddress();
        EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_BEGIN, host));
        setParams(dataPlayer);
        playerStatus = 0;
        rthandle = GlRenderNative.rtStartPlay(172, url, 19900, 0, new int[1]);
        KLog.d("hd", "开始投屏0 ：" + host + "==" + url + "==" + rthandle + "==" + dataPlayer.getUuid());
        if (rthandle == 0 || rthandle == -1 || rthandle == -2 || rthandle == -3) {
            KLog.d("hd", "开始投屏 失败2");
            EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_FAILD, host));
            compelStopUnicast(null);
        } else {
            GlRenderNative.rtRegisterDataBreakCallback(10000, this, 0);
            status = GlRenderNative.mediaLocalPlayEx(rthandle, surfaceHandle);
            KLog.d("hd", "开始投屏000 ");
            GlRenderNative.RequestIframeX(rthandle);//请求关键帧
            KLog.d("hd", "开始投屏1 url:" + url + "  rthandle:" + rthandle + " status:" + status + "  surfaceHandle:" + surfaceHandle);
            if (waitPlayerResult()) {
                KLog.d("hd", "开始投屏2 ");
                // Recording the uuid makes later start calls switch, and lets onLine and stop
                // match this device.
                addUserPlayerAddress(dataPlayer.getUuid());
                EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_SUCCESS, host));
            } else {
                KLog.d("hd", "开始投屏 失败1");
                EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_FAILD, host));
                compelStopUnicast(null);
            }
        }
    }

    private synchronized void changeUnicast(String host, String url) {
        // compelStopUnicast reports true after a synchronous stop, or false from its 1 s guard;
        // only true reopens the stream.
        compelStopUnicast(success -> {
            if (success) {
                startUnicast(host, url);
            } else {
                EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_FAILD, host));
                compelStopUnicast(null);
            }
        });
    }

    /**
     * Has no effect when no stream is open, so a repeated message 2 does nothing.
     */
    private synchronized void stopUnicast(String host) {
        KLog.d("hd", "投屏停止4 ：" + rthandle + "===" + host + "===" + (rthandle != 0 && rthandle != -1 && rthandle != -2 && rthandle != -3));
        if (rthandle != 0 && rthandle != -1 && rthandle != -2 && rthandle != -3) {
            KLog.d("hd", "投屏停止5 ");
            stopOrResetSo();
            clearUserPlayerAddress();
            KLog.d("hd", "投屏停止6 :" + "");
            EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_STOP, host));
        }
    }


    /**
     * Native teardown runs on its own thread, so the caller does not block; it stops the handle
     * taken here, so a start that follows keeps its own. With the launcher present, a 500 ms timer
     * reinitialises the app if state is still -1.
     */
    private synchronized void stopOrResetSo() {
        if (AppCheck.checkHasQMLauncher(getContext())) {
            KLog.d();
            addTimer();
        }
        long handle = rthandle;
        int playStatus = status;
        rthandle = 0;
        new Thread(() -> {
            try {
                KLog.d("hd", "投屏停止7 :" + playStatus);
                // state ends up holding the rtStopPlay result, which the 500 ms timer compares
                // with -1.
                state = GlRenderNative.mediaLocalStop(playStatus, handle);
                KLog.d("hd", "投屏停止8 " + state);
                state = GlRenderNative.rtStopPlay(handle);
                KLog.d("hd", "投屏停止9 " + state);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if a native call threw, cancelling the 500 ms reset timer unless it
                // has already fired.
                EventBus.getDefault().post("正常");
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
            }

        }).start();
    }

    /**
     * Fires once after 500 ms; if state still reads -1, it posts a notice, waits 1.5 s, then
     * reinitialises the app through App.init.
     */
    private void addTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state == -1) {
                    //强制初始化Player so
                    KLog.d("hd", "投屏停止10 ， 强制初始化so");
                    EventBus.getDefault().post("即将退出投屏");
                    SystemClock.sleep(1500);
                    App.getApp().init();
                }
                cancel();
            }
        }, 500);
    }

    /**
     * 本地画面断流 重点
     *
     * @param url
     */
    public synchronized void restartUnicast(String host, String url) {
        // Unlike startUnicast, it leaves userPlayerAddress in place, so the session still counts
        // as working while it reconnects; a failed open posts no event.
        EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_BEGIN, host));
        compelStopUnicast(success -> {
            if (success) {
                setParams(dataPlayer);
                playerStatus = 0;
                rthandle = GlRenderNative.rtStartPlay(172, url, 19900, 0, new int[1]);
                if (rthandle != 0 && rthandle != -1 && rthandle != -2 && rthandle != -3) {
                    status = GlRenderNative.mediaLocalPlayEx(rthandle, surfaceHandle);
                    GlRenderNative.RequestIframeX(rthandle);//请求关键帧
                    KLog.d("hd", "断流重点 url:" + url + "  rthandle:" + rthandle + " status:" + status + "  surfaceHandle:" + surfaceHandle);
                    if (waitPlayerResult()) {
                        EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_SUCCESS, host));
                    }
                }
            }
        });
    }


    /**
     * Stops synchronously on the calling thread. Example: with rthandle 0 the native calls are
     * skipped, and a listener still gets true at once.
     */
    private synchronized void compelStopUnicast(OnStopPlayListener listener) {
        KLog.d("hd", "结束投屏：" + rthandle);
        if (rthandle != 0 && rthandle != -1 && rthandle != -2 && rthandle != -3) {
            addCompleteTimer(listener);
            state = GlRenderNative.mediaLocalStop(status, rthandle);
            state = GlRenderNative.rtStopPlay(rthandle);
            clear();
        }
        if (listener != null) {
            listener.reportState(true);
        }
    }

    /**
     * Arms a 1 s guard only when a listener waits; if state is -1 by then, the handle is dropped
     * and the listener gets false.
     */
    private void addCompleteTimer(OnStopPlayListener listener) {
        if (listener != null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (state == -1) {
                        KLog.d("hd", "投屏停止失败");
                        clear();
                        listener.reportState(false);
                    }
                    cancel();
                }
            }, 1000);
        }
    }

    /**
     * Also sleeps 50 ms on the calling thread, which delays any start that follows this stop.
     */
    private void clear() {
        rthandle = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        SystemClock.sleep(50);
    }


    /**
     * Mode 1 and the default mode both set I-frame skipping, with opposite flags; mode 2 keeps
     * whatever setting the previous session left.
     */
    private synchronized void setParams(DataPlayer dataPlayer) {
        int mode = dataPlayer.getMode();
        KLog.d("setSyncInfo----------------------演示模式:" + mode);
        if (mode == 1) {
            KLog.d("hd", "媒体模式");
            GlRenderNative.setSyncInfo(true, 1, 2000000);
            GlRenderNative.MediaSkipToIFrame(false, 30);
        } else if (mode == 2) {
            KLog.d("hd", "手机模式");
            GlRenderNative.setSyncInfo(true, 1, 0);
        } else {
            KLog.d("hd", "演示模式");
            GlRenderNative.setSyncInfo(false, 1, 0);
            GlRenderNative.MediaSkipToIFrame(true, 30);
        }
    }

    /**
     * Polls every 200 ms, up to 200 times (about 40 s), on the calling thread; on timeout it stops
     * the stream itself.
     */
    private synchronized boolean waitPlayerResult() {
        for (int i = 0; i < 200; i++) {
            // The status is consumed by resetting it to 0, and each start resets it before
            // opening its stream, so a value from an earlier session cannot satisfy a later wait.
            if (playerStatus == 16) {
                playerStatus = 0;
                return true;
            }
            KLog.d("hd", "点播等待:" + i + "==" + i * 100 + "   所在线程:" + Thread.currentThread().getName());

            SystemClock.sleep(200);
        }
        compelStopUnicast(null);
        return false;
    }

    private String getSource(DataPlayer dataPlayer) {

        String host = dataPlayer.getHost();
        int type = dataPlayer.getType();
        if (host != null) {
            if (type == 2) {
                return "rtsp://" + host + ":8557/PSIA/Streaming/channels/2?videoCodecType=H.264";
            } else if (type == 3) {
                return "rtsp://" + host + ":8557/stream:h265";//H.265码流
            } else if (type == 4) {
                return host;
            } else {
                return "rtsp://" + host + ":1554/0";
            }
        } else {
            return "rtsp://" + dataPlayer.getHost() + ":1554/0";
        }
    }


    /**
     * 点播成功回调
     */

    @Override
    public void PlayStatus(int taskIndex, int status) {
        KLog.d("hd", "点播成功 taskIndex:" + taskIndex + " status:" + status);
        if (breakStaremTimer != null) {
            breakStaremTimer.cancel();
        }
        this.playerStatus = status;
    }


    /**
     * 断流回调
     *
     * @param taskIndex
     * @param trackIndex
     * @return
     */

    @Override
    public int breaktrack(int taskIndex, int trackIndex) {
        // Always returns 1. Work tag WORK_TAG_PUSH_VIDEO and phone sources never trigger a reconnect.
        if (dataPlayer == null || dataPlayer.getWorkTag() == DataPlayer.WORK_TAG_PUSH_VIDEO) {
            return 1;
        }
        KLog.d("hd", "断流重点");
        if (TextUtils.equals("moble", dataPlayer.getDevice()) || TextUtils.equals("android", dataPlayer.getDevice())) {
            KLog.d("hd", "手机源阻止重点");
            return 1;
        }
        breakStaremTimer.start();//计时10秒，重点10次
        return 1;

    }

    /**
     * Runs for 100 s with a tick every 10 s; the first tick fires at start, giving about ten
     * reconnect attempts before onFinish stops the stream and posts EVENT_STOP. A PlayStatus
     * callback cancels it.
     */
    private CountDownTimer breakStaremTimer = new CountDownTimer(10 * 10000, 10 * 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            KLog.d("hd", "正在进行重点" + millisUntilFinished);
            // restartUnicast blocks while it waits for playback, so it runs on the player thread.
            handler.post(() -> restartUnicast(dataPlayer.getHost(), getSource(dataPlayer)));
        }

        @Override
        public void onFinish() {
            KLog.d("hd", "点播次数结束");
            // Posted to the player thread, so the stop runs after any restart already queued.
            handler.post(() -> {
                compelStopUnicast(null);
                EventBus.getDefault().post(new EventPlayer(EventPlayer.EVENT_STOP, dataPlayer.getHost()));
            });
        }
    };

    /**
     * 停止成功接口
     */
    private interface OnStopPlayListener {
        void reportState(boolean success);
    }


}
