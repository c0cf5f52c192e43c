package com.melvilia.gamesdk.pro.util;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * desc: 解析服务器响应 {"code":0,"msg":"...","data":{...}}，code 为 0 表示成功。
 * 空串、null 和非 JSON 都按失败处理，不抛异常。
 */
public class ResponseParser {

    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            // An empty object makes every getter below see missing fields.
            return new JSONObject();
        }
    }

    public static boolean isSuccess(String response) {
        // A missing code reads as -1, which counts as failure; a string "0" also reads as 0.
        return parse(response).optInt("code", -1) == 0;
    }

    public static String getCode(String response) {
        // "" when there is no code.
        return parse(response).optString("code");
    }

    public static String getMessage(String response) {
        return parse(response).optString("msg");
    }

    /**
     * The message to toast after a failure; "请求失败(code)" when the server sent none.
     */
    public static String getErrorMessage(String response) {
        String msg = getMessage(response);
        // {"code":500} with no msg gives "请求失败(500)"; text that is not JSON gives "请求失败()".
        return TextUtils.isEmpty(msg) ? "请求失败(" + getCode(response) + ")" : msg;
    }

    /**
     * Never null: an empty object when there is no data.
     */
    public static JSONObject getData(String response) {
        JSONObject data = parse(response).optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * Only logs the outcome.
     */
    public static void handleResponse(String response) {
        Log.i("json", isSuccess(response) ? "success: " + response : getErrorMessage(response));
    }
}
