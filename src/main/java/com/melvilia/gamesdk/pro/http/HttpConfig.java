package com.melvilia.gamesdk.pro.http;

import android.content.Context;
import android.text.TextUtils;

import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.util.CommonUtils;

/**
 * desc: 网络配置。服务器地址和微信接口地址可由清单 meta-data 覆盖。
 */
public class HttpConfig {

    public static final String SERVER_URL_KEY = "MELVILIA_SERVER_URL";

    public static final String WEIXIN_API_URL_KEY = "MELVILIA_WEIXIN_API_URL";

    // 平台服务器地址，以 "/" 结尾，相对路径的请求拼在它后面。
    public static String baseUrl = "https://wap.vendor.example/";

    // 微信开放平台接口地址，以 "/" 结尾。
    public static String wxApiBase = "https://api.weixin.qq.com/";

    // 支付页面默认的 Referer：baseUrl 的 origin。
    public static String referer = "https://wap.vendor.example";

    /**
     * Reads the two addresses from the manifest. An empty meta-data value keeps the default.
     */
    public static void init(Context context) {
        // This must run before the first request, since request reads baseUrl each time it is
        // called.
        String serverUrl = CommonUtils.getMetaData(context, SERVER_URL_KEY);
        if (!TextUtils.isEmpty(serverUrl)) {
            baseUrl = serverUrl;
            // The Referer follows the overridden server address, so the two stay on the same
            // origin.
            referer = WebViewActivity.getOrigin(serverUrl);
        }
        String weixinUrl = CommonUtils.getMetaData(context, WEIXIN_API_URL_KEY);
        if (!TextUtils.isEmpty(weixinUrl)) {
            // Used as given, so the meta-data value needs its own trailing "/".
            wxApiBase = weixinUrl;
        }
    }
}
