/*
 * Holds one coupon from the coupon list response: its id, display name and discount in yuan, all
 * set once in the constructor and only read afterwards.
 */
package com.melvilia.gamesdk.pro.coupon;

/**
 * 一张可用的代金券，discount 单位为元。
 */
public class CouponItem {

    private String id;
    private String name;
    private double discount;

    public CouponItem(String id, String name, double discount) {
        this.id = id;
        this.name = name;
        this.discount = discount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getDiscount() {
        return discount;
    }
}
