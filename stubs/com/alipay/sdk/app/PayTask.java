/*
 * Stand-in for the Alipay SDK's PayTask (billing). Nothing is paid: every payment answers "6001"
 * (cancelled by the user) unless a test has set the next payment's result with
 * setNextResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.util.H5PayResultModel;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {

    // 用户中途取消
    private static final String UNPAID = "6001";
    private static String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the resultStatus ("9000" paid, "4000" failed, ...) of the next payment;
     * the one after it is unpaid again.
     */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String status = nextResultStatus == null ? UNPAID : nextResultStatus;
        nextResultStatus = null;
        return status;
    }

    /**
     * Takes over Alipay's own pages (host alipay.com or *.alipay.com), answering each with exactly
     * one onPayResult on the main thread; any other URL gives false and no callback.
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (!host.equals("alipay.com") && !host.endsWith(".alipay.com")) {
            return false;
        }
        final H5PayResultModel result = new H5PayResultModel(takeResultStatus());
        new Handler(Looper.getMainLooper()).post(() -> callback.onPayResult(result));
        return true;
    }

    /**
     * Pays an order string ("app_id=...&biz_content={...out_trade_no...}&sign=..."); the answer
     * holds resultStatus, result (the trade response when paid) and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = takeResultStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        String tradeResponse = "";
        if ("9000".equals(status)) {
            Matcher matcher = Pattern.compile("\"out_trade_no\"\\s*:\\s*\"([^\"]*)\"").matcher(URLDecoder.decode(orderInfo, StandardCharsets.UTF_8));
            String outTradeNo = matcher.find() ? matcher.group(1) : "";
            tradeResponse = "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\"" + outTradeNo + "\"}}";
        }
        result.put("result", tradeResponse);
        result.put("memo", memo(status));
        return result;
    }

    private static String memo(String status) {
        switch (status) {
            case "9000":
                return "";
            case "8000":
                return "正在处理中";
            case "4000":
                return "订单支付失败";
            case "6001":
                return "用户中途取消";
            case "6002":
                return "网络连接出错";
            default:
                return "支付结果未知";
        }
    }
}
