/*
 * Keeps the value under the key in a SharedPreferences file named after the app's package.
 */
package com.welmetra.screenplay.tool.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.welmetra.screenplay.App;

/**
 * 缓存到SharePref
 */

public class SharePrefCache extends MultilevelCache {

    private SharedPreferences preferences;

    @SuppressLint("WrongConstant")
    public SharePrefCache(String key) {
        super(key);
        preferences = App.getApp().getSharedPreferences(App.getApp().getPackageName(), Context.MODE_APPEND);
    }

    @Override
    public void put(String v) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, v);
        // apply updates memory at once and writes to disk in the background.
        edit.apply();
    }

    @Override
    public String get() {
        // Null when the key is absent, which lets CacheHelper.get fall through to the files.
        return preferences.getString(key, null);
    }
}
