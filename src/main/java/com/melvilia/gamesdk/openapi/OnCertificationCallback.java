package com.melvilia.gamesdk.openapi;

/**
 * 实名认证成功回调。
 */
public interface OnCertificationCallback {
    /**
     * @param real 实名状态，1 为已实名
     * @param age  年龄
     */
    void onCertificationSuccess(int real, int age);
}
