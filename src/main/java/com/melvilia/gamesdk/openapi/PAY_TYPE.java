/*
 * Payment methods passed with a success to OnPayListener.onPaySuccess.
 */
package com.melvilia.gamesdk.openapi;

/**
 * 支付方式：支付宝、微信、平台币、游戏专属币。
 */
public enum PAY_TYPE {
    ALIPAY, WEIXIN, PLATFORM, SPECIAL
}
