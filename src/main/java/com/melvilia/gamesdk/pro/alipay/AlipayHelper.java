/*
 * Runs an Alipay payment and turns its outcome into a JSON string in the server's response shape.
 * pay runs PayTask on a new thread and posts the result status to a main-looper handler. On status
 * 9000 it queries the order through PayRequest; any other status gets a failure envelope built
 * from getResultMessage. Failures are answered on the main thread. A success is answered from the
 * order query's callback, with either the server body or ErrorParser's text.
 */
package com.melvilia.gamesdk.pro.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.order.OrderInfo;
import com.melvilia.gamesdk.pro.request.PayRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * 支付宝原生支付及结果码说明。
 */
public class AlipayHelper {

    /**
     * Created lazily by getInstance; one helper and one handler serve every payment.
     */
    private static AlipayHelper instance;

    /**
     * Bound to the main looper, so statuses produced on the worker thread are handled on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private AlipayHelper() {
    }

    public static AlipayHelper getInstance() {
        if (instance == null) {
            instance = new AlipayHelper();
        }
        return instance;
    }

    /**
     * 支付宝 resultStatus 对应的提示文字
     */
    public static String getResultMessage(String resultStatus) {
        // Calling equals on the literal keeps a missing status (null) from throwing; null and
        // unknown codes fall through to the generic message.
        if ("9000".equals(resultStatus)) {
            return "订单支付成功";
        } else if ("8000".equals(resultStatus)) {
            return "正在处理中，支付结果未知，请查询订单状态";
        } else if ("4000".equals(resultStatus)) {
            return "订单支付失败";
        } else if ("5000".equals(resultStatus)) {
            return "重复请求";
        } else if ("6001".equals(resultStatus)) {
            return "用户中途取消";
        } else if ("6002".equals(resultStatus)) {
            return "网络连接出错";
        } else if ("6004".equals(resultStatus)) {
            return "支付结果未知，请查询订单状态";
        }
        return "其它支付错误";
    }

    /**
     * Runs PayTask off the main thread and answers on the main thread in the server envelope:
     * 9000 is confirmed with the server's order query and that response is passed on; any other
     * status becomes {"code":status,"msg":getResultMessage(status),"data":{}}.
     */
    public void pay(final Activity activity, final OrderInfo order, final String payString, final AlipayCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment finishes, so this runs off the main thread.
                Map<String, String> result = new PayTask(activity).payV2(payString, true);
                final String resultStatus = result.get("resultStatus");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 9000 is confirmed with the server; 8000 and 6004, whose outcome is
                        // unknown, are reported like failures with their own message.
                        if ("9000".equals(resultStatus)) {
                            queryOrder(order, callback);
                        } else {
                            callback.onResult(failure(resultStatus));
                        }
                    }
                });
            }
        }).start();
    }

    private void queryOrder(OrderInfo order, final AlipayCallback callback) {
        // Both the server body and the parsed network error go to the same callback, so the caller
        // tells them apart by the envelope's code.
        new PayRequest().queryOrder(order.getOrderId(), new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onResult(result);
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                callback.onResult(ErrorParser.parse(throwable));
            }
        });
    }

    /**
     * Example: status "6001" gives {"code":"6001","msg":"用户中途取消","data":{}}. If a put throws, the
     * keys already added are still returned.
     */
    private static String failure(String resultStatus) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", resultStatus);
            json.put("msg", getResultMessage(resultStatus));
            json.put("data", new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Called once per payment attempt with one JSON string.
     */
    public interface AlipayCallback {
        void onResult(String result);
    }
}
