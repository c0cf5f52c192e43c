/*
 * Stand-in for the WeChat OpenSDK's BaseReq: a request sent to the WeChat app with IWXAPI.sendReq.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
