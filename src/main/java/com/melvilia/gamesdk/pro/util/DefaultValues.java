/*
 * Hands every caller the same fixed placeholder password string through one static getter.
 */
package com.melvilia.gamesdk.pro.util;

/**
 * desc: 默认值。
 */
public class DefaultValues {

    // 占位密码：账号带着它保存时，不覆盖本地已存的密码。
    private static final String DEFAULT_PASSWORD = "dy_default_password";

    public static String getDefaultPassword() {
        return DEFAULT_PASSWORD;
    }
}
