/*
 * Stand-in for the WeChat OpenSDK's BaseResp: the WeChat app's answer, handed to
 * IWXAPIEventHandler.onResp.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    /**
     * Only three codes exist here; the real ErrCode also has others, such as ERR_COMM.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
}
