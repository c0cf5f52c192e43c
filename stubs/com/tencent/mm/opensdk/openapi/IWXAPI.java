/*
 * Stand-in for the WeChat OpenSDK's IWXAPI: sends requests to the WeChat app and reads its answers
 * from the intent that starts the app's .wxapi.WXEntryActivity.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
