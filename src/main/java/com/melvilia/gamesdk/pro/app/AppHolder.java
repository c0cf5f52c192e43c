/*
 * Static holder for the host Application. DyApiImpl.init sets it, and getApp returns null before
 * that.
 */
package com.melvilia.gamesdk.pro.app;

import android.app.Application;

/**
 * 持有宿主 Application，SDK 初始化时第一个设置。
 */
public class AppHolder {

    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }
}
