/*
 * Stores the identifier under one fixed key in the app's SharedPreferences file, which is named
 * after the package. get returns null until put has stored a value.
 */
package com.welmetra.screenplay.tool.uuid.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmetra.screenplay.App;

public class SharePrefCache {
    private final String DEVICES_UUID = "devices_uuid";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SharePrefCache() {
        preferences = App.getApp().getSharedPreferences(App.getApp().getPackageName(), Context.MODE_APPEND);
    }


    public void put(String uuid){
        editor = preferences.edit();
        editor.putString(DEVICES_UUID,uuid);
        // commit writes synchronously, so the value is persisted before put returns.
        editor.commit();
    }

    public String get(){
        String s = preferences.getString(DEVICES_UUID, null);
        return s;
    }
}
