/*
 * Screen contract that receives a QR bitmap (null on failure), a payment result and a
 * membership-info refresh.
 */
package com.welmetra.screenplay.mvp.view;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;

public interface ApplyVipView extends BaseView {

    void updatePayQrCode(@Nullable Bitmap bitmap);

    void payCompleted(boolean pay, @android.support.annotation.Nullable PayOrderInfo info);

    void responseVipInfo();
}
