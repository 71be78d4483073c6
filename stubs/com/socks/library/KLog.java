// Stand-in for com.socks.library.KLog, the KLog logging library: the d, e and json forms the app
// calls, handed on to android.util.Log.
package com.socks.library;

import android.util.Log;

import java.util.Arrays;

public final class KLog {
    private static final String TAG = "KLog";

    public static void d() {
        Log.d(TAG, "execute");
    }

    public static void d(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, Object... objects) {
        Log.d(tag, objects.length == 1 ? String.valueOf(objects[0]) : Arrays.toString(objects));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void json(String json) {
        Log.d(TAG, json);
    }
}
