/*
 * Plain mutable holder for one locally saved account: user id, username, password, phone number
 * and access token. All are strings that start as null and are set one by one through setters;
 * AccountAdapter reads the username or phone number to label its rows.
 */
package com.melvilia.gamesdk.pro.model;

/**
 * 本地保存的账号信息
 */
public class AccountInfo {

    private String userId;
    private String username;
    private String password;
    private String phoneNum;
    private String accessToken;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
