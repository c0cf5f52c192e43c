/*
 * Opens a URL either in the device browser, when its query has open_type=web_out, or in the SDK's
 * WebViewActivity otherwise; an empty URL only shows a toast.
 */
package com.melvilia.gamesdk.pro.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melvilia.gamesdk.c.ui.WebViewActivity;

/**
 * desc: URL 跳转工具类。
 */
public class UrlOpener {

    /**
     * 加载页面。
     *
     * @param context 上下文。
     * @param url     页面链接。
     */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showShortToast("链接为空");
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            // Opaque URIs such as mailto: make getQueryParameter throw; the catch below then
            // leaves the URL unopened.
            String openType = uri.getQueryParameter("open_type");
            if ("web_out".equals(openType)) {
                CommonUtils.openInBrowser(context, url);
            } else {
                WebViewActivity.launch(context, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
