/*
 * Polls for USB storage on a background thread and announces changes. getStoragePath finds the
 * mounted volume by reflection on StorageManager, first by matching volume descriptions against
 * the storage labels via deviceIsExist, then through ATTACHED_USB_PATH. checkStorageMount compares
 * each result with prePath every two seconds. An empty result removes a fixed entry from
 * ArrayDevices and posts "beingless"; any other change adds the entry and posts "refurbish".
 */
package com.share.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Pair;

import com.welmetra.screenplay.App;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

public class StorageMount {
    /**
     * Optional path hint: when non-empty, getStoragePath falls back to the last listed volume
     * whose path occurs inside this string.
     */
    public static String ATTACHED_USB_PATH;
    private static boolean checkMount = true;

    /**
     * Only clears the flag; the polling thread exits at its next loop test, after finishing any
     * pass and sleep in progress.
     */
    public static void destoryCheckMount() {
        checkMount = false;
    }

    public static void checkStorageMount() {
        checkMount = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (checkMount) {
                    // getStoragePath is queried again to store prePath. Example: prePath is "" and
                    // a volume appears, so the entry is added and "refurbish" is posted; later
                    // polls return the same path and do nothing; unplugging returns "" and posts
                    // "beingless".
                    if (!prePath.equals(getStoragePath())) {
                        prePath = getStoragePath();
                        if (TextUtils.isEmpty(prePath)) {
                            ArrayDevices.get().getList().remove(getStorageInof());
                            EventBus.getDefault().post("beingless");
                        } else {
                            ArrayDevices.get().getList().add(getStorageInof());
                            EventBus.getDefault().post("refurbish");
                        }
                    }
                    SystemClock.sleep(2000);
                }
            }
        }).start();
    }

    /**
     * The same fixed string of three fields joined by "<#>" is used for both add and remove, so
     * removal targets the entry the add inserted.
     */
    private static String getStorageInof() {
        return "我的U盘" + "<#>" + "127.0.0.0" + "<#>" + "usb";
    }

    /**
     * Returns (true, label) for the first volume in getVolumeList order whose trimmed description
     * equals a given label and whose state is MEDIA_MOUNTED. No match, or any reflection failure,
     * gives (false, "").
     */
    @SuppressLint("ObsoleteSdkInt")
    private static Pair<Boolean, String> deviceIsExist(Context context, String[] storage) {
        StorageManager mStorageManager = (StorageManager) App.getApp().getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getVolumeState = volumeClass.getMethod("getState");
            Method getDescription = volumeClass.getMethod("getDescription", Context.class);
            Object result = getVolumeList.invoke(mStorageManager);
            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);
                String description = (String) getDescription.invoke(storageVolumeElement, context);
                for (String aStorage : storage) {
                    if (!TextUtils.isEmpty(description) && description.trim().equals(aStorage)
                            && Environment.MEDIA_MOUNTED.equals(getVolumeState.invoke(storageVolumeElement))) {
                        return new Pair<>(true, aStorage);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(false, "");
    }

    /**
     * Last reported path; starting empty means nothing is posted until a volume first appears.
     */
    static private String prePath = "";

    /**
     * A description match returns at once; otherwise the last volume whose path is a substring of
     * ATTACHED_USB_PATH wins, e.g. "/storage/usb0" inside "/storage/usb0/media". Returns "" when
     * neither holds or reflection fails.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static String getStoragePath() {
        StorageManager mStorageManager = (StorageManager) App.getApp().getSystemService(Context.STORAGE_SERVICE);

        String path = "";
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getVolumePath = volumeClass.getMethod("getPath");
            Method getDescription = volumeClass.getMethod("getDescription", Context.class);
            Object result = getVolumeList.invoke(mStorageManager);
            Pair<Boolean, String> pair = deviceIsExist(App.getApp(), storage);
            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);
                String description = (String) getDescription.invoke(storageVolumeElement, App.getApp());
                String volumePath = (String) getVolumePath.invoke(storageVolumeElement);
                // When deviceIsExist found nothing, pair.second is "", so only a volume whose
                // description trims to empty matches here.
                if (description != null && description.trim().equals(pair.second)) {
                    return volumePath;
                }
                if (!TextUtils.isEmpty(ATTACHED_USB_PATH) && ATTACHED_USB_PATH.contains(volumePath)) {
                    path = volumePath;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Description labels, tried in this order: the unnumbered one, then 0 to 6.
     */
    static private String[] storage = {"USB 存储器", "USB 存储器 0", "USB 存储器 1", "USB 存储器 2",
            "USB 存储器 3", "USB 存储器 4", "USB 存储器 5", "USB 存储器 6",};


}
