/*
 * When a user is logged in, sends their uid and the DyIdApi VPN, Wi-Fi proxy and ADB results to
 * member/login_log; the response or error is only logged.
 */
package com.melvilia.gamesdk.pro.risk;

import android.content.Context;
import android.util.Log;

import com.melvilia.dyid.sdk.openapi.DyIdApi;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpClient;
import com.melvilia.gamesdk.pro.user.UserSession;

import java.util.HashMap;
import java.util.Map;

public class RiskReporter {

    public void reportRisk(Context context) {
        // With no logged-in user nothing is checked or sent.
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("uid", UserSession.getInstance().getUserId());
        boolean isVpn = DyIdApi.getApi().checkVPN(context);
        boolean isProxy = DyIdApi.getApi().isWifiProxy(context);
        boolean isAdb = DyIdApi.getApi().enableAdb(context);
        // Each flag goes out as the string "1" or "0"; for example, VPN on with the rest off gives
        // is_vpn=1, is_proxy=0, is_adb=0.
        data.put("is_vpn", isVpn ? "1" : "0");
        data.put("is_proxy", isProxy ? "1" : "0");
        data.put("is_adb", isAdb ? "1" : "0");
        HttpClient.request(data, "member/login_log", new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("json", "uploadThreeKnife result =" + result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                try {
                    Log.i("json", "uploadThreeKnife result =" + ex.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
