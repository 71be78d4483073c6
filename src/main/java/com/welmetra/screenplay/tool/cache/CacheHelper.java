/*
 * Fans one value out to three stores under a key chosen by the subclass, and reads it back with
 * fallback from SharedPreferences to the Android file to the DCIM file.
 */
package com.welmetra.screenplay.tool.cache;

import android.text.TextUtils;

import com.welmetra.screenplay.App;

import java.io.File;

public abstract class CacheHelper {

    static final String prefix = "xt_xk";
    static final String suffix = "qi_mu";

    private final static String cache_secret_key = prefix + File.separator + "2019-1-1" + File.separator
            + App.getApp().getPackageName() + File.separator + suffix;

    private AndroidFileCache androidFileCache;
    private DCIMFileCache dcimFileCache;
    private SharePrefCache sharePrefCache;

    /**
     * initKey is called from the base constructor, before subclass fields exist, so overrides must
     * return without using instance state.
     */
    CacheHelper() {
        String key = initKey();
        androidFileCache = new AndroidFileCache(key);
        dcimFileCache = new DCIMFileCache(key);
        sharePrefCache = new SharePrefCache(key);
    }

    protected abstract String initKey();

    protected String get() {
        String v = sharePrefCache.get();
        if (v == null)
        {
            v = androidFileCache.get();
            if (v == null)
            {
                v = dcimFileCache.get();
                // Only a non-empty DCIM hit is written back to all three stores.
                if (!TextUtils.isEmpty(v))
                    set(v);
            }
        }
        return v;
    }

    protected void set(final String v) {
        androidFileCache.put(v);
        dcimFileCache.put(v);
        sharePrefCache.put(v);
    }
}
