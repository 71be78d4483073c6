/*
 * Shows a VIP purchase dialog where the user picks one of four durations and a payment platform,
 * then shows a payment QR code for that choice. Each selection highlights its item and calls
 * requestPayQrCode. That method formats the price hint and asks ApplyVipPresenter to submit an
 * order only when App.netState is OUTER_NET. The presenter answers through updatePayQrCode,
 * payCompleted and responseVipInfo. While the dialog is resumed, NetObserver callbacks refresh
 * App.netState. Closing stops result polling and hands the stored payment outcome to the
 * MessageCallback.
 */
package com.welmetra.screenplay.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hd.nethelper.NetHelper;
import com.hd.nethelper.NetObserver;
import com.hd.nethelper.NetworkListener;
import com.welmetra.screenplay.App;
import com.welmetra.screenplay.Constant;
import com.welmetra.screenplay.R;
import com.welmetra.screenplay.impl.MessageCallback;
import com.welmetra.screenplay.mvp.presenter.ApplyVipPresenter;
import com.welmetra.screenplay.mvp.view.ApplyVipView;
import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 申请 VIP 对话框
 */
public class ApplyVipDialog extends BaseDialog implements View.OnClickListener, ApplyVipView, NetworkListener {
    private final String TAG = ApplyVipDialog.class.getSimpleName();
    /**
     * Prices are indexed by durationType minus one, so the array needs an entry for the highest
     * duration tag. It is read from App resources when the dialog is constructed.
     */
    private int[] moneyArray = App.getApp().getResources().getIntArray(R.array.money_array);
    public static final int PAY_BY_WEI_XIN = 0;
    public static final int PAY_BY_ZHI_FU_BAO = 1;
    /**
     * This 1-based duration comes from the selected view's tag; the default 1 picks moneyArray[0].
     */
    private int durationType = 1;
    // 0 微信支付   1 支付宝支付
    private int payPlatform = PAY_BY_ZHI_FU_BAO;
    private ApplyVipPresenter presenter;
    /**
     * Holds the last result passed to payCompleted and is reset to false each time the layout is
     * built.
     */
    private AtomicBoolean payCompleted = new AtomicBoolean(false);

    private ImageView ivPaymentQrCode;
    private TextView tvPaymentContent;
    private List<View> moneyGroupList = new ArrayList<>();
    private List<View> payPlatformList = new ArrayList<>();
    private MessageCallback<Boolean> callback;

    @SuppressLint("ValidFragment")
    private ApplyVipDialog() {
    }

    /**
     * The no-argument constructor is private; this one requires the callback that onClose always
     * invokes.
     */
    @SuppressLint("ValidFragment")
    public ApplyVipDialog(@NonNull MessageCallback<Boolean> mCallback) {
        callback = mCallback;
    }

    @Override
    public View layout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_apply_vip, container, false);
        // A new presenter is attached on each inflation and detached in onDestroy. The first QR
        // request runs only after initView has found the views that requestPayQrCode writes to.
        presenter = new ApplyVipPresenter();
        presenter.attachView(this);
        payCompleted.set(false);
        initView(view);
        requestPayQrCode();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        NetObserver.addObserver(TAG, this);
        // The window becomes 80% of the screen width and 90% of its height. The dialog cannot be
        // cancelled by back or by an outside touch.
        setSize(0.8f, 0.9f);
        setCancelable(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Network callbacks arrive only between onResume and onPause.
        NetObserver.clearObserver(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        moneyGroupList.clear();
        payPlatformList.clear();
    }

    private void initView(View view) {
        LinearLayout linOneDay = view.findViewById(R.id.linOneDay);
        LinearLayout linOneMonths = view.findViewById(R.id.linOneMonths);
        LinearLayout linSixMonths = view.findViewById(R.id.linSixMonths);
        LinearLayout linTwelveMonths = view.findViewById(R.id.linTwelveMonths);

        TextView tvWxApply = view.findViewById(R.id.tvWXApply);
        TextView tvZFbApply = view.findViewById(R.id.tvZFBApply);

        ivPaymentQrCode = view.findViewById(R.id.ivPaymentQrCode);
        tvPaymentContent = view.findViewById(R.id.tvPaymentContent);

        View btnClose = view.findViewById(R.id.btnClose);


        btnClose.setOnClickListener(this);
        linOneDay.setOnClickListener(this);
        linOneMonths.setOnClickListener(this);
        linSixMonths.setOnClickListener(this);
        linTwelveMonths.setOnClickListener(this);
        tvWxApply.setOnClickListener(this);
        tvZFbApply.setOnClickListener(this);

        moneyGroupList.add(linOneDay);
        moneyGroupList.add(linOneMonths);
        moneyGroupList.add(linSixMonths);
        moneyGroupList.add(linTwelveMonths);

        payPlatformList.add(tvWxApply);
        payPlatformList.add(tvZFbApply);
    }


    @Override
    public void onClick(View v) {
        // Each tag is parsed as an integer string. For example, tapping a duration tagged "3" sets
        // durationType to 3 and requests a code priced at moneyArray[2].
        switch (v.getId()) {
            case R.id.linOneDay:
            case R.id.linOneMonths:
            case R.id.linSixMonths:
            case R.id.linTwelveMonths:
                if (v instanceof TextView) {
                    payPlatform = Integer.valueOf(String.valueOf(v.getTag()));
                    updateItemBackground(v, payPlatformList);
                } else {
                    durationType = Integer.valueOf(String.valueOf(v.getTag()));
                    updateItemBackground(v, moneyGroupList);
                }
                requestPayQrCode();
                break;
            case R.id.tvWXApply:
            case R.id.tvZFBApply:
                payPlatform = Integer.valueOf(String.valueOf(v.getTag()));
                updateItemBackground(v, payPlatformList);
                requestPayQrCode();
                break;
            case R.id.btnClose:
                onClose();
                break;
        }
    }

    /**
     * Highlights v and resets each other list item whose tag differs from v's. Every view in the
     * list needs a non-null tag.
     */
    private void updateItemBackground(View v, List<View> list) {
        v.setBackgroundResource(R.drawable.apply_vip_item_select_shape);
        for (View backView : list) {
            if (!backView.getTag().equals(v.getTag())) {
                backView.setBackgroundResource(R.drawable.apply_vip_item_selector);
            }
        }
    }

    private void requestPayQrCode() {
        // Example: durationType 2 reads moneyArray[1], and the format string receives the platform
        // name and that price.
        int i = durationType - 1;
        int price = moneyArray[i];
        String platform_name = getString(payPlatform == PAY_BY_WEI_XIN ? R.string.weixin : R.string.zhifubao);
        String format = String.format(getString(R.string.please_pay_by_qrcode), platform_name, price);
        updatePayQrCode(null);

        // Only OUTER_NET counts as online. INNER_NET and NOT_NET show the red network hint and
        // skip the order.
        boolean netOk = App.netState == Constant.NetState.OUTER_NET;
        tvPaymentContent.setText(!netOk ? getResources().getString(R.string.net_set_hint) : format);
        tvPaymentContent.setTextColor(getResources().getColor(!netOk ? R.color.red : R.color.gray));
        if (netOk) {
            presenter.submitOrder(payPlatform, durationType, price);
        }
    }

    private void onClose() {
        // Polling stops before the callback receives the stored result, which is false unless the
        // last payCompleted call reported true.
        presenter.stopRequestPayResult();
        callback.callback(payCompleted.get());
        dismiss();
    }

    @Override
    public void updatePayQrCode(Bitmap bitmap) {
        // A null bitmap shows the error image. If setting the image throws, Glide loads the same
        // bitmap at 80 by 80 pixels, with the error image as placeholder and error drawable.
        try {
            if (bitmap != null) {
                ivPaymentQrCode.setImageBitmap(bitmap);
            } else {
                ivPaymentQrCode.setImageResource(R.mipmap.image_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RequestOptions skipMemoryCache = new RequestOptions()
                    .error(R.mipmap.image_error)
                    .placeholder(R.mipmap.image_error)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(80, 80);
            Glide.with(this)
                    .asBitmap()
                    .load(bitmap)
                    .apply(skipMemoryCache)
                    .into(ivPaymentQrCode);
        }
    }

    @Override
    public void payCompleted(boolean b, @Nullable PayOrderInfo orderInfo) {
        Toast.makeText(App.getApp(), String.format(getString(R.string.pay_state), b ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
        // The outcome is stored before the clock check, so a success on a device with a wrong
        // clock still reaches the callback as true.
        payCompleted.set(b);
        if (b && orderInfo != null) {
            // 判断手机系统时间是否正确
            long dmoTradingTime = orderInfo.getData().getDmoTradingTime();
            long currentTime = System.currentTimeMillis();
            // The device clock must be within 3,600,000 ms of the server trading time. Example:
            // with trading time T and device time T plus 3,700,000 ms, the red system-time hint is
            // shown and no VIP info is requested.
            if (currentTime > dmoTradingTime + 1000 * 3600 || currentTime < dmoTradingTime - 1000 * 3600) {
                b = false;
            }
            if (b) {
                presenter.requestVipInfo();
            } else {
                tvPaymentContent.setText(getResources().getString(R.string.hint_system_time_error));
                tvPaymentContent.setTextColor(getResources().getColor(R.color.red));
            }
        }
    }

    @Override
    public void responseVipInfo() {
        onClose();
    }

    @Override
    public void isAvailable(boolean available) {
        if (available) {
            // The reachability check runs on a worker thread, and the QR refresh is posted back to
            // the image view's thread.
            new Thread(() -> {
                boolean isConnected = NetHelper.checkNetConnect("www.baidu.com");
                App.netState = isConnected ? Constant.NetState.OUTER_NET : Constant.NetState.INNER_NET;
                if (!isConnected) {
                    ivPaymentQrCode.post(this::requestPayQrCode);
                }
            }).start();
        } else {
            App.netState = Constant.NetState.NOT_NET;
        }
    }
}
