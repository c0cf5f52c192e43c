/*
 * Receives WeChat's reply to a login request: onCreate passes the launch intent to the WeChat API
 * from WxLoginManager, which then calls onResp. A success hands the authorization code on; any
 * other result goes to the registered callback, if one is set, with WeChat's error text or a local
 * fallback.
 */
package com.melvilia.gamesdk.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvilia.gamesdk.pro.wechat.WxLoginManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信授权结果入口，微信按 "<包名>.wxapi.WXEntryActivity" 启动它。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxLoginManager.getInstance().getWxApi(this).handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // 拿到授权码，换取 access_token
            WxLoginManager.getInstance().fetchAccessToken(((SendAuth.Resp) resp).code);
        } else {
            WxLoginManager.LoginCallback callback = WxLoginManager.getInstance().getCallback();
            if (callback != null) {
                // When WeChat sends no errStr, the text comes from getErrorText by error code.
                callback.onError(resp.errCode, TextUtils.isEmpty(resp.errStr) ? getErrorText(resp.errCode) : resp.errStr);
            }
        }
        // Reached on both paths, so the activity closes once any reply is handled.
        finish();
    }

    private String getErrorText(int errCode) {
        if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return "用户取消了微信登录";
        } else if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            return "用户拒绝了微信授权";
        }
        return "微信登录失败";
    }
}
