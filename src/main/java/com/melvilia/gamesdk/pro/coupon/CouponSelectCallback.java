package com.melvilia.gamesdk.pro.coupon;

import java.util.List;

/**
 * 代金券选择结果
 */
public interface CouponSelectCallback {
    /**
     * @param couponIds 选中的代金券 id
     * @param discount  选中代金券的总优惠，单位元
     */
    void onSelected(List<String> couponIds, double discount);
}
