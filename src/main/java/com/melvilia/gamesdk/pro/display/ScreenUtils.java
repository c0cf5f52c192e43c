package com.melvilia.gamesdk.pro.display;

import android.content.res.Resources;

/**
 * desc: 屏幕尺寸工具类。Sizes are in px for the current orientation.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        // Read from the system resources, so it can be called without a Context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
