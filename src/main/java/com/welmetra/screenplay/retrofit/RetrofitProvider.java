/*
 * Builds Retrofit clients on a common OkHttp setup and caches a single Api instance. getApi()
 * targets the internal endpoint and getVipApi() the external payment endpoint. Only one Api and
 * one baseUrl are held, so switching between URLs rebuilds the client. Each client gets a 100 MiB
 * disk cache, 15-second timeouts and RetryInterceptor, which retries failed responses and rewrites
 * cache headers according to App.netState.
 */
package com.welmetra.screenplay.retrofit;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.welmetra.screenplay.App;
import com.welmetra.screenplay.Constant;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {

    private final static String ENDPOINT = Constant.getUrl() + "/NetShare1/";

    private static Api api;

    private static String baseUrl;

    public static Api getApi() {
        return getApi("");
    }

    public static Api getVipApi() {
        return getApi(Constant.getUrl(Constant.Net.EXTERNAL_NETWORK) + "/netsharepay/");
    }

    public static Api getApi(String url) {
        // Rebuilds when the last base URL differs from the requested one or no Api exists yet;
        // get() updates baseUrl as a side effect.
        if (TextUtils.isEmpty(baseUrl) || !baseUrl.equals(url) || api == null) {
            api = get(url).create(Api.class);
        }
        return api;
    }

    public static Retrofit get(String url) {

        // 创建 OKHttpClient
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Log.i("RetrofitLog", "retrofitBack = " + message));
        // Level NONE makes the logging interceptor print nothing; raise it to see traffic under
        // the RetrofitLog tag.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        //设置 Debug Log 模式
        builder.addInterceptor(interceptor);


        File httpCacheDirectory = new File(App.getApp().getCacheDir(), "responses");
        // 100 * 1024 * 1024 = 104857600 bytes, stored under the app cache dir in "responses".
        int cacheSize = 100 * 1024 * 1024;
        Cache cache = new Cache(httpCacheDirectory, cacheSize);

        builder.addInterceptor(new RetryInterceptor(3));

        builder.cache(cache);

        // 读取超时时间15s
        builder.readTimeout(15, TimeUnit.SECONDS);
        // 连接超时时间15s
        builder.connectTimeout(15, TimeUnit.SECONDS);

        // An empty url falls back to ENDPOINT, so an empty baseUrl is never stored.
        baseUrl = TextUtils.isEmpty(url) ? ENDPOINT : url;
        // 创建Retrofit
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static class RetryInterceptor implements Interceptor {
        private int maxRetry;
        // 假如设置为3次重试的话，则最大可能请求4次（默认1次+3次重试）

        public RetryInterceptor(int maxRetry) {
            super();
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
            CacheControl.Builder builder = new CacheControl.Builder();
            builder.maxAge(0, TimeUnit.SECONDS);
            builder.maxStale(365, TimeUnit.DAYS);
            // Request max-age 0 with max-stale 365 days lets OkHttp serve any cached response up
            // to a year old instead of going to the network.
            CacheControl cacheControl = builder.build();

            // 创建请求
            Request request = chain.request();

            // The request accepts stale cache only when off OUTER_NET; on OUTER_NET it goes out
            // unchanged.
            if (App.netState != Constant.NetState.OUTER_NET) {
                request = request.newBuilder().cacheControl(cacheControl).build();
            }

            request.body();

            // 通过CHAIN 获取RESPONSE；
            Response response = chain.proceed(request);


            int retryNum = 0;
            // Only non-2xx responses are retried, and each one is closed before the next attempt.
            // An IOException from proceed propagates at once.
            while (!response.isSuccessful() && retryNum < maxRetry) {
                retryNum++;
                response.close();
                response = chain.proceed(request);
            }

            // On OUTER_NET the response is marked max-age 0 with Connection close. Otherwise it is
            // marked only-if-cached with max-stale 2419200 seconds, which is 28 days.
            if (App.netState == Constant.NetState.OUTER_NET) {
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .addHeader("Connection", "close")
                        .header("Cache-Control", "public ," + "max-age=" + 0)
                        .build();
            } else {
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + 2419200)
                        .build();

            }
        }
    }
}
