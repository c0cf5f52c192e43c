/*
 * Builds and sends every request through x.http(). request copies the caller's map, adds app id,
 * channel, SDK version and the session token for relative paths, sorts all fields and turns null
 * values into "". Absolute URLs go out with only the caller's fields, as an encoded query string
 * with no sign. Relative paths get an MD5 sign over the unencoded sorted fields plus the app key,
 * then send the encoded fields as the body. The returned Cancelable lets callers stop the request.
 */
package com.melvilia.gamesdk.pro.http;

import android.text.TextUtils;

import com.melvilia.gamesdk.c.http.xutils.common.Callback;
import com.melvilia.gamesdk.c.http.xutils.x;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.user.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * desc: 网络请求。
 * 相对路径拼到 HttpConfig.baseUrl 后以表单 POST，并带上公共参数和签名；
 * 完整的 http(s) 地址（微信接口）原样以 GET 请求，参数放在查询串里。
 */
public class HttpClient {

    public static Callback.Cancelable request(Map<String, String> params, String pathOrUrl, HttpCallback<String> callback) {
        boolean absolute = pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://");
        // Copied, so the caller's map is not changed by the added fields.
        Map<String, String> all = new HashMap<>(params);
        if (!absolute) {
            DyApiImpl api = DyApiImpl.getInstance();
            all.put("app_id", api.getAppId());
            all.put("channel", api.getChannel());
            all.put("sdk_version", api.getSdkVersion());
            String token = UserSession.getInstance().getToken();
            // A token passed by the caller takes precedence over the session token; with no
            // session token, none is added.
            if (!TextUtils.isEmpty(token) && !all.containsKey("token")) {
                all.put("token", token);
            }
        }
        // TreeMap keeps the keys sorted, which is the order the sign is computed in. A null value
        // goes out as "".
        Map<String, String> fields = new TreeMap<>();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            fields.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        if (absolute) {
            return x.http().request(pathOrUrl + "?" + join(fields, true), null, callback);
        }
        // 签名：按 key 排序的 "k1=v1&k2=v2" 接上 AppKey 后取 MD5（小写十六进制）。
        fields.put("sign", md5(join(fields, false) + DyApiImpl.getInstance().getAppKey()));
        return x.http().request(HttpConfig.baseUrl + pathOrUrl, join(fields, true), callback);
    }

    /**
     * Builds a parameter map from key, value pairs.
     */
    public static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Pairs are read two at a time, and an odd trailing key has no value and is dropped, e.g.
        // params("a","1","b") gives {a=1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static String join(Map<String, String> fields, boolean encode) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Values are raw for signing and URL-encoded for sending, so a space is signed as a
            // space but sent as "+".
            builder.append(entry.getKey()).append('=').append(encode ? encode(entry.getValue()) : entry.getValue());
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a byte prints its unsigned value in two digits, e.g. -1 as ff and 10 as
                // 0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
