/*
 * Lists the files of the device chosen in DevicesFragment in a grid and opens them on tap. An
 * EventDeviceInfo arrives on a background thread: local storage (type -1) and USB (type 2) are
 * walked through RxJava, and other types are connected over FTP and walked by the recursive
 * addFile. Changes to arr and adapter updates are posted to the main-thread handler, which also
 * shows (what 1) and dismisses (what 2) the progress dialog. A tapped file opens from the download
 * cache, or is first downloaded there on a pool thread.
 */
package com.share.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.share.BaseFragment;
import com.share.adapter.FileAdapter;
import com.share.ftp.ftpc.FTPClient;
import com.share.ftp.ftpc.FTPDataTransferListener;
import com.share.ftp.ftpc.FTPFile;
import com.share.impl.OnFileItemClickListener;
import com.share.util.ArrayDevices;
import com.share.util.EventDeviceInfo;
import com.share.util.OpenFileUtil;
import com.share.util.RxUtil;
import com.share.util.ShareFile;
import com.share.util.StorageMount;
import com.share.util.ThreadManger;
import com.welmetra.screenplay.R;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 显示文件
 */
public class FileFragment extends BaseFragment implements OnFileItemClickListener {
    private RecyclerView fileReaycler;
    private GridLayoutManager gridManager;
    private FileAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Reset before each FTP walk so it holds only the starting folder name passed to addFile as
     * remoteFolder.
     */
    private StringBuffer sb = new StringBuffer();
    /**
     * Backing list handed to the adapter; it is changed only on the main thread, through the
     * handler or the RxJava main-thread observer.
     */
    private List<ShareFile> arr = new ArrayList<>();
    /**
     * Lets background threads drive the dialog: message 1 shows it and message 2 dismisses it,
     * both on the main looper.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressDialog.show();
            } else if (msg.what == 2) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Path of the iOS folder being listed, relative to the starting directory; null at the top,
     * and kept in step with the changeDirectory calls in addFile.
     */
    public String iosDirectory = null;// >>>ios 公共目录

    /**
     * Only the local and USB loader stops at this count; FTP listings are not capped.
     */
    private final int LIMIT_COUNT=200;//>>>>本地文件最多加载数量
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public View getLayout(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftp_file_list, container, false);
    }

    @Override
    public void initView(View rootView) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("文件加载中...");
        progressDialog.setCancelable(false);
        fileReaycler = rootView.findViewById(R.id.file_all_recycler);
        // Five columns laid out top to bottom.
        gridManager = new GridLayoutManager(getActivity(), 5);
        gridManager.setOrientation(LinearLayoutManager.VERTICAL);
        fileReaycler.setLayoutManager(gridManager);
        adapter = new FileAdapter(arr);
        fileReaycler.setAdapter(adapter);
        fileReaycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The adapter is told whether the list is moving; the flag clears only when the
                // scroll settles to idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                } else {
                    adapter.setScrolling(true);
                }

                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = recyclerView.getAdapter().getItemCount();
                //最后一条可见
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                //可见的子视图个数
                int visibleItemCount = recyclerView.getChildCount();

                // Reaching the last item while idle is only logged; no further page is loaded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem == (totalItemCount - 1) && visibleItemCount > 0) {
                    KLog.d("hd","最后一个；");
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        adapter.setOnFileItemClickListener(this);
        initRadioCheck(rootView);
    }

    private void initRadioCheck(View rootView) {
        RadioGroup radioGroup = rootView.findViewById(com.xindawn.R.id.radio);
        // Each choice sets the adapter's filter type and redraws; an unmatched id keeps the
        // current type but still redraws.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_all) {
                KLog.d("全部");
                adapter.setType(FileAdapter.FILE_TYPE_ALL);
            } else if (checkedId == R.id.radio_image) {
                KLog.d("图片");
                adapter.setType(FileAdapter.FILE_TYPE_IMAGE);
            } else if (checkedId == R.id.radio_video) {
                KLog.d("视频");
                adapter.setType(FileAdapter.FILE_TYPE_VIDEO);
            } else if (checkedId == R.id.radio_doc) {
                KLog.d("文档");
                adapter.setType(FileAdapter.FILE_TYPE_DOC);
            }
            adapter.notifyDataSetChanged();
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(EventDeviceInfo deviceInfo) {
        KLog.d(deviceInfo.getType()+"   "+deviceInfo.getAddres() );
        // A resume with files already listed keeps the current list; a click, or a resume with an
        // empty list, always reloads.
        if ("onResume".equals(deviceInfo.getFlag()) && arr.size() > 0) {
            return;
        }
        handler.sendEmptyMessage(1);
        // Clearing is posted, not done here, so it runs on the main thread and is queued ahead of
        // the adds posted later by addOnMain.
        handler.post(arr::clear);

        if(deviceInfo.getType()==-1){// >>>>本地
            asyncLoadLocalAllFile(Environment.getExternalStorageDirectory());
        }else if(deviceInfo.getType()==2){// >>>>USB
            asyncLoadLocalAllFile(new File(StorageMount.getStoragePath()));
        }else{// >>>>连接设备信息
            try {
                sb.setLength(0);
                sb.append("共享文件");
                // If connecting fails, getClient returns null, so the list call throws and lands
                // in the catch below like any other failure.
                FTPClient client = getClient(deviceInfo.getAddres(),deviceInfo.getType());
                FTPFile[] files = client.list(deviceInfo.getType());
                addFile(deviceInfo.getType(), client, files, sb.toString());
                notifyDataSetChanged(client, true);
            } catch (Exception e) {
                e.printStackTrace();
                KLog.d("发生异常");
                handler.sendEmptyMessage(2);
                // The unreachable device is dropped from the shared list and "beingless" is
                // posted; DevicesFragment then picks its first device and reposts, which starts a
                // new load.
                ArrayDevices.get().getList().remove(deviceInfo.getDevicesInfo());
                EventBus.getDefault().post("beingless");
            }
        }
    }

    /**
     * 递归
     *
     * @param files
     */
    public void addFile(int type, FTPClient client, FTPFile[] files, String remoteFolder) throws Exception {
        for (FTPFile file : files) {
            KLog.d("hd","内容："+file.getName()+"=="+file.getType());
            // Type 1 entries are recursed into. Android builds the remote path from the link, iOS
            // walks by changing directory, and other devices extend remoteFolder.
            if (file.getType() == 1) {
                if(type==0){// >>>>android
                    // Android entries are listed by a path built from the entry's link plus its
                    // name, so remoteFolder is passed on as null.
                    String path=file.getLink()+File.separator+file.getName();
                    addFile(type, client, client.list(path,type), null);
                }else if(type==3){//>>>>ios
                    String parent=iosDirectory;
                    // Example: at the top, folder "DCIM" makes the path "DCIM"; a folder "a"
                    // inside it makes "DCIM/a", and the path goes back to "DCIM" once that folder
                    // is done.
                    iosDirectory=parent==null?file.getName():parent+File.separator+file.getName();
                    client.changeDirectory(file.getName());
                    addFile(type, client, client.list(type), null);
                    // Each changeDirectory must be undone before the next sibling is listed,
                    // because listing depends on the current directory. iosDirectory is the
                    // path of the directory being listed.
                    client.changeDirectoryUp();
                    iosDirectory=parent;
                }else{
                    // Example: with remoteFolder "共享文件" and folder "docs", "共享文件/docs" is listed
                    // and passed down, so a file "a.txt" inside it gets the remote path
                    // "共享文件/docs/a.txt".
                    addFile(type, client, client.list(remoteFolder + File.separator + file.getName(),type), remoteFolder + File.separator + file.getName());
                }
            } else {
                // The cache mirrors the remote folders, so files of one name in two folders stay apart.
                String folder = type == 3 ? iosDirectory : remoteFolder;
                String localPath = localCachePath(type == 0 ? file.getLink() : folder == null ? file.getName() : folder + File.separator + file.getName());
                // A name whose cache path resolves outside the cache directory is skipped rather
                // than added.
                if (localPath == null) {
                    continue;
                }
                if(type==0){
                    addOnMain(new ShareFile(localPath,file.getLink()));
                }else if(type==3){
                    if(iosDirectory!=null) {
                        addOnMain(new ShareFile(localPath, iosDirectory + File.separator + file.getName()));
                    }else{
                        addOnMain(new ShareFile(localPath,file.getName()));
                    }
                }else{
                    addOnMain(new ShareFile(localPath, remoteFolder + File.separator + file.getName()));
                }
            }
        }
    }

    /** Adds a listed file on the main thread, where the adapter and the local loader use the list. */
    private void addOnMain(ShareFile file) {
        handler.post(() -> arr.add(file));
    }

    /**
     * Joins the name to the download cache directory and compares canonical forms; the joined path
     * is returned only when it stays inside the cache. Example: "../f" resolves to the cache's
     * parent and gives null. The trailing separator keeps a sibling such as "cache2/f" from
     * passing as inside "cache". An IOException from getCanonicalPath propagates up to the catch
     * in onMessageEvent.
     */
    private String localCachePath(String name) throws IOException {
        String path = OpenFileUtil.FTP_DOWNLOAD_CACHE + File.separator + name;
        String base = new File(OpenFileUtil.FTP_DOWNLOAD_CACHE).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            return null;
        }
        return path;
    }

    @SuppressLint("CheckResult")
    private void asyncLoadLocalAllFile(File root) {

        // Makes reaching the cap trigger only one refresh, although the listing keeps emitting
        // files after it.
        AtomicBoolean capRefreshed = new AtomicBoolean(false);
        Observable.just(root).flatMap(RxUtil::listFiles).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(file -> {
            // A name in the exclude list is skipped only when it is a directory; a plain file with
            // that name is still added.
            if (Arrays.asList(RxUtil.EXCLUDE_FILE_NAME).contains(file.getName()) && file.isDirectory()) {

            } else {
                // Items past the cap are still emitted but dropped here.
                if (arr.size() < LIMIT_COUNT)
                    arr.add(new ShareFile(file.getAbsolutePath(), null));

                if (!capRefreshed.get() && arr.size() >= LIMIT_COUNT) {
                    capRefreshed.set(true);
                    notifyDataSetChanged(null, true);
                }
            }
        }, e -> {
            // On error the adapter still gets whatever was collected, and the dialog is dismissed.
            e.printStackTrace();
            notifyDataSetChanged(null, true);
        }, () -> {
            KLog.d("hd","文件加载完成:"+arr.size());
            notifyDataSetChanged(null, true);
        });

    }

    /**
     * Dismisses the dialog, then posts the adapter update; local loads pass a null client, FTP
     * loads pass the client the adapter uses for later downloads.
     */
    public synchronized void notifyDataSetChanged(FTPClient client, boolean loadState) {
        handler.sendEmptyMessage(2);
        handler.post(() -> {
            adapter.loadState(loadState);
            adapter.setClient(client);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Types 0 and 3 connect on port 2121 and type 1 on the client's default port; any other type
     * is not connected, so login fails. Any exception is printed and null is returned.
     */
    public FTPClient getClient(String address,int type) {

        try {
            FTPClient client = new FTPClient();
            if (client.isConnected()) {
                client.disconnect(true);
            }

            if(type==0){
                client.connect(address,2121);
            }else if(type==1){
                client.connect(address);
            }else if(type==3){
                client.connect(address,2121);
            }

            client.login("FTP_USER", "FTP_PASSWORD");
            return client;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart so no events arrive while stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(FTPClient ftpClient, String localPath, String remotePath) {

        // The parent folders are created first so the download can write the cached copy.
        final File localFile = new File(localPath);
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }

        // A zero-length cached file counts as missing and is downloaded again.
        if (localFile.exists() && localFile.length() > 0) {
            KLog.d(localFile.toString());
            try {
                startActivity(OpenFileUtil.openFile(localFile.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "无法打开该文件", Toast.LENGTH_LONG).show();
            }

        } else {
            // The download runs on a pool thread; the listener callbacks reach the UI only through
            // the handler and startActivity.
            ThreadManger.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        KLog.d("远程:" + remotePath + "    本地:" + localFile);
                        ftpClient.download(remotePath, localFile, new FTPDataTransferListener() {

                            @Override
                            public void started() {

                                KLog.d("开始");
                                handler.sendEmptyMessage(1);
                            }

                            @Override
                            public void transferred(int length) {
                                KLog.d(length);
                            }

                            @Override
                            public void completed() {
                                handler.sendEmptyMessage(2);
                                // After the download completes, the dialog is dismissed and the
                                // file is opened the same way as a cached copy.
                                startActivity(OpenFileUtil.openFile(localFile.toString()));
                            }

                            @Override
                            public void aborted() {

                            }

                            @Override
                            public void failed(String msg) {
                                handler.sendEmptyMessage(2);
                                // The partial file is deleted so the next tap downloads again
                                // instead of opening it.
                                localFile.delete();
                                KLog.d(msg);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        }
    }
}
