/*
 * Retrofit declarations for the membership and payment server. Every call is a POST whose
 * arguments travel as URL query parameters, and each reply comes back as an RxJava Observable of a
 * parsed entity.
 */
package com.welmetra.screenplay.retrofit;

import com.welmetra.screenplay.retrofit.entity.OrderInfo;
import com.welmetra.screenplay.retrofit.entity.PayOrderInfo;
import com.welmetra.screenplay.retrofit.entity.VipInfo;

import io.reactivex.Observable;

import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Api {

    /**
     * Identifies the device by wireless, wired and Bluetooth MAC, terminal number and Android ID.
     * tryOutVip and submitOrder send the same five values.
     */
    @POST("devGetMemberInfo.form")
    Observable<VipInfo> requestVipInfo(@Query("wirelessMac") String mac, @Query("wiredMac") String ip, @Query("bluetoothMac") String bluetooth, @Query("terminalNumber") String deviceId, @Query("androidId") String androidId);

    /***
     * @param serial  串口号
     * @param version Android版本
     * @param model   设备型号
     */
    @POST("devMemberTrial.form")
    Observable<VipInfo> tryOutVip(@Query("wirelessMac") String mac, @Query("wiredMac") String ip, @Query("bluetoothMac") String bluetooth, @Query("terminalNumber") String deviceId, @Query("androidId") String androidId, @Query("serialPort") String serial, @Query("systemVersion") String version, @Query("equipmentModel") String model);

    @POST("devPay.form")
    Observable<OrderInfo> submitOrder(@Query("wirelessMac") String mac, @Query("wiredMac") String ip, @Query("bluetoothMac") String bluetooth, @Query("terminalNumber") String deviceId, @Query("androidId") String androidId, @Query("payType") Integer payType, @Query("durationType") Integer durationType, @Query("money") Integer money);

    /**
     * orderId is the order number from a successful submitOrder reply, polled every five seconds.
     */
    @POST("devGetPayState.form")
    Observable<PayOrderInfo> requestPayResult(@Query("orderId") String orderId);
}
