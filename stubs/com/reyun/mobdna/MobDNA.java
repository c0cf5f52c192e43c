/*
 * Stand-in for Reyun MobDNA's entry point (device fingerprint): the only member the SDK calls.
 * It answers at once through onLocal with an id derived on the device from its ANDROID_ID and
 * build fingerprint; the real service's server-side id is not made here.
 */
package com.reyun.mobdna;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MobDNA {

    public static void init(Context context, MobCallBack callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = androidId + "/" + Build.FINGERPRINT;
        callback.onLocal(UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
