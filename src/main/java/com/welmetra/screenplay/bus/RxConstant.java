package com.welmetra.screenplay.bus;

/**
 * Holds string event keys; NETWORK_CHANGE is posted to the EventBus on connectivity changes.
 */
public class RxConstant {

    /**
     * 网络改变通知
     */
    public static final String NETWORK_CHANGE = "network_change";

}
