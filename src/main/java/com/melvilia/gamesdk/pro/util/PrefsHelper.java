/*
 * Reads and writes typed values in one private SharedPreferences file, keyed by the constants
 * below. Getters return the given default when the context is null; setters have no such check and
 * write synchronously with commit, ignoring its result.
 */
package com.melvilia.gamesdk.pro.util;

import android.content.Context;

/**
 * desc: 本地共享配置管理类，只用于存储 SDK 自身需要保存的一些状态。
 */
public class PrefsHelper {

    /**
     * Every method opens this same file, so renaming it loses all values stored under the old
     * name.
     */
    private static final String PREFS_NAME = "dy_game_sdk_config";
    // 记录上一次登录的用户名。
    public static final String LAST_USERNAME = "last_username";
    // 记录上一次登录的Token。
    public static final String LAST_LOGIN_TOKEN = "last_login_token";
    // 记录刷新的时间。
    public static final String REFRESH_TIME = "refresh_time";
    // 记录OAID。
    public static final String OAID = "oaid";

    public static final String HAS_SHOW_AT_ONE = "has_show_at_one";

    public static final String LAST_LOGIN_TIME = "last_login_time";

    public static final String WEI_XIN_JSON_STRING = "wei_xin_json_string";

    public static final String MOB_PHONE_NUMBER_LIST = "mob_phone_number_list";
    // 是否同意用户协议。
    public static final String AGREE_USER_PROTOCOL = "agree_user_protocol";
    // 是否同意系统权限。
    public static final String AGREE_PERMISSION = "agree_permission";
    // utdid标记。
    public static final String UTDID_KEY = "dy_utdid_key";
    // 是否显示用户隐私协议弹窗
    public static final String IS_SHOW_USER_PER_DIALOG="is_show_user_per_dialog";

    /**
     * Returns defValue also when the key is missing; LoginWelcome reads username and token with an
     * empty default.
     */
    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            return defValue;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes on the calling thread before returning, so a later read sees the value; a
        // null context throws NullPointerException here.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            return defValue;
        }
        // Each getter must match the type the key was stored with; reading a string value with
        // getInt, for example, throws ClassCastException.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        if (context == null) {
            return defValue;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context == null) {
            return defValue;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // Like the other setters, this replaces any value of any type already under the key.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
