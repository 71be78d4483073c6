package com.hd.nethelper.test.active

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET

/**
 * <pre>
 *     @description
 *           客户端api
 *     @key
 *           返回ResponseBody采用Observable订阅者的调用方法，否则无法订阅。
 * </pre>
 */
interface Api {

    /**
     * 获取本地ip和服务商
     */
    @GET("speedtest-config.php")
    fun getLatitudeLongitude(): Observable<ResponseBody>

    /**
     * 获得服务主机列表
     */
    @GET("speedtest-servers-static.php")
    fun getClosestServer(): Observable<ResponseBody>

}
