/*
 * Tells whether one fixed launcher package is installed by asking the package manager for its
 * info. NameNotFoundException means it is absent.
 */
package com.welmetra.screenplay.tool;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppCheck {
    private static final String LAUNCHER_PACKAGE = "com.aldavia.launcher";

    /**
     * 是否安装了桌面 launcher
     */
    public static boolean checkHasQMLauncher(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
