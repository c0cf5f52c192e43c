/*
 * Keeps the logged-in user's data in one lazily created shared instance. setLoginInfo overwrites
 * every field from a login response's data object. clear swaps in a fresh instance rather than
 * resetting fields, so code must call getInstance again instead of keeping an old reference.
 * HttpClient attaches the token to requests, and isLoggedIn checks it.
 */
package com.melvilia.gamesdk.pro.user;

import android.text.TextUtils;

import com.melvilia.gamesdk.pro.util.ResponseParser;

import org.json.JSONObject;

/**
 * 当前登录用户的会话，由登录接口返回的数据填充。
 */
public class UserSession {

    /**
     * Created on the first getInstance call and replaced by clear.
     */
    private static UserSession instance;

    private String userId;
    private String username;
    private String token;
    private String phoneNum;
    private String password;
    private String panelUrl;
    private String gameId;
    private int realNameStatus;
    private int age;
    private int bindMode;
    private int redSdkFlag = -1;

    private UserSession() {
    }

    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * Fills the session from a successful login or register response.
     *
     * @param loginType "0" token, "1" quick register / local mob, "2" account, "3" phone, "4" WeChat
     */
    public void setLoginInfo(String response, String password, String loginType) {
        JSONObject data = ResponseParser.getData(response);
        // Missing keys give "" for strings and 0 for ints, so a response without real counts as
        // unverified.
        this.userId = data.optString("uid");
        this.username = data.optString("username");
        this.token = data.optString("token");
        this.phoneNum = data.optString("phone");
        this.realNameStatus = data.optInt("real");
        this.age = data.optInt("age");
        this.bindMode = data.optInt("bind_mode");
        this.panelUrl = data.optString("panel_url");
        // -1 means the server sent no flag, and the panel URL then leaves it out.
        this.redSdkFlag = data.optInt("is_red_sdk", -1);
        this.gameId = data.optString("game_id");
        // The password comes from the caller, not from the response.
        this.password = password;
    }

    /**
     * 退出登录时清空会话
     */
    public void clear() {
        // The new instance has a null token, so isLoggedIn is false until the next setLoginInfo.
        instance = new UserSession();
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPassword() {
        return password;
    }

    public String getPanelUrl() {
        return panelUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public int getBindMode() {
        return bindMode;
    }

    public int getRedSdkFlag() {
        return redSdkFlag;
    }

    public void setRealNameStatus(int realNameStatus) {
        this.realNameStatus = realNameStatus;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isVerified() {
        // Only status 1 counts as verified; 0, the value when the key is missing, does not.
        return realNameStatus == 1;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }
}
