package com.welmetra.screenplay.tool;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class WifiConfHelper {

    /**
     * 申请root权限: runs su and leaves it at once; throws when su is missing, refused or hangs.
     */
    public static void getRootPermission() throws Exception {
        Process process = Runtime.getRuntime().exec("su");
        try (OutputStream out = process.getOutputStream()) {
            out.write("exit\n".getBytes());
        }
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroy();
            throw new Exception("su timed out");
        }
        if (process.exitValue() != 0) {
            throw new Exception("su exit " + process.exitValue());
        }
    }
}
