package com.welmetra.screenplay.bus;

/**
 * Immutable player event holding one of the EVENT_ codes, 1 for begin through 5 for exit, and an
 * address string. Nothing checks that result is one of those codes.
 */
public class EventPlayer {
    public static final int EVENT_BEGIN = 1;
    public static final int EVENT_SUCCESS = 2;
    public static final int EVENT_FAILD = 3;
    public static final int EVENT_STOP = 4;
    public static final int EVENT_EXIT = 5;

    private int result;
    private String address;

    public EventPlayer(int result, String address) {
        this.result = result;
        this.address = address;
    }

    public int getResult() {
        return result;
    }

    public String getAddress() {
        return address;
    }
}
