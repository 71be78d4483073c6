/*
 * Runnable that calls its listener's timeout once it runs on a Handler after a delay, unless it is
 * removed first. A null listener turns the run into a no-op.
 */
package com.welmetra.screenplay.impl;

import android.os.Handler;

public class HelperRunable implements Runnable {

    private HelperRunable.OnHelperRunListener listener;

    @Override
    public void run() {
        if (listener == null) return;
        listener.timeout();
    }

    public void setOnHelperRunListener(HelperRunable.OnHelperRunListener listener) {
        this.listener = listener;
    }

    public void startTimeOutCheck(Handler handler) {
        // Fixed 15-second delay; posting again without removing first queues a second run.
        handler.postDelayed(this, 15 * 1000);
    }

    public void removeTimeOutCheck(Handler handler) {
        handler.removeCallbacks(this);
    }

    public interface OnHelperRunListener {
        void timeout();
    }
}
