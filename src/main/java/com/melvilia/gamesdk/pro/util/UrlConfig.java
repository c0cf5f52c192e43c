/*
 * Builds H5 page addresses by appending fixed paths to HttpConfig.baseUrl, through one shared
 * instance.
 */
package com.melvilia.gamesdk.pro.util;

import com.melvilia.gamesdk.pro.http.HttpConfig;

/**
 * desc: 平台 H5 页面地址，都在 HttpConfig.baseUrl 下。
 */
public class UrlConfig {

    private static final UrlConfig instance = new UrlConfig();

    public static UrlConfig getInstance() {
        return instance;
    }

    // 用户服务协议
    public String getProtocolUrl() {
        // baseUrl is read on each call, so a changed value takes effect at once.
        return HttpConfig.baseUrl + "h5/protocol";
    }

    // 客服中心
    public String getKefuUrl() {
        return HttpConfig.baseUrl + "h5/kefu";
    }
}
