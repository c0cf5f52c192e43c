/*
 * Game-side receiver of pay results: method and order id, or code and message.
 */
package com.melvilia.gamesdk.openapi;

/**
 * 支付结果回调，由游戏设置。code 为 "-1" 表示用户取消。
 */
public interface OnPayListener {
    void onPaySuccess(PAY_TYPE type, String orderId);

    void onPayFailed(String code, String msg);
}
