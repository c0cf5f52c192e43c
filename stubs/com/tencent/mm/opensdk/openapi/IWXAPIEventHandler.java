/*
 * Stand-in for the WeChat OpenSDK's IWXAPIEventHandler: gets the WeChat app's answer from
 * IWXAPI.handleIntent.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
