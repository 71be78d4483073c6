/*
 * Holds the Application and the device model that initShareFile stores, which must run first, and
 * tells from that model whether the device is one of two listed models.
 */
package com.share;

import android.app.Application;
import android.os.Build;

public class AppShare {
    private static Application app;
    private static String MODEL = "AirPC-I";
    public static String MODEL1 = "A61S";
    public static String MODEL2 = "SP-2";
    public static String MODEL3 = "S3 Plus A";
    public static String MODEL4 = "CB-300";
    public static String model;


    public static Application getApp() {
        return app;
    }

    /**
     * False until initShareFile runs, since equals on a null model is false.
     */
    public static boolean isColux() {
        return MODEL2.equals(model) || MODEL3.equals(model);
    }

    public static void initShareFile(Application application) {
        app = application;
        model = Build.MODEL;
    }
}
