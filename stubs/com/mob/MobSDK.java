/*
 * Stand-in for Mob's MobSDK core (com.mob.MobSDK). It keeps what SecVerify's stand-in needs:
 * the application context, the manifest's Mob-AppKey and the privacy-policy grant.
 */
package com.mob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MobSDK {

    private static Context context;
    private static String appKey;
    private static boolean policyGranted;

    /**
     * Reads the app key from the manifest meta-data "Mob-AppKey"; without one the SDK stays
     * uninitialised and one-tap login is unsupported.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object key = info.metaData == null ? null : info.metaData.get("Mob-AppKey");
            appKey = key == null ? null : String.valueOf(key);
        } catch (PackageManager.NameNotFoundException e) {
            appKey = null;
        }
    }

    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appKey;
    }

    public static boolean isPolicyGranted() {
        return policyGranted;
    }
}
