package com.melvilia.gamesdk.pro.http;

import com.melvilia.gamesdk.c.http.xutils.x;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * desc: 把请求异常转成错误码和提示文字。
 * 错误码：HTTP 错误为状态码，网络异常、超时等为 "-100"。
 */
public class ErrorParser {

    public static String getCode(Throwable ex) {
        if (ex instanceof x.HttpException) {
            return String.valueOf(((x.HttpException) ex).getCode());
        }
        // Every non-HTTP failure, including timeouts, shares this code.
        return "-100";
    }

    /**
     * The bare message, for callers that pass the code on separately.
     */
    public static String getMessage(Throwable ex) {
        if (ex instanceof x.HttpException) {
            return "服务器繁忙，请稍后再试";
        }
        // This must be checked before IOException, because SocketTimeoutException is a subclass of
        // it.
        if (ex instanceof SocketTimeoutException) {
            return "网络连接超时，请稍后再试";
        }
        if (ex instanceof IOException) {
            return "网络连接失败，请检查网络";
        }
        return "请求失败，请稍后再试";
    }

    /**
     * The toast form, "(code)message", as ToastUtil.showCodeToast shows it.
     */
    public static String getErrorMessage(Throwable ex) {
        return "(" + getCode(ex) + ")" + getMessage(ex);
    }

    /**
     * A failure response shaped like the server's, for code that expects a response body.
     */
    public static String parse(Throwable ex) {
        // The code goes in unquoted and the message escaped, e.g.
        // {"code":-100,"msg":"…","data":{}}.
        return "{\"code\":" + getCode(ex) + ",\"msg\":" + JSONObject.quote(getMessage(ex)) + ",\"data\":{}}";
    }
}
