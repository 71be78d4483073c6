/*
 * Builds one Retrofit client for the speed-test host and exposes its Api proxy. getInstance stores
 * the given Context in a companion field, then reads the holder object; the first read runs the
 * private constructor, which calls get() to build the client, and get() reads that context for its
 * cache directory. The context must therefore be stored before the first read. Later calls
 * overwrite the stored context but return the instance built on the first call.
 */
package com.hd.nethelper.test.active

import android.annotation.SuppressLint
import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * <pre>
 *     @description
 *           Retrofit提供类
 * </pre>
 */
class RetrofitProvider {

    private var retrofit: Retrofit? = null
    lateinit var api: Api

    private constructor () {
        if (retrofit == null) {
            retrofit = get()
            api = retrofit!!.create(Api::class.java)
        }
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        private lateinit var context: Context

        private const val ENDPOINT = "http://www.speedtest.net"

        private fun get(): Retrofit {
            // 创建okhttpBuilder
            val okHttpClientBuilder = OkHttpClient().newBuilder()
            // 创建缓存
            val cacheDir = File(context.cacheDir, "responses")
            // Disk cache of 100 * 1024 * 1024 = 104,857,600 bytes in a "responses" folder under
            // the app cache directory.
            val cache = Cache(cacheDir, 100 * 1024 * 1024)
            // 连接、读取、超时配置
            okHttpClientBuilder.readTimeout(15, TimeUnit.SECONDS)
            okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS)
            okHttpClientBuilder.cache(cache)
            // 创建builder
            return Retrofit.Builder()
                    .baseUrl(ENDPOINT)
                    .client(okHttpClientBuilder.build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
        }

        fun getInstance(context: Context): RetrofitProvider {
            // Must run before the next line, because the holder's first initialization calls
            // get(), which reads this lateinit field and would throw if it were unset.
            this.context = context
            return RetrofitProviderHolder.instance
        }

    }

    private object RetrofitProviderHolder {
        @SuppressLint("StaticFieldLeak")
        internal val instance = RetrofitProvider()
    }

}
