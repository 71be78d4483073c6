/*
 * Presenter for the membership screen. It forwards user actions to ApplyVipModel with a device ID
 * read once at construction, and passes the model's results to the view. A result is dropped when
 * no view is attached, so results that arrive after detach are lost rather than queued.
 */
package com.welmetra.screenplay.mvp.presenter;

import android.graphics.Bitmap;

import com.welmetra.screenplay.mvp.model.ApplyVipModel;
import com.welmetra.screenplay.mvp.view.ApplyVipView;
import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;
import com.welmetra.screenplay.tool.cache.DeviceCache;
import com.welmetra.screenplay.tool.cache.UUIDHelper;

import io.reactivex.annotations.Nullable;

public class ApplyVipPresenter extends BasePresenter<ApplyVipView> {

    private ApplyVipModel model;
    private String deviceId;

    public ApplyVipPresenter() {
        model = new ApplyVipModel(this);
        // Stored once, so later changes to the cached ID are not seen here.
        deviceId = DeviceCache.getInstance(new UUIDHelper()).get();
    }

    public void stopRequestPayResult() {
        model.stopRequestPayResult();
    }

    /**
     * @param payType      0：微信 1：支付宝
     */
    public void submitOrder(int payType, int durationType, int money) {
        // money is multiplied by 100 before it is sent, for example 30 becomes 3000.
        model.submitOrder(deviceId, payType, durationType, money * 10 * 10);
    }

    public void requestVipInfo() {
        model.requestVipInfo(deviceId);
    }

    public void tryOutVip() {
        model.tryOutVip(deviceId);
    }

    public void updatePayQrCode(@Nullable Bitmap bitmap) {
        if (isViewAttached()) {
            getView().updatePayQrCode(bitmap);
        }
    }


    public void payCompleted(boolean pay, @Nullable PayOrderInfo info) {
        if (isViewAttached()) {
            getView().payCompleted(pay, info);
        }
    }

    public void responseVipInfo() {
        if (isViewAttached()) {
            getView().responseVipInfo();
        }
    }
}
