/*
 * Immutable membership tier built by PayRequest.fillOrder from vip_list, with id, name, string
 * price and recommend flag set once.
 */
package com.melvilia.gamesdk.pro.user;

import java.io.Serializable;

/**
 * 会员档位，随订单一起保存，所以可序列化。price 为元，字符串形式。
 */
public class VipGear implements Serializable {

    /**
     * Fixed, so saved instances stay readable as long as later field changes remain compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String price;
    private int recommend;

    public VipGear(String id, String name, String price, int recommend) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.recommend = recommend;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    /**
     * 1 表示推荐档位
     */
    public int getRecommend() {
        return recommend;
    }
}
