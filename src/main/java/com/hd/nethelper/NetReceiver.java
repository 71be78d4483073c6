package com.hd.nethelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for android.net.conn.CONNECTIVITY_CHANGE: tells every NetObserver
 * listener whether the active network is connected.
 */
public class NetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetObserver.notifyObservers(NetHelper.checkNetConnect(context));
    }
}
