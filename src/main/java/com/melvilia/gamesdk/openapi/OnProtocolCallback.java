package com.melvilia.gamesdk.openapi;

/**
 * 用户协议流程结束回调。不同意协议时游戏直接退出，不会回调。
 */
public interface OnProtocolCallback {
    /**
     * @param agreed 已同意协议；权限申请后电话权限被拒绝时为 false
     */
    void onResult(boolean agreed);
}
