/*
 * Replacement for the maker's Mob helper module (com.melvilia.mobhelper.openapi.DyMobApi). It
 * exchanges SecVerify's tokens for the phone number through MobTokenService (the stand-in of Mob's
 * service) and keeps the numbers that logged in, most recent first and comma-joined, under
 * PrefsHelper.MOB_PHONE_NUMBER_LIST.
 */
package com.melvilia.mobhelper.openapi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.mob.secverify.MobTokenService;
import com.mob.secverify.SecVerify;

import java.util.ArrayList;
import java.util.List;

public class DyMobApi {

    // 号码获取失败：token无效或已使用
    public static final int CODE_TOKEN_INVALID = 6119150;

    /**
     * The module keeps its state in the SDK's prefs file, so there is nothing to set up.
     */
    public static void init(Context context) {
    }

    /**
     * Answers 1 when SecVerify supports one-tap login on this device and 0 otherwise, on the main
     * thread.
     */
    public static void canUseMobVerify(Activity activity, final OnUseMobCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onUseCallback(SecVerify.isVerifySupport() ? 1 : 0));
    }

    /**
     * Exchanges the tokens for the number on the main thread. A known, unused token gives the
     * number, which also goes to the front of the history; any other gives onFailure.
     */
    public static void getPhoneNum(final Activity activity, final DyMobVerifyResult result, final OnPhoneCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String phone = MobTokenService.exchange(result.getOpToken(), result.getToken(), result.getOperator());
            if (phone == null) {
                callback.onFailure(CODE_TOKEN_INVALID, "号码获取失败，请重试");
                return;
            }
            saveHistory(activity, phone);
            callback.onSuccess(phone);
        });
    }

    public static boolean hasMobHistory(Context context) {
        return !getHistoryPhoneList(context).isEmpty();
    }

    /**
     * The numbers that logged in, most recent first; empty, never null, when there are none.
     */
    public static List<String> getHistoryPhoneList(Context context) {
        List<String> phones = new ArrayList<>();
        for (String phone : PrefsHelper.getString(context, PrefsHelper.MOB_PHONE_NUMBER_LIST, "").split(",")) {
            if (!TextUtils.isEmpty(phone)) {
                phones.add(phone);
            }
        }
        return phones;
    }

    /**
     * Called after a login with a number from the history: moves it to the front.
     */
    public static void uploadMobData(Context context, String phone) {
        if (!TextUtils.isEmpty(phone)) {
            saveHistory(context, phone);
        }
    }

    private static void saveHistory(Context context, String phone) {
        List<String> phones = getHistoryPhoneList(context);
        phones.remove(phone);
        phones.add(0, phone);
        PrefsHelper.putString(context, PrefsHelper.MOB_PHONE_NUMBER_LIST, TextUtils.join(",", phones));
    }
}
