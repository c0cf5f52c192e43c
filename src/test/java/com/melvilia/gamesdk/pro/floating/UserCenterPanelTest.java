/*
 * Tests the floating user-center panel: a dialog whose WebView loads the session's panel URL with
 * SDK parameters appended, sized by orientation, plus a bridge named melvilia that the page uses
 * to copy text, show toasts, start apps, share, open pages, check real-name status before paying
 * and switch account. A hidden pay WebView with its own client sits beside it, and the main client
 * routes pay pages, other sites and app schemes between the two views and the system. Each test
 * logs in or sets UserSession's login JSON before opening the panel, because the panel address
 * comes from the session.
 */
package com.melvilia.gamesdk.pro.floating;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.c.view.LoadingProgressDialog;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.display.ScreenUtils;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.register.BindPhoneDialog;
import com.melvilia.gamesdk.pro.user.UserSession;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCenterPanelTest extends SdkTestSupport {

    private FloatingPanelDialog openPanel() {
        clickGame("user_center_btn");
        return awaitShown(FloatingPanelDialog.class);
    }

    private RelativeLayout.LayoutParams panelParams(FloatingPanelDialog panel) {
        // The params are read as RelativeLayout params because they carry the alignment rules
        // checked below.
        return (RelativeLayout.LayoutParams) view(panel, "parent_layout").getLayoutParams();
    }

    @Test
    public void loggedInPlayerOpensThePanelInPortraitAndThePageDrivesTheBridge() throws Exception {
        // An account is added to the test server so the API login succeeds and the session gets a
        // panel URL.
        server.addAccount("panel01", "secret01", "");
        startGame(true);
        loginThroughApi("panel01", "secret01");
        awaitOutput("login success");
        String panelUrl = UserSession.getInstance().getPanelUrl();
        FloatingPanelDialog panel = openPanel();
        WebView web = view(panel, "web_view");
        // The session's URL has a query already, so the panel's parameters follow an "&".
        assertEquals(panelUrl + "&version_name=6.8.2&tab=0", shadowOf(web).getLastLoadedUrl());
        // In portrait, the panel is full width, 4/7 of the screen height and pinned to the bottom;
        // a 1400-pixel-high screen gives 800.
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, panelParams(panel).width);
        assertEquals(ScreenUtils.getScreenHeight() * 4 / 7, panelParams(panel).height);
        assertTrue(panelParams(panel).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        // Page start shows progress_layout and page finish hides it.
        shadowOf(web).getWebViewClient().onPageStarted(web, panelUrl, null);
        assertTrue(view(panel, "progress_layout").isShown());
        shadowOf(web).getWebViewClient().onPageFinished(web, panelUrl);
        assertFalse(view(panel, "progress_layout").isShown());

        FloatingPanelDialog.JsBridge bridge = (FloatingPanelDialog.JsBridge) shadowOf(web).getJavascriptInterface("melvilia");
        // The bridge reports 6.8.2, the same value appended as version_name.
        assertEquals("6.8.2", bridge.getVersionName());
        onJsThread(() -> bridge.copyText("UID 100001"));
        assertEquals("UID 100001", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        onJsThread(() -> bridge.showToast("已复制"));
        assertEquals("已复制", toast());
        // A package that is not installed gives a toast instead of a start.
        onJsThread(() -> bridge.startApp("com.example.not.installed"));
        assertEquals("应用未安装", toast());
        onJsThread(() -> bridge.shareWechatFriend("来玩"));
        // The started intent wraps, in EXTRA_INTENT, an intent aimed at com.tencent.mm that
        // carries the text as EXTRA_TEXT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertEquals("来玩", share.getStringExtra(Intent.EXTRA_TEXT));
        onJsThread(() -> bridge.startWebViewActivity(server.url() + "h5/kefu"));
        assertEquals(server.url() + "h5/kefu", openedWebPage());

        // Paying asks for a verified player: refused, the server's reason and the binding screen;
        // once verified, the page's own callback.
        onJsThread(() -> bridge.payVerifyRealName(1));
        await(() -> shown(BindPhoneDialog.class) != null);
        assertEquals("充值前请先绑定手机号", toast());
        // The loading dialog is already gone when the binding dialog shows.
        assertNull(shown(LoadingProgressDialog.class));
        // Dismissing it leaves no dialog in the way of the next step.
        shown(BindPhoneDialog.class).dismiss();
        // A one-element array lets the anonymous callback store its result; onError stores the
        // parsed error, so the wait ends either way.
        String[] certified = {null};
        new ApiClient().certifyRealName("张三", "11010519491231002X", new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                certified[0] = result;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                certified[0] = ErrorParser.parse(ex);
            }
        });
        await(() -> certified[0] != null);
        // After certification, the same call loads javascript:onPayVerifySuccess() into the
        // panel's WebView.
        onJsThread(() -> bridge.payVerifyRealName(1));
        await(() -> "javascript:onPayVerifySuccess()".equals(shadowOf(web).getLastLoadedUrl()));

        // switchAccount logs out, closes the panel and clears the session.
        onJsThread(bridge::switchAccount);
        awaitOutput("logout");
        assertFalse(panel.isShowing());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePanelTakesTheLeftAndItsUrlStartsAQuery() {
        startGame(true);
        clickGame("user_center_btn");
        // Without a login the session has no panel URL, so the button shows only a toast and no
        // panel opens.
        assertEquals("面板地址为空，请稍后再试", toast());
        assertNull(shown(FloatingPanelDialog.class));

        // A percent-encoded character in the address is kept as it is.
        UserSession.getInstance().setLoginInfo("{\"code\":0,\"data\":{\"token\":\"t1\",\"panel_url\":\""
                + server.url() + "h5/my%20panel\",\"is_red_sdk\":1}}", "", "2");
        // The URL has no query, so the parameters start with "?"; tab comes from the
        // showUserCenter argument (2 here), and is_red_sdk=1 follows because the login data sets
        // it.
        DyApiImpl.getInstance().showUserCenter(2);
        FloatingPanelDialog panel = awaitShown(FloatingPanelDialog.class);
        assertEquals(server.url() + "h5/my%20panel?version_name=6.8.2&tab=2&is_red_sdk=1",
                shadowOf((WebView) view(panel, "web_view")).getLastLoadedUrl());
        assertTrue(ScreenUtils.getScreenWidth() > ScreenUtils.getScreenHeight());
        // In landscape, the panel is 4/7 of the screen width, full height and aligned to the left.
        assertEquals(ScreenUtils.getScreenWidth() * 4 / 7, panelParams(panel).width);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, panelParams(panel).height);
        assertTrue(panelParams(panel).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        // A tap beside the panel closes it.
        view(panel, "root_layout").performClick();
        assertFalse(panel.isShowing());
    }

    @Test
    public void payLinksLoadInTheHiddenPayViewOrOpenTheirApps() {
        startGame(true);
        // The panel URL is on the test server, so the server's origin is what the Referer later
        // carries.
        UserSession.getInstance().setLoginInfo("{\"code\":0,\"data\":{\"token\":\"t1\",\"panel_url\":\""
                + server.url() + "h5/panel?token=t1\"}}", "", "2");
        FloatingPanelDialog panel = openPanel();
        WebView web = view(panel, "web_view");
        WebView payWeb = view(panel, "pay_web_view");
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebViewClient payClient = shadowOf(payWeb).getWebViewClient();

        // Neither view lets a secure page load plain HTTP parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, payWeb.getSettings().getMixedContentMode());
        // Another site's page opens outside the panel, away from its bridge; a page of the panel's
        // own site stays in it and, by its origin, is the pay page's Referer.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.vendor.example:8443/pay/order?id=1"));
        assertEquals("https://shop.vendor.example:8443/pay/order?id=1", openedWebPage());
        // A page with the panel's origin returns false and loads in the main view.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "h5/shop?id=1"));
        String wxPage = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1";
        assertTrue(client.shouldOverrideUrlLoading(web, wxPage));
        assertEquals(wxPage, shadowOf(payWeb).getLastLoadedUrl());
        // The expected Referer is computed with the same helper WebViewActivity uses, from the
        // server URL.
        assertEquals(WebViewActivity.getOrigin(server.url()), shadowOf(payWeb).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(shown(LoadingProgressDialog.class) != null);
        // No answer in 30 s: the spinner goes and the page's message is shown through the bridge.
        idleFor(30000);
        assertNull(shown(LoadingProgressDialog.class));
        assertTrue(shadowOf(payWeb).getLastLoadedUrl().endsWith("window.melvilia.showToast(text);"));

        // WeChat's answer goes to the WeChat app and stops the timeout.
        assertTrue(client.shouldOverrideUrlLoading(web, wxPage));
        assertTrue(payClient.shouldOverrideUrlLoading(payWeb, "weixin://wap/pay?prepayid=wx1"));
        assertEquals("weixin://wap/pay?prepayid=wx1", shadowOf(app).getNextStartedActivity().getDataString());
        idleFor(30000);
        assertEquals("", shadowOf(payWeb).getLastLoadedUrl());
        // Alipay's pages are taken over by its SDK, which answers unpaid here.
        assertTrue(payClient.shouldOverrideUrlLoading(payWeb, "https://mclient.alipay.com/cashier/mobilepay.htm?id=1"));
        idle();
        // The toast starts with the result code in parentheses, here (6001).
        assertTrue(toast(), toast().startsWith("(6001)"));
        // With no app for a WeChat link the player is told.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=wx2"));
        shadowOf(app).checkActivities(false);
        assertEquals("请先安装微信！", toast());
    }
}
