package com.hd.nethelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners told of connectivity changes by NetReceiver. A listener added without a tag is kept
 * under its class name, so a new instance of the same class replaces the old one.
 */
public class NetObserver {
    private static final Map<String, NetworkListener> observers = new ConcurrentHashMap<>();

    public static void addObserver(NetworkListener listener) {
        addObserver(listener.getClass().getName(), listener);
    }

    public static void addObserver(String tag, NetworkListener listener) {
        observers.put(tag, listener);
    }

    public static void clearObserver(String tag) {
        observers.remove(tag);
    }

    static void notifyObservers(boolean available) {
        for (NetworkListener listener : new ArrayList<>(observers.values())) {
            listener.isAvailable(available);
        }
    }
}
