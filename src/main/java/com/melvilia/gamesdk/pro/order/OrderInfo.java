/*
 * Holds the data of one payment order: amount, game and platform order numbers, role and zone,
 * product, coupon, VIP and pay-channel settings. Plain setters and getters fill and read these
 * fields. A few getters add defaults: zone id and name fall back to "无" ("none"), and the product
 * intro falls back to CommonUtils' default when empty. toJsonObject exports only the order,
 * product, role and amount fields, under its own key names.
 */
package com.melvilia.gamesdk.pro.order;

import android.text.TextUtils;

import com.melvilia.gamesdk.pro.user.VipGear;
import com.melvilia.gamesdk.pro.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderInfo implements Serializable {

    /**
     * Fixed so serialized instances stay readable after fields change; altering it makes
     * previously serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -86436425497479996L;
    /**
     * 订单金额
     */
    private long amount = 0;

    /**
     * Both pay-channel flags start at 1 and change only through their setters.
     */
    private int showPayAli = 1;

    private int showPayWx = 1;

    private int couponNum; //优惠券数量

    private String alipayRandom;

    private String orderDiscountLabel;

    /**
     * Only zoneId, zoneName and productIntro get defaults in their getters; the other string
     * fields come back as stored and may be null.
     */
    private String gameOrderId, askUrl, roleId, roleName, orderId, productId, productIntro, extra, zoneId, zoneName;

    /**
     * These int settings read 0 until a setter runs.
     */
    private int isMemberVip, vip, turn, payModel, orderDiscount, roleLevel, hideCoupon;

    /**
     * platformCoin and gameSpecialCoin start as empty strings rather than null.
     */
    private String platformCoin = "";

    private String gameSpecialCoin = "";

    private String memberVipKey;

    private long power;

    /**
     * Starts as an empty list. The setter stores the caller's list itself, so later changes to
     * that list show through here, and passing null makes the getter return null.
     */
    private List<VipGear> vipInfoList = new ArrayList<>();

    private double vipTotalDiscount;

    public double getVipTotalDiscount() {
        return vipTotalDiscount;
    }

    public void setVipTotalDiscount(double vipTotalDiscount) {
        this.vipTotalDiscount = vipTotalDiscount;
    }

    public List<VipGear> getVipInfoList() {
        return vipInfoList;
    }

    public void setVipInfoList(List<VipGear> vipInfoList) {
        this.vipInfoList = vipInfoList;
    }

    public String getZoneId() {
        return valueOrNone(zoneId);
    }

    public String getZoneName() {
        return valueOrNone(zoneName);
    }

    /**
     * Null and empty both map to "无". For example, setZoneId("") or no call at all gives "无",
     * while "s12" comes back unchanged.
     */
    private String valueOrNone(String value) {
        return TextUtils.isEmpty(value) ? "无" : value;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void setIsMemberVip(int isMemberVip) {
        this.isMemberVip = isMemberVip;
    }

    public void setMemberVipKey(String memberVipKey) {
        this.memberVipKey = memberVipKey;
    }

    public void setGameSpecialCoin(String gameSpecialCoin) {
        this.gameSpecialCoin = gameSpecialCoin;
    }

    public void setPower(long power) {
        this.power = power;
    }

    public void setPlatformCoin(String platformCoin) {
        this.platformCoin = platformCoin;
    }

    public int getPayModel() {
        return payModel;
    }

    public void setPayModel(int payModel) {
        this.payModel = payModel;
    }

    public String getPlatformCoin() {
        return platformCoin;
    }

    public long getPower() {
        return power;
    }

    /**
     * Reads the fields directly, so productIntro goes out without the getter's default, and
     * orderId, gameOrderId and amount go out as orderNum, gameOrderNo and crashFee. Android's
     * JSONObject.put removes a key whose value is null, so unset string fields are simply absent.
     * If an exception occurs, its trace is printed and the partly filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("orderNum", this.orderId);
            json.put("gameOrderNo", this.gameOrderId);
            json.put("productId", this.productId);
            json.put("productIntro", this.productIntro);
            json.put("roleId", this.roleId);
            json.put("roleName", this.roleName);
            json.put("crashFee", this.amount);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return json;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setOrderDiscount(int orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public String getGameOrderId() {
        return this.gameOrderId;
    }

    public void setShowPayWx(int showPayWx) {
        this.showPayWx = showPayWx;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setProductIntro(String productIntro) {
        this.productIntro = productIntro;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getProductIntro() {
        // Empty or null falls back to CommonUtils.getDefaultProductIntro(); getProductIntroRaw
        // returns the stored value without this default.
        return TextUtils.isEmpty(productIntro) ? CommonUtils.getDefaultProductIntro() : productIntro;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return this.roleName;
    }

    public int getShowPayAli() {
        return this.showPayAli;
    }

    public int getShowPayWx() {
        return this.showPayWx;
    }

    public int getTurn() {
        return this.turn;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public void setAskUrl(String askUrl) {
        this.askUrl = askUrl;
    }

    public int getCouponNum() {
        return couponNum;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setShowPayAli(int showPayAli) {
        this.showPayAli = showPayAli;
    }

    public String getGameSpecialCoin() {
        return gameSpecialCoin;
    }

    public void setOrderDiscountLabel(String orderDiscountLabel) {
        this.orderDiscountLabel = orderDiscountLabel;
    }

    public int getVip() {
        return this.vip;
    }

    public int getOrderDiscount() {
        return orderDiscount;
    }

    public String getOrderDiscountLabel() {
        return orderDiscountLabel;
    }

    /**
     * Has the same effect as setProductIntro.
     */
    @Deprecated
    public void setProductIntroCompat(String productIntro) {
        this.productIntro = productIntro;
    }

    public String getProductIntroRaw() {
        return productIntro;
    }

    public void setCouponNum(int couponNum) {
        this.couponNum = couponNum;
    }

    public void setAlipayRandom(String alipayRandom) {
        this.alipayRandom = alipayRandom;
    }

    public String getAskUrl() {
        return askUrl;
    }

    public String getExtra() {
        return extra;
    }

    public String getMemberVipKey() {
        return memberVipKey;
    }

    public int getIsMemberVip() {
        return isMemberVip;
    }

    public String getAlipayRandom() {
        return alipayRandom;
    }

    public long getAmount() {
        return amount;
    }
}
