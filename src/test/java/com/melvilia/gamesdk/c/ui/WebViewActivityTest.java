/*
 * Tests the SDK's in-app web page activity: how it is opened (agreement link, launch helper,
 * UrlOpener), how its main WebView drives the title bar and loading dialog, and how links are
 * routed between the visible view, a hidden pay view and outside apps. Each test starts the game
 * through the shared support base, then calls the WebView clients directly through Robolectric
 * shadows, so page callbacks run at once and in the order the test chooses. The last test also
 * covers UrlOpener's open_type switch and the static origin helper behind the Referer header.
 */
package com.melvilia.gamesdk.c.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.c.view.LoadingProgressDialog;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.login.LoginChooseDialog;
import com.melvilia.gamesdk.pro.util.UrlOpener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends SdkTestSupport {

    // The page's WebView is the container's first child, the hidden pay WebView its second.
    private WebView web(WebViewActivity page, int index) {
        // The casts expect the container to be a ViewGroup whose children are WebViews; if the
        // layout changes, this fails with a ClassCastException rather than an assertion.
        return (WebView) ((ViewGroup) page.findId("dy_web_view_layout")).getChildAt(index);
    }

    @Test
    public void agreementLinkOpensThePageWithItsTitleBackTopAndCustomerService() {
        startGame(true);
        clickGame("login_btn");
        click(awaitShown(LoginChooseDialog.class), "service_protocol_tv");
        WebViewActivity page = startedActivity(WebViewActivity.class);
        WebView web = web(page, 0);
        // The agreement link loads the mock server's h5/protocol path, so the expected URL is
        // built from server.url().
        assertEquals(server.url() + "h5/protocol", shadowOf(web).getLastLoadedUrl());
        // The chrome client's title callback is invoked by hand, and the activity is expected to
        // copy that title into title_tv.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "用户服务协议");
        assertEquals("用户服务协议", ((TextView) page.findId("title_tv")).getText().toString());
        // Page start shows the loading dialog and page finish removes it; the calls come in the
        // order a real load makes them.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url() + "h5/protocol", null);
        assertTrue(shown(LoadingProgressDialog.class) != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "h5/protocol");
        assertNull(shown(LoadingProgressDialog.class));

        // Scrolling to 400 first gives the top button something to undo: it must return the scroll
        // to 0.
        web.scrollTo(0, 400);
        page.findId("top_layout").performClick();
        assertEquals(0, web.getScrollY());
        // With the hide flag unset, the customer-service entry is visible and opens another page
        // whose webUrl extra is the server's h5/kefu.
        View kefu = page.findId("kefu_layout");
        assertEquals(View.VISIBLE, kefu.getVisibility());
        kefu.performClick();
        assertEquals(server.url() + "h5/kefu", startedActivity(WebViewActivity.class).getIntent().getStringExtra("webUrl"));
        page.findId("back_layout").performClick();
        assertTrue(page.isFinishing());

        // With the kefu hide flag at 1, a page launched afterwards shows kefu_layout as GONE.
        DyApiImpl.getInstance().setKefuHideFlag(1);
        WebViewActivity.launch(game, server.url() + "h5/kefu");
        assertEquals(View.GONE, startedActivity(WebViewActivity.class).findId("kefu_layout").getVisibility());
    }

    @Test
    public void payPagesLoadInTheHiddenViewWithTheRefererAndOtherSchemesGoToTheSystem() throws Exception {
        startGame(true);
        // open_type=web_in makes UrlOpener open the link inside WebViewActivity.
        UrlOpener.openUrl(game, "https://shop.vendor.example/recharge?open_type=web_in");
        WebViewActivity page = startedActivity(WebViewActivity.class);
        WebView web = web(page, 0);
        // Index 1 is the hidden view that pay pages load into, while the visible page keeps its
        // own URL.
        WebView payWeb = web(page, 1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Neither view lets a secure page load plain HTTP parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, payWeb.getSettings().getMixedContentMode());

        // WeChat's pay page gets the origin of the page before it as Referer: at first the page's own.
        String wxPage = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1";
        assertTrue(client.shouldOverrideUrlLoading(web, wxPage));
        assertEquals(wxPage, shadowOf(payWeb).getLastLoadedUrl());
        assertEquals("https://shop.vendor.example", shadowOf(payWeb).getLastAdditionalHttpHeaders().get("Referer"));
        // A page on the test server returns false, so it loads normally in the main view.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "h5/kefu"));
        String redirect = "https://pay.vendor.example/api/pay_redirect?order=1";
        assertTrue(client.shouldOverrideUrlLoading(web, redirect));
        assertEquals(redirect, shadowOf(payWeb).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, wxPage));
        assertEquals("https://pay.vendor.example", shadowOf(payWeb).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(shown(LoadingProgressDialog.class) != null);
        // No answer in 30 s: the spinner goes and the pay page tells its state through window.dysdk.
        idleFor(30000);
        assertNull(shown(LoadingProgressDialog.class));
        // On timeout, a javascript: URL is loaded into the pay view, and its script ends by
        // calling the bridge's showToast.
        assertTrue(shadowOf(payWeb).getLastLoadedUrl().endsWith("window.dysdk.showToast(text);"));
        // The bridge is fetched by its registered name, dysdk, the same name the injected script
        // calls.
        WebViewActivity.JsBridge bridge = (WebViewActivity.JsBridge) shadowOf(payWeb).getJavascriptInterface("dysdk");
        onJsThread(() -> bridge.showToast("请在微信中完成支付"));
        assertEquals("请在微信中完成支付", toast());

        assertTrue(shadowOf(payWeb).getWebViewClient().shouldOverrideUrlLoading(payWeb, "weixin://wap/pay?prepayid=wx1"));
        assertEquals("weixin://wap/pay?prepayid=wx1", shadowOf(app).getNextStartedActivity().getDataString());
        // The main view's client does the same for another non-web scheme: ACTION_VIEW,
        // CATEGORY_BROWSABLE and the full URL as data.
        assertTrue(client.shouldOverrideUrlLoading(web, "mqqwpa://im/chat?chat_type=wpa&uin=10000"));
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertTrue(chat.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000", chat.getDataString());
    }

    @Test
    public void urlOpenerSendsWebOutToTheBrowserAndRefusesAnEmptyLink() {
        startGame(true);
        String outside = "https://www.vendor.example/news?id=3&open_type=web_out";
        UrlOpener.openUrl(app, outside);
        Intent browser = shadowOf(app).getNextStartedActivity();
        // web_out goes to the system as ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK, which a start
        // from the application context needs.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(outside, browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With no open_type, the link opens in WebViewActivity.
        UrlOpener.openUrl(app, "https://www.vendor.example/news?id=3");
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A null link shows only a toast, and no activity starts.
        UrlOpener.openUrl(app, null);
        assertEquals("链接为空", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The Referer is scheme and host only; a bad address gives none.
        assertEquals("https://wap.vendor.example", WebViewActivity.getOrigin("https://wap.vendor.example:8443/a?b=c"));
        assertNull(WebViewActivity.getOrigin("wap.vendor.example/a"));
    }
}
