/*
 * Runs the full-screen home screen of a screen-casting receiver, showing the device name, the
 * address, a download QR code, per-platform tips and the VIP state. It starts the message and HTTP
 * services and asks the presenter for VIP info on every resume. responseVipInfo then starts or
 * stops LimitDeviceService, and the hasLimitDeviceService flag records that state. While the
 * activity is started, EventBus delivers cast messages (DataPlayer), string events and player
 * results (EventPlayer), and the limit flag gates which senders may cast. All dialogs go through
 * the single baseDialog field and showDialog, so each new dialog replaces the reference to the
 * previous one.
 */
package com.welmetra.screenplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.share.FTPActivity;
import com.welmetra.screenplay.bus.EventPlayer;
import com.welmetra.screenplay.bus.RxConstant;
import com.welmetra.screenplay.dialog.ApplyVipDialog;
import com.welmetra.screenplay.dialog.BaseDialog;
import com.welmetra.screenplay.dialog.CustomDeviceNameDialog;
import com.welmetra.screenplay.dialog.LimitDeviceDialog;
import com.welmetra.screenplay.dialog.NetSettingDialog;
import com.welmetra.screenplay.mvp.presenter.ApplyVipPresenter;
import com.welmetra.screenplay.mvp.view.ApplyVipView;
import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;
import com.welmetra.screenplay.retrofit.entity.VipInfo;
import com.welmetra.screenplay.service.HttpClientService;
import com.welmetra.screenplay.service.LimitDeviceService;
import com.welmetra.screenplay.service.MessageService;
import com.welmetra.screenplay.tool.AppCheck;
import com.welmetra.screenplay.tool.AutoCheckUpdate;
import com.welmetra.screenplay.tool.Config;
import com.welmetra.screenplay.tool.EncodingUtils;
import com.welmetra.screenplay.tool.LoaderConfig;
import com.welmetra.screenplay.tool.NetworkManager;
import com.welmetra.screenplay.tool.PlayRecordHelper;
import com.welmetra.screenplay.tool.cache.VIPHelper;
import com.welmetra.screenplay.view.ShareMediaPlayer;
import com.welmetra.screenplay.xml.DataPlayer;
import com.welmetra.screenplay.xml.DataPresenter;
import com.socks.library.KLog;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity implements ApplyVipView {
    private ImageView image;
    private ImageView ivLogo;

    private TextView deviceName;
    private TextView deviceAddress;
    private TextView tvTip;

    private RadioGroup radioGroup;
    private RadioButton radioPC;
    private RadioButton radioAndroid;
    private RadioButton radioiOS;
    private Button changFile, btnUpdateName;

    private ProgressBar progress;
    private LinearLayout shareshow, linBottomBar, linVIP;
    private ShareMediaPlayer mediaPlayer;
    private BaseDialog baseDialog;
    private ImageView ivVipStateIcon;
    private TextView tvVipHintContent;
    private TextView tvVipBottomContent;
    /**
     * Computed once when the activity is constructed; when true, the bottom bar, the file and
     * rename buttons and the VIP panel are hidden, the VIP state is never refreshed and
     * needLimitDevice always returns false.
     */
    private boolean hasLauncher = AppCheck.checkHasQMLauncher(App.getApp());
    private VIPHelper VIPHelper = new VIPHelper();
    private ApplyVipPresenter presenter = new ApplyVipPresenter();
    /**
     * True only between startLimitService and stopLimitService, so the service is started or
     * stopped once per change; the cast handlers read it to decide whether to ask the service
     * about a sender.
     */
    private AtomicBoolean hasLimitDeviceService = new AtomicBoolean(false);
    /**
     * True while a limit dialog is showing, so a second refusal dismisses the first dialog before
     * showing a new one.
     */
    private AtomicBoolean showLimitDialog = new AtomicBoolean(false);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // The presenter is attached before any request is made, so its callbacks into this view
        // find it ready.
        presenter.attachView(this);
        initService();
        initView();
        setTextValue();

        AutoCheckUpdate.getCheckUpdate().startCheckUpdate(this, null);
    }

    private void initService() {
        startService(new Intent(this, MessageService.class));
        startService(new Intent(this, HttpClientService.class));
    }


    @SuppressLint("StringFormatMatches")
    public void initView() {

        changFile = findViewById(R.id.chang_file);
        btnUpdateName = findViewById(R.id.btnUpdateName);

        shareshow = findViewById(R.id.shareshow);
        progress = findViewById(R.id.progress);
        mediaPlayer = findViewById(R.id.media_player);
        image = findViewById(R.id.qrcode);
        ivLogo = findViewById(R.id.ivLogo);
        ivLogo.setVisibility("dangbei".equals(BuildConfig.FLAVOR) ? View.VISIBLE : View.GONE);
        if ("dangbei".equals(BuildConfig.FLAVOR)) {
            ivLogo.setImageResource(R.mipmap.splash_logo);
        }

        deviceName = findViewById(R.id.shareshow_device_name);
        deviceAddress = findViewById(R.id.shareshow_device_address);

        radioGroup = findViewById(R.id.radio);
        radioPC = findViewById(R.id.radio_pc);
        radioAndroid = findViewById(R.id.radio_android);
        radioiOS = findViewById(R.id.radio_ios);
        linBottomBar = findViewById(R.id.linBottomBar);
        tvTip = findViewById(R.id.shareshow_tip);
        linVIP = findViewById(R.id.linVIP);
        ivVipStateIcon = findViewById(R.id.ivVipStateIcon);
        tvVipHintContent = findViewById(R.id.tvVipHintContent);
        tvVipBottomContent = findViewById(R.id.tvVipBottomContent);

        // Each choice rebuilds the tip from its own format string, with the device name passed as
        // both format arguments and the VIP hint appended when it applies.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_pc) {
                tvTip.setText(withVipHint(String.format(getResources().getString(R.string.shareshow_pc_tip), Config.getSingle().getDeviceName(), Config.getSingle().getDeviceName())));
            } else if (checkedId == R.id.radio_android) {
                tvTip.setText(withVipHint(String.format(getResources().getString(R.string.shareshow_android_tip), Config.getSingle().getDeviceName(), Config.getSingle().getDeviceName())));
            } else if (checkedId == R.id.radio_ios) {
                tvTip.setText(withVipHint(String.format(getResources().getString(R.string.shareshow_ios_tip), Config.getSingle().getDeviceName(), Config.getSingle().getDeviceName())));
            }
        });
        // Checking follows focus, so moving the remote's focus across the buttons switches the tip
        // without a click.
        radioPC.setOnFocusChangeListener((v, hasFocus) -> radioPC.setChecked(hasFocus));

        radioAndroid.setOnFocusChangeListener((v, hasFocus) -> radioAndroid.setChecked(hasFocus));
        radioiOS.setOnFocusChangeListener((v, hasFocus) -> radioiOS.setChecked(hasFocus));

        linBottomBar.setVisibility(hasLauncher ? View.GONE : View.VISIBLE);
        changFile.setVisibility(hasLauncher ? View.GONE : View.VISIBLE);
        btnUpdateName.setVisibility(hasLauncher ? View.GONE : View.VISIBLE);
        linVIP.setVisibility(hasLauncher ? View.GONE : View.VISIBLE);

    }

    /**
     * Outside the launcher, adds the VIP hint after a blank line, prefixed with "5.".
     */
    private String withVipHint(String hint) {
        return hasLauncher ? hint : hint + "\n\n5." + getResources().getString(R.string.main_vip_hint);
    }

    @SuppressLint("StringFormatMatches")
    public void setTextValue() {
        // Always resets the tip to the PC text, whichever radio button is checked; this also runs
        // again on every network change.
        tvTip.setText(withVipHint(String.format(getResources().getString(R.string.shareshow_pc_tip),
                Config.getSingle().getDeviceName(), Config.getSingle().getDeviceName())));
        TextView tvVersion = findViewById(R.id.telphone);
        tvVersion.setText(String.format(getString(R.string.shareshow_telphone), BuildConfig.VERSION_NAME));
        // The address is shown at once; the QR code is built later, when the Wi-Fi parameters
        // arrive, and the callback hops to the UI thread before it touches the image view.
        String hostAddress = NetworkManager.create().getHostAddress();
        deviceAddress.setText(String.format(getResources().getString(R.string.shareshow_device_address), hostAddress));
        NetworkManager.create().asyncGetWifiParams(value -> runOnUiThread(() -> {
            // The Wi-Fi value becomes the query string of the download page; the URL is encoded as
            // a 600x600 QR code with the app logo in the middle.
            String downloadUrl = "http://www.vendor.example/download/index.html?" + value;
            KLog.d("download === " + downloadUrl);
            Bitmap qrCode = EncodingUtils.createQRCode(downloadUrl, 600, 600, BitmapFactory.decodeResource(getResources(), R.mipmap.logo));
            image.setImageBitmap(qrCode);
        }));

        updateVipState();

    }

    private void updateVipState() {
        // With hasOverdue returning (first, (flag, info)): a trial user gets the crown icon and
        // trial texts; otherwise (false, (true, info)) shows info's expiry time, and any other
        // combination, such as (true, ...) or (false, (false, ...)), shows the expired text.
        if (!hasLauncher) {
            //试用用户
            boolean tryOut = VIPHelper.hasTryOut();
            Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> overdue = VIPHelper.hasOverdue();

            KLog.d("hd", "打印vip信息：" + overdue.first + "==" + overdue.second.first + "==" + overdue.second.second);

            ivVipStateIcon.setImageResource(tryOut ? R.mipmap.vip_big_crown : R.mipmap.vip_identity);
            tvVipHintContent.setText(tryOut ? getString(R.string.try_out_vip_hint) : (!overdue.first && overdue.second.first ? String.format(getString(R.string.vip_overdue), overdue.second.second.getExpireTime()) : getString(R.string.vip_has_overdue)));
            tvVipBottomContent.setText(tryOut ? R.string.try_out_vip : R.string.vip_renew);
        }
    }

    public void startChnageFile() {
        if (!hasLauncher) {
            Intent intent = new Intent(MainActivity.this, FTPActivity.class);
            intent.putExtra("devicesName", Config.getSingle().getDeviceName());
            // Request code 200; onActivityResult does not read the result, it only clears the
            // intent.
            startActivityForResult(intent, 200);
        }
    }

    public void changeFile(final View view) {
        startChnageFile();
    }

    public synchronized void updateName(final View view) {
        // The dialog's callback recreates the activity, which runs onCreate again so the new name
        // appears in every text.
        baseDialog = new CustomDeviceNameDialog(this::recreate);
        showDialog("device_name");
    }

    public synchronized void updateVersion(final View view) {
        AutoCheckUpdate.getCheckUpdate().startCheckUpdate(this, value -> runOnUiThread(() -> {
            // A false value means the check found no newer version, so a toast says the app is up
            // to date.
            if (!value) {
                Toast.makeText(App.getApp(), "当前已经是最新版本", Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * 关于Vip
     */
    @SuppressLint("CheckResult")
    public void onAboutVip(View v) {
        // The view stays disabled while five one-second ticks run (emitted at 0 to 4 s), so it is
        // re-enabled about 4 s later on completion or at once on error; the tick values are
        // ignored and aboutVip runs once at subscription.
        v.setEnabled(false);
        try {
            Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(5)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> aboutVip())
                    .subscribe(aLong -> {
                    }, throwable -> v.setEnabled(true), () -> v.setEnabled(true));
        } catch (Exception e) {
            // Only exceptions thrown while subscribing reach this catch, and it re-enables the
            // view.
            e.printStackTrace();
            v.setEnabled(true);
        }

    }

    private void aboutVip() {
        // After 500 ms: on the outer network, a trial user triggers tryOutVip, while anyone else
        // gets the apply dialog, whose callback re-requests VIP info; without the outer network,
        // the network setting dialog is shown instead.
        new Handler().postDelayed(() -> {
            if (App.netState == Constant.NetState.OUTER_NET) {
                if (VIPHelper.hasTryOut()) {
                    presenter.tryOutVip();
                } else {
                    baseDialog = new ApplyVipDialog(aBoolean -> presenter.requestVipInfo());
                    showDialog("apply_vip");
                }
            } else {
                showNetSettingDialog(NetSettingDialog.SYSTEM_NET_ERROR);
            }
        }, 500);
    }

    private void showNetSettingDialog(int type) {
        baseDialog = new NetSettingDialog(type);
        showDialog("set_net");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replaces the intent with an empty one, so the delayed block in onResume finds no
        // DataPlayer extra and does not restart an old cast.
        setIntent(new Intent());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop mean the three subscribers receive events
        // only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KLog.d("hd", "onNewIntent");
        // The next onResume reads the DataPlayer extra from this intent and resumes casting to its
        // host.
        setIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        KLog.d("hd", "onResume");
        // Network state is re-checked only when the last known state is no network.
        if (App.netState == Constant.NetState.NOT_NET) {
            App.getApp().checkNetState();
        }
        // Runs 1 s later, so getIntent returns whatever intent is current at that moment;
        // onNewIntent or onActivityResult may have replaced it in the meantime.
        new Handler().postDelayed(() -> {
            KLog.d("async init start ");
            LoaderConfig.read(MainActivity.this, deviceName, deviceAddress);
            MobclickAgent.onResume(this);
            DataPlayer data = getIntent().getParcelableExtra("DataPlayer");
            if (data != null) {
                KLog.d(data.getHost());
                KLog.d("hd", "重新开始投屏：" + data.getHost());
                mediaPlayer.start(data);
            }
            KLog.d("async init end ");

        }, 1000);

        KLog.d("hd", "查询vip信息");
        // The reply arrives in responseVipInfo, which may start the limit service again after
        // onPause stopped it.
        presenter.requestVipInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Device limiting runs only while the activity is in the foreground.
        stopLimitService();
        MobclickAgent.onPause(this);
        ShareMediaPlayer.clearUserPlayerAddress();

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // The view is detached before destruction, so late presenter callbacks do not reach a dead
        // activity.
        presenter.detachView();
        super.onDestroy();
    }

    /**
     * Returns true unless the launcher is present or the VIP state for the given end time is
     * (false, (true, ...)), the same state that shows an expiry date in updateVipState.
     */
    private boolean needLimitDevice(long end) {
        Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> pair = VIPHelper.hasOverdue(end);
        return !hasLauncher && (pair.first || !pair.second.first);
    }

    /**
     * The result of recording this play (uuid, mode, timestamp) decides whether a START may go
     * ahead even when limiting applies.
     */
    private boolean isCommercialUse(DataPlayer data) {
        return PlayRecordHelper.getSingle().addPlayRecor(data.getUuid(), data.getMode(), data.getTimeStamp());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DataPlayer data) {
        int category = data.getCategory();
        KLog.d("hd", "投屏消息：" + category);
        // Categories other than these three are ignored.
        switch (category) {
            case DataPlayer.MESSAGES_PANT:
                needLimitDevice(data.getTimeStamp());
                // While the limit service runs, only senders it allows go online; any other sender
                // is stopped and the limit dialog is shown.
                if (hasLimitDeviceService.get()) {
                    if (LimitDeviceService.allowWorking(data.getUuid())) {
                        mediaPlayer.onLine(data);
                    } else {
                        //拦截不能同时投屏的设备
                        showNotWorkingDialog();
                        mediaPlayer.stop(data);
                    }
                } else {
                    mediaPlayer.onLine(data);
                }
                break;
            case DataPlayer.MESSAGES_START:
                // A START is refused when limiting applies and the play record does not allow it;
                // otherwise any open dialog is closed before the start.
                if (needLimitDevice(data.getTimeStamp())
                        && !isCommercialUse(data)) {
                    showNotWorkingDialog();
                } else {
                    closeDialog();
                    if (hasLimitDeviceService.get()) {
                        if (LimitDeviceService.allowWorking(data.getUuid())) {
                            //允许投屏
                            DataPresenter.get().sendMessage(DataPlayer.MESSAGES_START, data.getHost());
                            mediaPlayer.start(data);
                        } else {
                            mediaPlayer.stop(data);
                            showNotWorkingDialog();
                        }
                    } else {
                        DataPresenter.get().sendMessage(DataPlayer.MESSAGES_START, data.getHost());
                        mediaPlayer.start(data);
                    }
                }
                break;
            case DataPlayer.MESSAGES_STOP:
                mediaPlayer.stop(data);
                DataPresenter.get().sendMessage(DataPlayer.MESSAGES_START, data.getHost());
                break;
        }
    }

    private synchronized void showNotWorkingDialog() {
        // The previous limit dialog is dismissed with state loss allowed, so this also works after
        // the instance state has been saved.
        if (showLimitDialog.get()) {
            baseDialog.dismissAllowingStateLoss();
        }
        showLimitDialog.set(true);
        // Closing the dialog clears the flag; a true answer runs the VIP flow with linVIP as the
        // view, so that panel is disabled during it.
        baseDialog = new LimitDeviceDialog(aBoolean -> {
            showLimitDialog.set(false);
            if (aBoolean) {
                onAboutVip(linVIP);
            }
        });
        // If the dialog could not be shown, the flag is reset and a short toast carries the hint
        // instead.
        if (!showDialog("limit")) {
            showLimitDialog.set(false);
            Toast.makeText(this, getResources().getString(R.string.limit_hint), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean showDialog(String tag) {
        // Shows the dialog currently in baseDialog only if it is not added, visible or resumed,
        // and returns whether it was shown; callers assign a fresh dialog first, so this normally
        // shows it.
        if (!baseDialog.isAdded() && !baseDialog.isVisible() && !baseDialog.isResumed()) {
            baseDialog.show(getFragmentManager(), tag);
            return true;
        }
        return false;
    }

    private void closeDialog() {
        // Any exception from dismiss is only printed, so closing never breaks the START path.
        try {
            if (baseDialog != null) {
                baseDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        switch (event) {
            case RxConstant.NETWORK_CHANGE:
                // A network change rebuilds the tip, the address and the QR code.
                setTextValue();
                break;
            case "正常":
                ShareMediaPlayer.clearUserPlayerAddress();
                //关闭按钮机器，回到主界面就退出
                if (AppCheck.checkHasQMLauncher(MainActivity.this)) {
                    finish();
                }
            case "refurbish":

                break;
            default:
                // Any other string is shown to the user as a toast.
                Toast.makeText(MainActivity.this, event, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventPlayer event) {
        KLog.d("点播状态：" + event.getResult() + "==" + event.getAddress());
        // BEGIN shows the spinner; SUCCESS hides both the spinner and the home panel; FAILD and
        // STOP bring the panel back; EXIT destroys the presenter.
        if (event.getResult() == EventPlayer.EVENT_BEGIN) {
            KLog.d("点播开始");
            progress.setVisibility(View.VISIBLE);
        } else if (event.getResult() == EventPlayer.EVENT_SUCCESS) {
            KLog.d("点播成功");
            progress.setVisibility(View.GONE);
            shareshow.setVisibility(View.GONE);
        } else if (event.getResult() == EventPlayer.EVENT_FAILD) {
            KLog.d("点播失败");
            progress.setVisibility(View.GONE);
            shareshow.setVisibility(View.VISIBLE);
            Toast.makeText(this, "点播失败", Toast.LENGTH_SHORT).show();
        } else if (event.getResult() == EventPlayer.EVENT_STOP) {
            KLog.d("停止点播");
            progress.setVisibility(View.GONE);
            shareshow.setVisibility(View.VISIBLE);

        } else if (event.getResult() == EventPlayer.EVENT_EXIT) {
            KLog.d("退出");
            DataPresenter.get().destory();
        }
        // Both state messages go to the event's address for every result.
        DataPresenter.get().sendMessage(DataPlayer.MESSAGE_STATE, event.getAddress());
        DataPresenter.get().sendMessage(DataPlayer.MESSAGE_STATE_MOBILE, event.getAddress());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are forwarded to the current user address; super still handles each
        // event locally.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            DataPresenter.get().sendKeyEvent(event.getKeyCode(), ShareMediaPlayer.userAddress);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The centre key opens the file picker and still falls through to super; the back key is
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            startChnageFile();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPrssed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so the double-press window is shared by every instance of this activity.
     */
    private static long lastTime;

    public void onBackPrssed() {
        long tmp = System.currentTimeMillis();

        // Presses at 0 ms and 1500 ms exit, because 1500 < 2000; presses at 0 ms and 2500 ms show
        // the tip again and move lastTime to 2500.
        if ((tmp - lastTime) < 2 * 1000) {
            super.onBackPressed();
        } else {
            lastTime = tmp;
            Toast.makeText(this, getResources().getString(R.string.exit_tip), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Payment callbacks are not used on this screen and do nothing.
     */
    @Override
    public void updatePayQrCode(@Nullable Bitmap bitmap) {
    }

    @Override
    public void payCompleted(boolean payed, @Nullable PayOrderInfo message) {

    }

    @Override
    public void responseVipInfo() {
        updateVipState();

        // (true, ...) shows the VIP info error dialog and, outside the launcher, starts limiting;
        // (false, (false, ...)) starts limiting; (false, (true, ...)) stops limiting, even with
        // the launcher present.
        Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> result = VIPHelper.hasOverdue();
        if (result.first) {
            showNetSettingDialog(NetSettingDialog.VIP_INFO_ERROR);
        }

        if (!hasLauncher && (result.first || !result.second.first)) {
            startLimitService();
        }

        if (!result.first && result.second.first) {
            stopLimitService();
        }
    }

    private void startLimitService() {
        // The flag makes repeated calls start the service only once.
        if (!hasLimitDeviceService.get()) {
            hasLimitDeviceService.set(true);
            startService(new Intent(this, LimitDeviceService.class));
        }
    }

    private void stopLimitService() {
        // The flag makes repeated calls stop the service only once.
        if (hasLimitDeviceService.get()) {
            stopService(new Intent(this, LimitDeviceService.class));
            hasLimitDeviceService.set(false);
        }
    }
}
