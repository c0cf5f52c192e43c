/*
 * Builds a fresh map of device and app identifiers on each call: model, brand, OS release, API
 * level, Android ID, package name, and the stored rdid, which is "" until it has been saved.
 */
package com.melvilia.gamesdk.pro.http;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.melvilia.gamesdk.pro.app.AppHolder;
import com.melvilia.gamesdk.pro.util.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * desc: 设备信息参数，随 member/equip 上报。
 */
public class DeviceInfoParams {

    public static Map<String, String> getParams() {
        Context context = AppHolder.getApp();
        Map<String, String> params = new HashMap<>();
        params.put("model", Build.MODEL);
        params.put("brand", Build.BRAND);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
        // Settings.Secure.getString returns null when the setting is absent; HttpClient.request
        // then sends that value as "".
        params.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("package_name", context.getPackageName());
        // Stored by RdidCallback once the MobDNA SDK reports the device id.
        params.put("rdid", PrefsHelper.getString(context, "rdid", ""));
        return params;
    }
}
