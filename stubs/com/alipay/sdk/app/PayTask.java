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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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
     * Pays an order string; the answer's resultStatus is "9000" only when a test set it.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", takeResultStatus());
        return result;
    }
}
