/*
 * Runs the WeChat OAuth login through a single shared instance. login stores the caller's context
 * and callback and sends an authorization request; the authorization code must then be passed to
 * fetchAccessToken. That starts a chain of HTTP calls: token exchange, token check, an optional
 * refresh, then user info, each stage calling the next from its success callback. The last stage
 * caches the raw user JSON in preferences, using the context saved by login, and reports a
 * WxUserInfo. Failures go to the same callback through notifyFailure, with a distinct negative
 * code for unparseable JSON at each stage.
 */
package com.melvilia.gamesdk.pro.wechat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpClient;
import com.melvilia.gamesdk.pro.http.HttpConfig;
import com.melvilia.gamesdk.pro.util.DebugLogger;
import com.melvilia.gamesdk.pro.util.NumberParser;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WxLoginManager {
    private static WxLoginManager instance;

    /**
     * Set by login and loginWithScope and read when a stage ends. A later login replaces it, so
     * only the latest caller hears results.
     */
    private LoginCallback callback;
    private final long tokenValidity = 30 * 24 * 60 * 60;

    private IWXAPI wxApi;
    /**
     * Context from the most recent login; fetchUserInfo uses it to write the preferences cache.
     */
    private Context context;

    // 私有构造函数
    private WxLoginManager() {
    }

    // 静态方法用于获取 WxLoginManager 的实例
    public static WxLoginManager getInstance() {
        // Created on the first call and kept for the life of the process.
        if (instance == null) {
            instance = new WxLoginManager();
        }
        return instance;
    }

    // 登录方法
    public void login(Context mContext, LoginCallback callback) {
        // Stores the context and callback before sending, so the response chain has them. The
        // request asks for the listed scopes with a fixed state value.
        this.context = mContext;
        this.callback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
        req.state = "none";
        getWxApi(mContext).sendReq(req);
    }

    /**
     * Sends the same scopes and state as login.
     */
    public void loginWithScope(Context mContext, LoginCallback callback) {
        this.context = mContext;
        this.callback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
        req.state = "none";
        getWxApi(mContext).sendReq(req);
    }

    // 获取访问令牌（access_token）
    public void fetchAccessToken(String code) {
        String url;

        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppKey())) {
            params.put("appid", DyApiImpl.getInstance().getWeiXinAppId());
            params.put("code", code);
            params.put("secret", DyApiImpl.getInstance().getWeiXinAppKey());
            params.put("grant_type", "authorization_code");
            url = HttpConfig.wxApiBase + "sns/oauth2/access_token";
        } else {
            params.put("appid", DyApiImpl.getInstance().getWeiXinAppId());
            params.put("code", code);
            url = "games/access_token";
        }

        HttpClient.request(params, url, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // 解析返回的json数据，获取到access_token，refresh_token等信息
                try {
                    JSONObject json = new JSONObject(result);
                    // optInt gives 0 when errcode is absent, so a normal token response counts as
                    // success. A missing openid, access_token, refresh_token or scope makes
                    // getString throw, which reports -6.
                    int errcode = json.optInt("errcode");
                    String errmsg = json.optString("errmsg");
                    if (errcode == 0) {
                        String openId = json.getString("openid");
                        String accessToken = json.getString("access_token");
                        String refreshToken = json.getString("refresh_token");
                        String scope = json.getString("scope");
                        DebugLogger.log("json", "openid = " + openId);
                        // 获取到access_token，开始校验access_token的有效性
                        checkAccessToken(accessToken, openId, refreshToken);
                    } else {
                        notifyFailure(errcode + "", errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure("-6", "json解析错误");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                notifyFailure(ErrorParser.getCode(ex), ErrorParser.getMessage(ex));
            }

        });
    }

    /**
     * Built once, with the first context passed in; later calls return the same instance whatever
     * context they pass.
     */
    public IWXAPI getWxApi(Context mContext) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(mContext, DyApiImpl.getInstance().getWeiXinAppId(), false);
        }
        return wxApi;
    }

    // 刷新访问令牌（access_token）
    private void refreshAccessToken(String refreshToken) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", DyApiImpl.getInstance().getWeiXinAppId());
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        HttpClient.request(params, HttpConfig.wxApiBase + "sns/oauth2/refresh_token", new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // 解析返回的json数据，获取到新的access_token和openId信息
                try {
                    JSONObject json = new JSONObject(result);
                    int errcode = json.optInt("errcode");
                    String errmsg = json.optString("errmsg");
                    if (errcode == 0) {
                        String accessToken = json.getString("access_token");
                        String openId = json.getString("openid");
                        DebugLogger.log("json", "openid = " + openId);
                        // 刷新access_token后，获取用户信息
                        fetchUserInfo(accessToken, openId);
                    } else {
                        notifyFailure(errcode + "", errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure("-4", "json解析错误");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                notifyFailure(ErrorParser.getCode(ex), ErrorParser.getMessage(ex));
            }
        });
    }

    /**
     * String codes become ints, so an errcode of 123 is passed as "123" and arrives as 123. With
     * no callback set, the failure is dropped.
     */
    private void notifyFailure(String errorCode, String errmsg) {
        if (callback != null) {
            callback.onError(NumberParser.toInt(errorCode), errmsg);
        }
    }

    // 校验访问令牌（access_token）
    private void checkAccessToken(String accessToken, String openId, String refreshToken) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("openid", openId);

        HttpClient.request(params, HttpConfig.wxApiBase + "sns/auth", new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // 解析返回的json数据，判断access_token是否有效
                try {
                    JSONObject json = new JSONObject(result);
                    // Unlike optInt elsewhere, getInt throws when errcode is missing, so such a
                    // response reports -5.
                    int errCode = json.getInt("errcode");
                    if (errCode == 0) {
                        // 校验通过，获取用户信息
                        fetchUserInfo(accessToken, openId);
                    } else {
                        // 校验未通过，刷新access_token
                        refreshAccessToken(refreshToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure("-5", "json解析错误");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                notifyFailure(ErrorParser.getCode(ex), ErrorParser.getMessage(ex));
            }

        });
    }

    // 获取用户信息
    private void fetchUserInfo(String accessToken, String openid) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("openid", openid);

        HttpClient.request(params, HttpConfig.wxApiBase + "sns/userinfo", new HttpCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    Log.i("json", "wx login = " + result);
                    JSONObject json = new JSONObject(result);
                    int errorCode = json.optInt("errcode");
                    String errmsg = json.optString("errmsg");
                    if (errorCode == 0) {
                        // result has already parsed as a JSONObject above, so fromJson gets valid
                        // JSON here and returns a filled object rather than null.
                        WxUserInfo wxUserInfo = WxUserInfo.fromJson(result);
                        // The raw response is cached under WEI_XIN_JSON_STRING before success is
                        // reported.
                        PrefsHelper.putString(context, PrefsHelper.WEI_XIN_JSON_STRING, result);
                        notifySuccess(wxUserInfo);
                    } else {
                        notifyFailure(errorCode + "", errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure("-3", "json解析错误");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                notifyFailure(ErrorParser.getCode(ex), ErrorParser.getMessage(ex));
            }
        });
    }

    private void notifySuccess(WxUserInfo wxUserInfo) {
        if (callback != null) {
            callback.onSuccess(wxUserInfo);
        }
    }

    /**
     * Returns the stored callback, which is null until the first login.
     */
    public LoginCallback getCallback() {
        return callback;
    }

    /**
     * 清除微信登录缓存信息
     */
    public void clearLoginCache(Context context) {
        // Resets LAST_LOGIN_TIME to 0 and overwrites the cached user JSON. The in-memory callback
        // and API object are left as they are.
        PrefsHelper.putLong(context, PrefsHelper.LAST_LOGIN_TIME, 0L);
        PrefsHelper.putString(context, PrefsHelper.WEI_XIN_JSON_STRING, "");
    }

    /**
     * Each login chain that completes ends in exactly one call to one of these two methods.
     */
    public interface LoginCallback {
        void onSuccess(WxUserInfo wxUserInfo);

        void onError(int errorCode, String errorMessage);
    }
}
