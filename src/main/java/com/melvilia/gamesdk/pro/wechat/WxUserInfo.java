/*
 * Holds the WeChat profile fields from a user-info response as strings. fromJson builds it, and
 * plain getters and setters expose each field.
 */
package com.melvilia.gamesdk.pro.wechat;

import org.json.JSONObject;

public class WxUserInfo {

    private String openid;
    private String nickname;
    private String sex;
    private String language;
    private String city;
    private String province;
    private String country;
    private String headimgurl;
    private String unionid;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProvince() {
        return province;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getOpenid() {
        return openid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    /**
     * Reads each field with optString, so a missing key takes optString's default and a numeric
     * value becomes text; for example, sex 1 becomes "1". Input that is not a JSON object is
     * logged and gives null.
     */
    public static WxUserInfo fromJson(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            String openid = json.optString("openid");
            String nickname = json.optString("nickname");
            String sex = json.optString("sex");
            String language = json.optString("language");
            String city = json.optString("city");
            String province = json.optString("province");
            String country = json.optString("country");
            String headimgurl = json.optString("headimgurl");
            String unionid = json.optString("unionid");

            WxUserInfo bean = new WxUserInfo();
            bean.setOpenid(openid);
            bean.setNickname(nickname);
            bean.setSex(sex);
            bean.setLanguage(language);
            bean.setCity(city);
            bean.setProvince(province);
            bean.setCountry(country);
            bean.setHeadimgurl(headimgurl);
            bean.setUnionid(unionid);
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when JSON parsing throws, so callers that pass unchecked input must handle
        // null.
        return null;
    }

}
