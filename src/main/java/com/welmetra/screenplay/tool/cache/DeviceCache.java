/*
 * Process-wide holder that forwards get and set to one CacheHelper.
 */
package com.welmetra.screenplay.tool.cache;

/**
 * 缓存器，对外封装
 */

public class DeviceCache<T extends CacheHelper> {
    private static DeviceCache deviceCache;
    private T helper;

    public static <T extends CacheHelper> DeviceCache getInstance(T helper) {
        if (deviceCache == null) {
            synchronized (DeviceCache.class) {
                if (deviceCache == null) {
                    deviceCache = new DeviceCache<>();
                }
                // Runs only while the instance is being created, so later calls get the first
                // helper and their argument is dropped.
                deviceCache.helper = helper;
            }
        }
        return deviceCache;
    }

    public T getHelper() {
        return helper;
    }

    public String get() {
        return helper.get();
    }

    public void set(String v) {
        helper.set(v);
    }
}
