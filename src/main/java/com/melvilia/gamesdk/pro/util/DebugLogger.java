/*
 * Sends a debug-level log line only in debug builds; a null message is logged as the text "null".
 */
package com.melvilia.gamesdk.pro.util;

import android.util.Log;

import com.melvilia.gamesdk.BuildConfig;

/**
 * desc: 调试日志，只在 debug 构建输出。
 */
public class DebugLogger {

    public static void log(String tag, String msg) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
