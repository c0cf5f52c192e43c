/*
 * Wraps each payment endpoint in one HttpClient.request call on a fixed relative path, so each
 * call gets the common parameters and the sign. Order-based calls start from orderParams, which
 * flattens OrderInfo.toJsonObject into strings, and then add their own keys. Amount-only calls
 * build a small map with params. fillOrder works in the other direction, copying a pre_order
 * response back into the order. Responses reach the caller's callback unparsed.
 */
package com.melvilia.gamesdk.pro.request;

import android.text.TextUtils;

import com.melvilia.gamesdk.openapi.PAY_TYPE;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpClient;
import com.melvilia.gamesdk.pro.order.OrderInfo;
import com.melvilia.gamesdk.pro.user.VipGear;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.melvilia.gamesdk.pro.http.HttpClient.params;

/**
 * desc: 支付相关接口。金额参数 amount 单位为分；响应里的金额单位为元。
 */
public class PayRequest {

    /**
     * 下单前取支付配置（支付方式、余额、优惠、会员档位），用 fillOrder 填进订单。
     */
    public void preOrder(OrderInfo order, HttpCallback<String> callback) {
        HttpClient.request(orderParams(order), "pay/pre_order", callback);
    }

    /**
     * 创建订单。vipId 为要开通的会员档位（"" 为不开通），couponIds 为使用的代金券。
     * payType 为 null（未选支付方式）时 pay_type 为空，由服务器拒绝。
     * 响应 data：orderNum、payString、payStatus（1 为已支付）、alipay_type。
     */
    public void createOrder(PAY_TYPE payType, OrderInfo order, String vipId, List<String> couponIds, HttpCallback<String> callback) {
        Map<String, String> params = orderParams(order);
        // name() sends the enum constant's declared name as the value.
        params.put("pay_type", payType == null ? "" : payType.name());
        // A null vipId reaches HttpClient, which sends it as "".
        params.put("vip_id", vipId);
        // Joined with commas, e.g. [c1, c2] becomes "c1,c2"; an empty list gives "".
        params.put("coupon_ids", TextUtils.join(",", couponIds));
        HttpClient.request(params, "pay/create_order", callback);
    }

    // 未实名用户的充值限额检查。
    public void checkPayLimit(long amount, HttpCallback<String> callback) {
        // amount is in fen, e.g. 6 yuan goes out as "600".
        HttpClient.request(params("amount", String.valueOf(amount)), "pay/check_limit", callback);
    }

    // 开通会员档位后本单可用的金额，data.amount。
    public void queryVipDiscount(OrderInfo order, String vipId, HttpCallback<String> callback) {
        Map<String, String> params = orderParams(order);
        params.put("vip_id", vipId);
        HttpClient.request(params, "pay/vip_discount", callback);
    }

    // 最优代金券组合，data.discount（元）和 data.coupon_ids。
    public void queryCouponDiscount(long amount, String vipId, HttpCallback<String> callback) {
        // Same amount unit as the other calls; a null vipId is sent as "".
        HttpClient.request(params("amount", String.valueOf(amount), "vip_id", vipId), "pay/coupon_discount", callback);
    }

    // 本单可用的代金券，data.coupons：[{id, name, discount（元）, min_amount（元）}]。
    public void listCoupons(long amount, String vipId, HttpCallback<String> callback) {
        HttpClient.request(params("amount", String.valueOf(amount), "vip_id", vipId), "pay/coupon_list", callback);
    }

    // 查询订单，成功表示已支付。
    public void queryOrder(String orderNum, HttpCallback<String> callback) {
        HttpClient.request(params("orderNum", orderNum), "pay/query_order", callback);
    }

    // 支付前的实名检查，成功表示可以支付。
    public void checkRealName(int type, HttpCallback<String> callback) {
        HttpClient.request(params("type", String.valueOf(type)), "pay/check_real_name", callback);
    }

    /**
     * Copies the pre_order response data into the order's server-side fields.
     */
    public static void fillOrder(OrderInfo order, JSONObject data) {
        order.setPayModel(data.optInt("pay_model"));
        // Alipay and WeChat default to shown (1) when their keys are missing; the other int fields
        // default to 0, and strings default to "".
        order.setShowPayAli(data.optInt("show_alipay", 1));
        order.setShowPayWx(data.optInt("show_wx", 1));
        order.setCouponNum(data.optInt("coupon_num"));
        order.setAlipayRandom(data.optString("alipay_random"));
        order.setOrderDiscount(data.optInt("order_discount"));
        order.setOrderDiscountLabel(data.optString("order_discount_label"));
        order.setIsMemberVip(data.optInt("is_member_vip"));
        order.setPlatformCoin(data.optString("platform_coin"));
        order.setGameSpecialCoin(data.optString("game_special_coin"));
        // A missing or non-numeric vip_total_discount gives 0.
        order.setVipTotalDiscount(data.optDouble("vip_total_discount", 0));
        order.setAskUrl(data.optString("ask_url"));
        List<VipGear> vipList = new ArrayList<>();
        JSONArray array = data.optJSONArray("vip_list");
        // A missing vip_list still leaves an empty list on the order, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject vip = array.optJSONObject(i);
            vipList.add(new VipGear(vip.optString("id"), vip.optString("name"), vip.optString("price"), vip.optInt("recommend")));
        }
        order.setVipInfoList(vipList);
    }

    // The order's fields under the server's key names, from OrderInfo.toJsonObject.
    private static Map<String, String> orderParams(OrderInfo order) {
        // A fresh map, so callers can add their own keys without touching shared state.
        Map<String, String> params = params();
        JSONObject json = order.toJsonObject();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value becomes a string, so numbers go out as their text form, e.g. 600 as
            // "600".
            params.put(key, json.optString(key));
        }
        return params;
    }
}
