/*
 * Game-set receiver of a login's success data, its failure code and message, or its cancellation.
 */
package com.melvilia.gamesdk.openapi;

/**
 * 登录结果回调，由游戏设置。
 */
public interface OnLoginListener {
    /**
     * @param data 服务器返回的登录数据
     */
    void onLoginSuccess(String data);

    void onLoginFailed(String code, String msg);

    void onLoginCancel();
}
