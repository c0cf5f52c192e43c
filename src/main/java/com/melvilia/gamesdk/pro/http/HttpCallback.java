package com.melvilia.gamesdk.pro.http;

import com.melvilia.gamesdk.c.http.xutils.common.Callback;

/**
 * 请求回调：onSuccess(T) 拿到响应体，onError(Throwable, boolean) 拿到网络或 HTTP 错误。
 * 两者都在主线程回调；请求取消后两者都不再回调。
 */
public abstract class HttpCallback<T> implements Callback.CommonCallback<T> {
}
