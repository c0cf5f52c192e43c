/*
 * Single callback run after the SDK logs out or switches account.
 */
package com.melvilia.gamesdk.openapi;

/**
 * 退出登录（切换账号）回调。
 */
public interface OnLogoutListener {
    void onLogout();
}
