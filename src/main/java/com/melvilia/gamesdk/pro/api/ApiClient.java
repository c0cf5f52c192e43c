/*
 * Thin wrappers over HttpClient.request for the account endpoints. Each method builds a parameter
 * map with HttpClient.params from alternating key and value strings, posts it to a member/ path,
 * and hands the string response to the caller's callback. Nothing is validated, parsed or cached
 * here. Only loginByToken returns the request's Cancelable; the other methods discard it.
 */
package com.melvilia.gamesdk.pro.api;

import com.melvilia.gamesdk.c.http.xutils.common.Callback;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpClient;
import com.melvilia.gamesdk.pro.wechat.WxUserInfo;

import static com.melvilia.gamesdk.pro.http.HttpClient.params;

/**
 * desc: 账号相关接口。登录类接口的响应 data 为登录信息（uid、username、token 等），交给 UserSession 解析。
 */
public class ApiClient {

    /**
     * 发送短信验证码。type：login 登录、register 注册、findPasswd 找回密码、binding 绑定手机。
     */
    public void sendSmsCode(String type, String phone, HttpCallback<String> callback) {
        // type is sent exactly as given; nothing checks it against the four listed values.
        HttpClient.request(params("type", type, "phone", phone), "member/send_sms", callback);
    }

    // 短信验证码登录，新号码自动注册。
    public void loginByPhone(String phone, String code, HttpCallback<String> callback) {
        // These keys are the field names the server reads, so renaming one changes the request.
        HttpClient.request(params("phone", phone, "code", code), "member/sms_login", callback);
    }

    /**
     * 免验证码的手机号登录。type："1" 运营商一键登录校验过的号码，"2" 本地历史里选的号码。
     */
    public void mobileLogin(String phone, String type, HttpCallback<String> callback) {
        // type travels as a string, for example "1" for a number already checked by one-tap login.
        HttpClient.request(params("phone", phone, "type", type), "member/mobile_login", callback);
    }

    // 账号密码登录。
    public void login(String username, String password, HttpCallback<String> callback) {
        HttpClient.request(params("username", username, "password", password), "member/login", callback);
    }

    // 账号注册，成功即登录。
    public void register(String username, String password, HttpCallback<String> callback) {
        HttpClient.request(params("username", username, "password", password), "member/register", callback);
    }

    // 手机号注册，成功即登录。
    public void registerByPhone(String phone, String code, String password, HttpCallback<String> callback) {
        // Three pairs make six arguments to params, always in key-then-value order.
        HttpClient.request(params("phone", phone, "code", code, "password", password), "member/phone_register", callback);
    }

    // 用上次保存的 token 登录。返回值可用来取消请求。
    public Callback.Cancelable loginByToken(String token, HttpCallback<String> callback) {
        // The returned handle lets a caller cancel a token login that is still pending.
        return HttpClient.request(params("token", token), "member/token_login", callback);
    }

    // 当前账号绑定手机号。
    public void bindPhone(String phone, String code, HttpCallback<String> callback) {
        HttpClient.request(params("phone", phone, "code", code), "member/bind_phone", callback);
    }

    // 通过短信验证码重置密码。
    public void resetPassword(String phone, String code, String password, HttpCallback<String> callback) {
        HttpClient.request(params("phone", phone, "code", code, "password", password), "member/reset_password", callback);
    }

    /**
     * 实名认证，响应 data：real（1 为已认证）、age。
     */
    public void certifyRealName(String realName, String idCard, HttpCallback<String> callback) {
        // The snake_case keys real_name and id_card are the names sent to the server.
        HttpClient.request(params("real_name", realName, "id_card", idCard), "member/real_name", callback);
    }

    // 用微信授权拿到的用户信息登录平台账号。
    public void loginByWeiXin(WxUserInfo userInfo, HttpCallback<String> callback) {
        // All four WeChat fields are read from userInfo when this is called, so userInfo must be
        // non-null.
        HttpClient.request(params("openid", userInfo.getOpenid(), "unionid", userInfo.getUnionid(),
                "nickname", userInfo.getNickname(), "headimgurl", userInfo.getHeadimgurl()), "member/wx_login", callback);
    }
}
