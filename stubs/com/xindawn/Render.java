// Stand-in for com.xindawn.Render, the render platform SDK: getInstance().initPlatfrom(Context)
// keeps the context.
package com.xindawn;

import android.content.Context;

public class Render {
    private static final Render instance = new Render();
    public Context context;

    public static Render getInstance() {
        return instance;
    }

    public void initPlatfrom(Context context) {
        this.context = context;
    }
}
