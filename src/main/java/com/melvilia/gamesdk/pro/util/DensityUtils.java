package com.melvilia.gamesdk.pro.util;

import android.content.res.Resources;

/**
 * desc: 尺寸转换工具类。
 */
public class DensityUtils {

    /**
     * dp to px, rounded, from the system display density (no Context needed).
     */
    public static int dp(float dp) {
        // Adding 0.5 rounds half up for positive sizes: 1.5 dp at density 3 is 4.5, giving 5 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
