/*
 * Shows an update prompt from a static UpdateInfo and, when the user confirms, downloads the
 * package from its URL into the public Downloads folder and hands it to an installer. newInstance
 * must run before the dialog is shown, because init, the download task and the install fallback
 * all read the static context and info it sets. DownloadTask streams the file on a background
 * thread and reports whole megabytes to a ProgressDialog. On success install runs on a new thread,
 * which sends the file path to a bound external service through a Messenger, or opens a VIEW
 * intent if that throws; on failure the partial file is deleted and a toast is shown.
 */
package com.welmetra.screenplay.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetra.screenplay.App;
import com.welmetra.screenplay.R;
import com.welmetra.screenplay.tool.ConstantUtils;
import com.welmetra.screenplay.tool.UpdateInfo;
import com.socks.library.KLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class DownloadDialog extends BaseDialog implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "DownloadDialog";

    private View view;
    private TextView content;
    /**
     * Static, so every instance reads whatever UpdateInfo the latest newInstance call stored.
     */
    private static  UpdateInfo info;

    /**
     * Running byte total, summed across reads in DownloadTask and divided down to whole megabytes
     * for progress.
     */
    private int downloadLength = 0;
    private URL downloadUrl;
    private ProgressDialog dialog;
    /**
     * Kept as fields so the finally block in doInBackground can close whichever of the two streams
     * was opened.
     */
    private BufferedInputStream bis = null;
    private RandomAccessFile raf = null;

    private File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * The download target is Downloads/APK_NAME; the confirm handler, the download, the failure
     * cleanup and install all use this one path.
     */
    private File path = new File(folder + File.separator + ConstantUtils.APK_NAME);

    /**
     * Used by the ProgressDialog, the failure toast and the install fallback, none of which depend
     * on the fragment still being attached.
     */
    private static Context context;

    /**
     * update info service.
     */
    private volatile Messenger mService;
    /**
     * Volatile because onServiceConnected sets it while autoInstall polls it from a worker thread.
     */
    private volatile boolean isConn;

    /**
     * Wraps the bound service's binder in a Messenger so autoInstall can send it a Message; a
     * disconnect clears both fields again.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = new Messenger(binder);
            isConn = true;
            KLog.d("绑定成功：");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            isConn = false;
            KLog.d("绑定失败：");
        }
    };


    /**
     * The statics are set before the dialog is constructed, so an instance made any other way sees
     * the previous values or null.
     */
    public static DownloadDialog newInstance(Context mContext, UpdateInfo tmpInfo) {
        context = mContext;
        info = tmpInfo;
        return new DownloadDialog();
    }

    @Override
    public View layout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.download_dialog, null);
        init();
        return view;
    }

    public void init() {

        content = view.findViewById(R.id.content);
        RadioGroup btnGroup = view.findViewById(R.id.rgUpdate);
        btnGroup.setOnCheckedChangeListener(this);
        RadioButton btnCancel = view.findViewById(R.id.cancel);
        // When isUpdate() is true the cancel choice is hidden, leaving confirm as the only option.
        btnCancel.setVisibility(info.isUpdate() ? View.GONE : View.VISIBLE);

        content.setText(info.getReborn());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = group.findViewById(checkedId);
        // A cleared group reports -1, for which findViewById returns null, so no case runs.
        if (button != null && button.isChecked()) {
            switch (checkedId) {
                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.confirm:
                    // The old file is deleted first because RandomAccessFile writes from offset
                    // zero without truncating, so a longer leftover file would keep stale trailing
                    // bytes.
                    if (path.exists()){
                        path.delete();
                        Log.d(TAG,"发现本地文件");
                    }
                    // The task takes its ProgressDialog context from the static field, so
                    // dismissing this dialog right after does not stop the download.
                    new DownloadTask().execute(info.getUrl());
                    Log.d(TAG,"开始从网络下载文件");
                    dismiss();
                    break;
            }
        }
    }

    /** 获取未安装Apk信息
     *  @param context 上下文
     *  @param archiveFilePath APK文件的路径。如：/sdcard/download/XX.apk
     *  @return 能否解析出APK信息
     */
    public static boolean getUninatllApkInfo(Context context, String archiveFilePath) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            Log.e("archiveFilePath", archiveFilePath);
            PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "解析未安装的 apk 出现异常 *****+e.getMessage", e);
        }
        return result;
    }
    /**
     * Any exception from autoInstall falls back to an ACTION_VIEW intent on a file Uri with the
     * package-archive MIME type; FLAG_ACTIVITY_NEW_TASK is needed because the context may not be
     * an Activity.
     */
    public void install() {
        try {
            autoInstall(path.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            Uri data = Uri.fromFile(path);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Binds to an external service by action and package, waits for the connection, sends a
     * Message with what = 1 and the file path under "filePath", then unbinds; its blocking sleeps
     * are why it runs off the main thread.
     */
    private void autoInstall(String filePath) throws Exception {
        Intent intent = new Intent("com.aldavia.launcher.updateAppService");
        intent.setPackage("com.aldavia.launcher");
        App.getApp().bindService(intent, mConn, Context.BIND_AUTO_CREATE);

        // Waits one second, then a second more only if isConn is still false, so at most about two
        // seconds pass before the send.
        SystemClock.sleep(1000);
        if (!isConn) {
            SystemClock.sleep(1000);
        }

        Message msg = new Message();
        msg.what = 1;
        Bundle data = new Bundle();
        data.putString("filePath", filePath);
        msg.setData(data);

        mService.send(msg);
        App.getApp().unbindService(mConn);
    }

    /**
     * A non-static inner class, so it reads and writes the outer dialog's path, dialog, stream
     * fields and downloadLength.
     */
    @SuppressLint("StaticFieldLeak")
    class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                downloadUrl = new URL(strings[0]);
                URLConnection connection = downloadUrl.openConnection();
                // The read timeout applies to each blocking read; the connect timeout applies only
                // to opening the connection.
                connection.setReadTimeout(8000); // 设置超时时间为8秒
                connection.setConnectTimeout(3000);
                // Integer division truncates: 25,165,824 bytes gives a max of 24, and an unknown
                // length of -1 gives 0.
                int connectionTotalSize = connection.getContentLength();
                dialog.setMax(connectionTotalSize/1024/1024);
                Log.d(TAG,"文件大小:"+connectionTotalSize/1024/1024);
                byte[] buff = new byte[1024*8];
                int length = 0;

                bis = new BufferedInputStream(connection.getInputStream());
                // "rwd" mode writes each block of file content to storage synchronously.
                raf = new RandomAccessFile(path,"rwd");

                while ((length = bis.read(buff)) != -1){
                    downloadLength += length;
                    raf.write(buff, 0, length);
                    // Progress is truncated to whole megabytes, so 1,572,864 bytes so far reports
                    // 1.
                    publishProgress(downloadLength/1024/1024);
                    Log.d(TAG,"已经下载:" + downloadLength);
                }
                // Success means only that the stream reached end of input; the byte count is not
                // checked against the content length.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 显示进度条
            dialog = new ProgressDialog(context);
            dialog.setTitle("屏幕投屏更新中...");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            // Shows progress and max, both in whole megabytes, each followed by " M".
            dialog.setProgressNumberFormat("%1d M" + "/" + "%2d M");
            dialog.show();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result){
                // install waits for the launcher's service, whose connection arrives on this thread
                new Thread(DownloadDialog.this::install).start();
                Log.d(TAG,"下载完毕");
            }else {
                // A failed download deletes the partial file and shows a toast instead of
                // installing.
                if (path.isFile()){
                    path.delete();
                    Log.d(TAG,"下载失败，删除残留文件");
                }
                Toast.makeText(context,"下载失败",Toast.LENGTH_LONG).show();
            }
            // 关闭对话框
            dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the megabyte count published from doInBackground.
            dialog.setProgress(values[0]);
        }
    }
}
