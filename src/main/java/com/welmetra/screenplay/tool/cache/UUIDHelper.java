/*
 * Reads the stored device id; if it is empty, gets one from DeviceIdUtils using the shared prefix
 * and suffix, and does not store it.
 */
package com.welmetra.screenplay.tool.cache;

import android.text.TextUtils;

import com.welmetra.screenplay.App;
import com.welmetra.screenplay.tool.DeviceIdUtils;

public class UUIDHelper extends CacheHelper {

    @Override
    protected String initKey() {
        return "system_device_id";
    }

    @Override
    protected String get() {
        String v = super.get();
        if (TextUtils.isEmpty(v))
            v = DeviceIdUtils.newInstance(App.getApp()).getUniqueID(prefix, suffix);
        return v;
    }
}
