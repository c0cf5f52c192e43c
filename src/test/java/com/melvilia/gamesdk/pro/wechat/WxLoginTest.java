package com.melvilia.gamesdk.pro.wechat;

import android.app.Activity;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.HttpConfig;
import com.melvilia.gamesdk.pro.login.WeChatLoginDialog;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.wxapi.WXEntryActivity;
import com.mob.secverify.OAuthPageActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WxLoginTest extends SdkTestSupport {

    private HttpServer weixin;

    @After
    public void stopWeixin() {
        if (weixin != null) {
            weixin.stop(0);
        }
    }

    @Test
    public void weChatFromTheOneTapPageLogsInARefusedCodeIsShownAndLogoutClearsTheProfile() {
        setSim("13800138000");
        phoneLoginFromChoose();
        Activity page = startedActivity(OAuthPageActivity.class);
        find(page, TextView.class, "微信登录").performClick();
        WeChatLoginDialog dialog = awaitShown(WeChatLoginDialog.class);
        click(dialog, "wx_login_iv");
        click(ShadowDialog.getLatestDialog(), "ok_tv");
        WXEntryActivity entry = startedActivity(WXEntryActivity.class);
        awaitOutput("login success");
        assertTrue(output(), output().contains("\"username\":\"wx_"));
        assertTrue(PrefsHelper.getString(app, "wei_xin_json_string", "").contains("unionid"));

        // WeChat's answer delivered a second time: the server refuses the used code.
        Robolectric.buildActivity(WXEntryActivity.class, entry.getIntent()).setup();
        await(() -> "(40163)code been used".equals(toast()));
        assertEquals(1, loginSuccesses());

        clickGame("logout_btn");
        assertEquals("", PrefsHelper.getString(app, "wei_xin_json_string", "?"));
    }

    @Test
    public void eachAnswerOfWeChatEndsInItsResult() throws Exception {
        setMetaData("MELVILIA_GAME_WEIXIN_APPKEY", "wx_key");
        startGame(true);
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        Map<String, String> answers = new HashMap<>();
        weixin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        weixin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            asked.add(path + "?" + exchange.getRequestURI().getQuery());
            String answer = answers.get(path);
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        weixin.start();
        HttpConfig.wxApiBase = "http://127.0.0.1:" + weixin.getAddress().getPort() + "/";
        String grant = "{\"access_token\":\"A1\",\"refresh_token\":\"R1\",\"openid\":\"O1\",\"scope\":\"snsapi_userinfo\"}";
        String refreshed = "{\"access_token\":\"A2\",\"refresh_token\":\"R1\",\"openid\":\"O1\",\"scope\":\"snsapi_userinfo\"}";
        String user = "{\"openid\":\"O1\",\"nickname\":\"n\",\"unionid\":\"U1\"}";
        String ok = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        String expired = "{\"errcode\":42001,\"errmsg\":\"expired\"}";
        // token, auth, refresh, userinfo answers -> result
        String[][] cases = {
                {grant, ok, null, user, "U1", "sns/oauth2/access_token sns/auth sns/userinfo"},
                {grant, expired, refreshed, user, "U1", "sns/oauth2/access_token sns/auth sns/oauth2/refresh_token sns/userinfo"},
                {"{\"errcode\":40029,\"errmsg\":\"invalid code\"}", null, null, null, "40029 invalid code", null},
                {grant, expired, "{\"errcode\":40030,\"errmsg\":\"invalid refresh_token\"}", null, "40030 invalid refresh_token", null},
                {grant, ok, null, "{\"errcode\":40003,\"errmsg\":\"invalid openid\"}", "40003 invalid openid", null},
                {"{\"openid\":\"O1\"}", null, null, null, "-6 json解析错误", null},
                {grant, "{}", null, null, "-5 json解析错误", null},
                {grant, expired, "[]", null, "-4 json解析错误", null},
                {grant, ok, null, "<html>", "-3 json解析错误", null},
                {null, null, null, null, "500 服务器繁忙，请稍后再试", null},
        };
        for (String[] c : cases) {
            answers.put("sns/oauth2/access_token", c[0]);
            answers.put("sns/auth", c[1]);
            answers.put("sns/oauth2/refresh_token", c[2]);
            answers.put("sns/userinfo", c[3]);
            asked.clear();
            String[] result = new String[1];
            WxLoginManager.getInstance().login(game, new WxLoginManager.LoginCallback() {
                @Override
                public void onSuccess(WxUserInfo wxUserInfo) {
                    result[0] = wxUserInfo.getUnionid();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    result[0] = errorCode + " " + errorMessage;
                }
            });
            startedActivity(WXEntryActivity.class);
            await(() -> result[0] != null);
            assertEquals(c[0], c[4], result[0]);
            if (c[5] != null) {
                assertEquals(c[5], String.join(" ", asked).replaceAll("\\?\\S*", ""));
                // The app key's route sends the secret; userinfo asks with the newest token.
                assertTrue(asked.get(0), asked.get(0).contains("secret=wx_key"));
                assertTrue(asked.get(asked.size() - 1).contains(c[2] == null ? "access_token=A1" : "access_token=A2"));
            }
        }

        WXAPIFactory.setNextErrCode(BaseResp.ErrCode.ERR_USER_CANCEL);
        DyApiImpl.getInstance().loginWithWeiXin(game);
        startedActivity(WXEntryActivity.class);
        assertEquals("(-2)用户取消", toast());
        assertTrue(output(), output().contains("login failed: -2 用户取消"));
    }
}
