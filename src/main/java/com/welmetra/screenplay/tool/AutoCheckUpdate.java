/*
 * Checks a server for a newer build and offers a download dialog. startCheckUpdate fetches JSON
 * asynchronously with OkHttp and parses its "androidbox" object into UpdateInfo. checkUpdate then
 * compares that version with the installed versionCode and shows DownloadDialog when the server's
 * version is higher. Results go to the optional callback as true or false.
 */
package com.welmetra.screenplay.tool;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welmetra.screenplay.App;
import com.welmetra.screenplay.Constant;
import com.welmetra.screenplay.dialog.DownloadDialog;
import com.welmetra.screenplay.impl.MessageCallback;
import com.socks.library.KLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AutoCheckUpdate {
    /**
     * getCheckUpdate creates this instance on its first call and returns the same instance
     * afterwards.
     */
    private static AutoCheckUpdate checkUpdate;

    private AutoCheckUpdate() {
        }

        /**
         * Built once, when the class is initialised, from Constant.getUrl().
         */
        private static final String url = Constant.getUrl()+"/download/update/index.html";

        public static AutoCheckUpdate getCheckUpdate() {
            if (checkUpdate == null) {
                synchronized (AutoCheckUpdate.class) {
                    if (checkUpdate == null) {
                        checkUpdate = new AutoCheckUpdate();
                    }
                }
            }
            return checkUpdate;
        }

        public  void startCheckUpdate(@NonNull final Activity activity, @Nullable final MessageCallback<Boolean> callback){
            OkHttpClient client=new OkHttpClient();
            Request request=new Request.Builder().url(url).build();
            Call call=client.newCall(request);
            KLog.d("hd","打印访问地址："+request.url().toString());
            // enqueue returns at once, and the callbacks below run later on an OkHttp worker
            // thread, not on the caller's thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    KLog.e("更新失败=="+e);
                    report(callback,false);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String json=null;
                        if (response.body() != null) {
                            json = response.body().string();
                        }
                        if (TextUtils.isEmpty(json)) {
                            report(callback,false);
                            return;
                        }
                        KLog.json(json);
                        JSONObject jsonObject=new JSONObject(json);
                        // The response body is expected to hold
                        // {"androidbox":{"b_version":…,"b_reborn":…,"b_url":…}}, where b_update is
                        // optional. A missing required key throws and is reported as false.
                        jsonObject=jsonObject.getJSONObject("androidbox");
                        UpdateInfo info=new UpdateInfo();
                        // The value goes through toString, so either a JSON number or a numeric
                        // string works; "12" becomes 12, and a non-numeric value throws and is
                        // reported as false.
                        info.setVersion(Integer.valueOf(jsonObject.get("b_version").toString()));
                        String reborn=jsonObject.get("b_reborn").toString();
                        // An "@" in the release notes becomes a line break; "fix A@fix B" is shown
                        // as two lines.
                        if (reborn.contains("@")){
                            reborn=reborn.replace("@","\n");
                        }
                        info.setReborn(reborn);
                        info.setUrl(jsonObject.get("b_url").toString());
                        if (jsonObject.has("b_update")){
                            info.setUpdate(jsonObject.getBoolean("b_update"));
                        }
                        checkUpdate(info,activity,callback);
                    }catch (Exception e){
                        e.printStackTrace();
                        report(callback,false);
                    }

                }
            });
        }

        private void checkUpdate(@NonNull UpdateInfo info,Activity activity, @Nullable MessageCallback<Boolean> callback){
            int currentCode;
            try {
                currentCode=App.getApp().getPackageManager().getPackageInfo(App.getApp().getPackageName(),0).versionCode;
                // For example, an installed versionCode of 11 against a server version of 12
                // reports true and shows the dialog; 12 against 12 reports false.
                if (currentCode<info.getVersion()){
                    report(callback,true);
                    DownloadDialog dialog=DownloadDialog.newInstance(activity,info);
                    // When b_update is true, the dialog cannot be dismissed, so the user cannot
                    // skip that update.
                    dialog.setCancelable(!info.isUpdate());
                    dialog.show(activity.getFragmentManager(),"dialog");
                }else {
                    KLog.d("没有发现更新");
                    report(callback,false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                report(callback,false);
            }
        }


    /**
     * A null callback is allowed, and then the result is simply not reported.
     */
    private void report(@Nullable MessageCallback<Boolean> callback,boolean hasUpdate){
        if (callback!=null){
            callback.callback(hasUpdate);
        }
    }

}
