/*
 * Turns a file or folder into an Observable of files by recursing through flatMap into each listed
 * child. A regular file is kept only if it exists, is readable, is non-empty and ends with an
 * allGenre suffix.
 */
package com.share.util;

import io.reactivex.Observable;

import java.io.File;
import java.util.Arrays;

public final class RxUtil {
    //深度
    public static int hierarchy = -1;
    public final static String[] EXCLUDE_FILE_NAME = {"Android", "共享文件", ".thumbnails"};

    public static Observable<File> listFiles(final File file) {
        try {
            // An excluded name skips this block and is emitted as itself at the end, without
            // descending into it.
            if (!Arrays.asList(EXCLUDE_FILE_NAME).contains(file.getName())) {
                if (file.isDirectory()) {
                    if (RxUtil.hierarchy < 0) {
                        // A folder with 5 entries sets the counter to 50.
                        RxUtil.hierarchy = file.listFiles().length * 10;
                    } else {
                        RxUtil.hierarchy--;
                    }
                    if (RxUtil.hierarchy < 0) {
                        return Observable.just(file);
                    }
                    return Observable.fromArray(file.listFiles()).flatMap(RxUtil::listFiles);
                } else {
                    return Observable.just(file).filter(child -> {
                        if (file.exists() && file.canRead()) {
                            for (String string : AsyncSeekFile.allGenre) {
                                if (child.getName().endsWith(string) && child.length() > 0) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    });
                }
            }
        } catch (Exception e) {
            // e.g. a folder that can't be read: nothing of it is listed
            e.printStackTrace();
            return Observable.empty();
        } finally {
            // Runs on every return, so each call, including every later flatMap call on a child,
            // starts with the counter at -1.
            RxUtil.hierarchy = -1;
        }
        return Observable.just(file);
    }
}
