package com.hd.nethelper;

/**
 * 网络变化监听
 */
public interface NetworkListener {

    /**
     * Called on every connectivity change with whether the active network is connected.
     */
    void isAvailable(boolean available);
}
