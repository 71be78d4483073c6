package com.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.share.ftp.utils.SocketService;
import com.share.util.StorageMount;
import com.welmetra.screenplay.R;

/**
 * 文件共享：左边设备列表（DevicesFragment），右边文件列表（FileFragment）
 */
public class FTPActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp);
        // The caller passes this box's device name.
        setTitle(getIntent().getStringExtra("devicesName"));
        // Peers announce themselves on UDP 20003; the USB entry comes from the mount check.
        startService(new Intent(this, SocketService.class));
        StorageMount.checkStorageMount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StorageMount.destoryCheckMount();
    }
}
