/*
 * Network side of the membership flow: it fetches or starts trial membership, submits a payment
 * order, turns the pay URL into a QR code, and polls until payment succeeds. Requests run on the
 * io scheduler, and membership and order results reach the presenter on the main thread whether
 * they succeed or fail. The order field is state shared by submitOrder, the polling stream and
 * stopRequestPayResult. It holds the order number currently being polled, or -1 when polling
 * should end.
 */
package com.welmetra.screenplay.mvp.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welmetra.screenplay.App;
import com.welmetra.screenplay.R;
import com.welmetra.screenplay.mvp.presenter.ApplyVipPresenter;
import com.welmetra.screenplay.retrofit.Api;
import com.welmetra.screenplay.retrofit.RetrofitProvider;
import com.welmetra.screenplay.retrofit.entity.VipInfo;
import com.welmetra.screenplay.tool.DeviceUtils;
import com.welmetra.screenplay.tool.EncodingUtils;
import com.welmetra.screenplay.tool.cache.VIPHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplyVipModel extends BaseModel {

    private ApplyVipPresenter presenter;
    private Api api;
    private VIPHelper helper;
    /**
     * Starts at -1, meaning no order; each poll reply is checked against this value.
     */
    private AtomicInteger order;

    public ApplyVipModel(ApplyVipPresenter presenter) {
        this.order = new AtomicInteger(-1);
        this.presenter = presenter;
        this.api = RetrofitProvider.getVipApi();
        helper = new VIPHelper();
    }

    @SuppressLint("CheckResult")
    public void requestVipInfo(String terminalNumber) {
        Observable<VipInfo> observable = api.requestVipInfo(DeviceUtils.getWifiMacAddress(), DeviceUtils.getMacAddressByInetAddress(), DeviceUtils.getBluetoothMacAddress(), terminalNumber, DeviceUtils.getAndroidID());
        dealWithVipResult(terminalNumber, observable);
    }

    public void tryOutVip(String terminalNumber) {
        Observable<VipInfo> observable = api.tryOutVip(DeviceUtils.getWifiMacAddress(), DeviceUtils.getMacAddressByInetAddress(), DeviceUtils.getBluetoothMacAddress(), terminalNumber, DeviceUtils.getAndroidID(), DeviceUtils.getSerialNumber(), DeviceUtils.getSDKVersionName(), DeviceUtils.getModel());
        dealWithVipResult(terminalNumber, observable);
    }

    @SuppressLint("CheckResult")
    private void dealWithVipResult(String deviceId, Observable<VipInfo> observable) {
        observable.map(info -> {
            // Code 2 passes null to the helper, and code 1 with data stores the info. Any other
            // code leaves the helper untouched.
            if (info.getReturnCode() == 2) {
                helper.addVipInfo(null);
            } else if (info.getReturnCode() == 1 && info.getData() != null) {
                // Set to true when the server's terminal number differs from the deviceId that was
                // sent.
                info.getData().setExceptionParameter(!info.getData().getDmiTerminalNumber().equals(deviceId));
                helper.addVipInfo(info);
            }

            return info;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vipInfo -> {
                    // Both the success and error paths call responseVipInfo, so the view gets one
                    // callback for each request.
                    presenter.responseVipInfo();
                }, throwable -> {
                    throwable.printStackTrace();
                    presenter.responseVipInfo();
                });
    }

    @SuppressLint("CheckResult")
    public void submitOrder(String deviceId, int payType, int durationType, int money) {
        api.submitOrder(DeviceUtils.getWifiMacAddress(), DeviceUtils.getMacAddressByInetAddress(), DeviceUtils.getBluetoothMacAddress(), deviceId, DeviceUtils.getAndroidID(), payType, durationType, money)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (data.getReturnCode() == 1) {
                        // payType 0 picks wx_qrcode_icon and any other value picks
                        // zfb_qrcode_icon; the chosen bitmap goes into a 600x600 QR code of the
                        // pay URL.
                        Bitmap bitmap = BitmapFactory.decodeResource(App.getApp().getResources(), payType == 0 ? R.mipmap.wx_qrcode_icon : R.mipmap.zfb_qrcode_icon);
                        presenter.updatePayQrCode(EncodingUtils.createQRCode(data.getData().getPayUrl(), 600, 600, bitmap));
                        requestPayResult(deviceId, String.valueOf(data.getData().getDmoNumber()));
                    } else {
                        // A null bitmap tells the view that the order failed, both for a return
                        // code other than 1 and for a network error.
                        presenter.updatePayQrCode(null);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    presenter.updatePayQrCode(null);
                });
    }

    public void stopRequestPayResult() {
        // Takes effect at the next poll reply, where takeUntil sees a negative order and ends the
        // stream without calling payCompleted.
        order.set(-1);
    }

    /**
     * 五秒轮询一次 付款状态
     *
     * @param deviceId 设备Id
     * @param id       付款单号
     */
    @SuppressLint("CheckResult")
    private void requestPayResult(String deviceId, String id) {
        // The id string was made with String.valueOf from the order number, so parsing it restores
        // that number. A new order overwrites the old one, and the old stream ends at its next
        // reply with data because the numbers no longer match.
        order.set(Integer.parseInt(id));
        // The first request goes out after 5 seconds, not immediately; flatMap lets slow replies
        // overlap, and a failed poll is skipped so the next one still runs.
        Observable.interval(5, TimeUnit.SECONDS)
                .flatMap(data -> api.requestPayResult(id).onErrorResumeNext(Observable.empty()))
                .takeUntil(data -> order.get() < 0 || (data.getData() != null && order.get() != data.getData().getDmoNumber()) || (data.getReturnCode() == 1 && data.getData() != null && data.getData().getDmoTradingState() == 1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // takeUntil passes the stopping item through, so this check is needed.
                    // Example: while polling 1234, a reply for 1234 with state 1 calls
                    // payCompleted, but a reply for 1234 that arrives after order became 1300 ends
                    // silently.
                    if (order.get() > 0 && data.getReturnCode() == 1 && data.getData() != null && data.getData().getDmoTradingState() == 1 && order.get() == data.getData().getDmoNumber()) { // 支付成功
                        presenter.payCompleted(true, data);
                    }
                }, Throwable::printStackTrace);
    }
}
