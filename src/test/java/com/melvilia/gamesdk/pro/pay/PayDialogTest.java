/*
 * Tests `PayDialog` against the test server's pay model and channel switches. The cases are paying
 * from the platform balance, Alipay through its SDK and through an H5 page, and a WeChat H5 page
 * whose order is queried when the game resumes. Other cases show how vouchers, VIP tiers and the
 * order discount change the amount due and which channels can be ticked. Each test sets server
 * state, logs in and opens the dialog with an amount in fen, where 600 shows as 6.00元. It then
 * reads the game's output, the server's account record and the drawable name behind each check
 * mark. The before and after methods reset the pay model, channels and Alipay result so one test's
 * settings do not carry into the next.
 */
package com.melvilia.gamesdk.pro.pay;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.coupon.CouponSelector;
import com.melvilia.gamesdk.pro.display.ScreenUtils;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayDialogTest extends SdkTestSupport {

    @Before
    public void unpaidAlipay() {
        // With no status set, the Alipay stub's result is reported to the game as 6001.
        PayTask.setNextResultStatus(null);
        server.setPayModel(2, 100);
    }

    @After
    public void restoreServer() {
        server.setPayModel(2, 100);
        server.setPayChannels(1, 1, 0);
    }

    @Test
    public void platformBalancePaymentReachesTheGame() {
        server.addAccount("payer01", "secret01", "");
        // 10000 fen shows as a 100.00 balance. After the 600 payment the account holds 94.00.
        server.setBalance("payer01", 10000, 0);
        loginAs("payer01", "secret01");
        // A zero amount is refused with a toast, and no dialog opens.
        pay("0");
        assertEquals("支付金额必须大于0", toast());
        assertNull(shown(PayDialog.class));

        PayDialog dialog = pay("600");
        assertEquals("6.00元", text(dialog, "pay_money_tv"));
        assertEquals("余额100.00元", text(dialog, "platform_balance_tv"));
        click(dialog, "platform_pay_layout");
        click(dialog, "confirm_pay_layout");
        awaitOutput("pay success: PLATFORM DY");
        assertFalse(dialog.isShowing());
        assertEquals("94.00", server.account("payer01").get("platform_coin"));
        // The purchase event logs the amount in yuan: 6 for 600 fen.
        assertTrue(ShadowLog.getLogsForTag("dyRanger").stream().anyMatch(log -> log.msg.equals("onEventPurchase amount =6")));
    }

    @Test
    public void alipayUnpaidCancelAndUnpaidWeChatOrderReachTheGameAsFailures() {
        server.addAccount("payer02", "secret01", "");
        loginAs("payer02", "secret01");
        PayDialog dialog = pay("600");
        // Alipay is ticked by default while its row is shown.
        assertEquals("dy_sdk_pay_check_sel", check(dialog, "alipay_ck_iv"));
        click(dialog, "confirm_pay_layout");
        awaitOutput("pay failed: 6001 用户中途取消");
        assertFalse(dialog.isShowing());

        dialog = pay("600");
        // Closing the dialog reports -1 to the game straight away.
        click(dialog, "close_iv");
        assertTrue(output().contains("pay failed: -1 支付取消"));
        assertFalse(dialog.isShowing());

        // Alipay as an H5 page: the server's page goes on to Alipay's cashier, which its SDK takes over.
        server.setPayChannels(1, 1, 1);
        dialog = pay("600");
        click(dialog, "confirm_pay_layout");
        WebView alipayPage = view(dialog, "web_view");
        await(() -> shadowOf(alipayPage).getLastLoadedUrl() != null);
        assertTrue(shadowOf(alipayPage).getLastLoadedUrl().startsWith(server.url() + "h5/alipay?order=DY"));
        // The cashier address is handed to the Alipay SDK, and its result, with no status set,
        // ends the order as 6001.
        assertTrue(shadowOf(alipayPage).getWebViewClient().shouldOverrideUrlLoading(alipayPage, "https://mclient.alipay.com/cashier?out_trade_no=1"));
        await(() -> lastLine().equals("pay failed: 6001 用户中途取消"));
        assertFalse(dialog.isShowing());

        // With Alipay hidden, WeChat is the channel chosen, and its row shows it.
        server.setPayChannels(0, 1, 0);
        dialog = weChatOrder();
        WebView webView = view(dialog, "web_view");
        // After 30 s the page's own message is read out instead of waiting on.
        idleFor(30000);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        // Pausing and resuming the game triggers the order query, and the unpaid order fails with
        // 10011.
        resumeGame();
        awaitOutput("pay failed: 10011 订单未支付");
        assertFalse(dialog.isShowing());

        // A payment closed before its 30 s leaves no timeout behind.
        PayDialog closed = weChatOrder();
        WebView closedPage = view(closed, "web_view");
        String page = shadowOf(closedPage).getLastLoadedUrl();
        resumeGame();
        await(() -> !closed.isShowing());
        idleFor(30000);
        // The address is unchanged, so no script ran after the dialog closed.
        assertEquals(page, shadowOf(closedPage).getLastLoadedUrl());
    }

    private PayDialog weChatOrder() {
        PayDialog dialog = pay("600");
        // With Alipay's row hidden, WeChat is the channel ticked.
        assertFalse(view(dialog, "alipay_pay_layout").isShown());
        assertEquals("dy_sdk_pay_check_sel", check(dialog, "wechat_ck_iv"));
        click(dialog, "confirm_pay_layout");
        // The order page loads asynchronously, so the test waits for the first URL.
        await(() -> shadowOf((WebView) view(dialog, "web_view")).getLastLoadedUrl() != null);
        return dialog;
    }

    @Test
    public void weChatPageLoadsInTheDialogAndTheOrderIsQueriedWhenTheGameResumes() {
        server.addAccount("payer03", "secret01", "");
        loginAs("payer03", "secret01");
        PayDialog dialog = pay("700");
        click(dialog, "wechat_pay_layout");
        click(dialog, "confirm_pay_layout");
        WebView webView = view(dialog, "web_view");
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.url() + "h5/pay?order=DY"));
        // The page is loaded with the server's origin as its Referer.
        assertEquals("http://127.0.0.1", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // The page's redirect to WeChat's pay page carries the page's origin; weixin:// opens WeChat.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.replace("127.0.0.1", "localhost"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://wx.tenpay.com/"));
        assertEquals("http://localhost", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
        idle();
        Intent weixin = shadowOf(app).getNextStartedActivity();
        assertEquals("weixin://wap/pay?prepayid=1", weixin.getDataString());

        // The order number is whatever follows "order=", whose six characters are skipped.
        String orderNum = page.substring(page.indexOf("order=") + 6);
        // `markPaid` returns true once the server has marked the order paid, so the query on
        // resume finds it paid.
        assertTrue(server.markPaid(orderNum));
        resumeGame();
        awaitOutput("pay success: WEIXIN " + orderNum);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void couponsAndVipTiersSetThePayableAmountAndTheBalanceChannels() {
        server.setPayModel(3, 100);
        server.addAccount("payer04", "secret01", "");
        server.setBalance("payer04", 100000, 0);
        server.addCoupon("payer04", "12元券", 1200, 0);
        loginAs("payer04", "secret01");
        // A 10.00 order with a 12.00 voucher available.
        PayDialog dialog = pay("1000");
        // The best voucher is more than the order: the payable amount stops at 0.
        await(() -> text(dialog, "pay_money_tv").equals("0.00元"));
        assertEquals("-12.00元>", text(dialog, "discount_tv"));
        // The balance channel is disabled while a voucher is applied.
        assertEquals("dy_sdk_pay_check_disable", check(dialog, "platform_ck_iv"));
        // With the tiers shown the rows scroll, so the confirm button stays on the screen.
        View confirmButton = view(dialog, "confirm_pay_layout");
        int[] at = new int[2];
        confirmButton.getLocationOnScreen(at);
        // The bottom of the confirm button has to lie within the screen height.
        assertTrue(at[1] + confirmButton.getHeight() <= ScreenUtils.getScreenHeight());
        click(dialog, "vip_ask_iv");
        String ask = shadowOf(app).getNextStartedActivity().getStringExtra("webUrl");
        // The server's address keeps its percent-encoded title.
        assertTrue(ask, ask.startsWith(server.url() + "h5/vip?title=%E4%BC%9A%E5%91%98&version_name=") && ask.contains("&token=" + UserSession.getInstance().getToken()));

        LinearLayout tiers = view(dialog, "vip_items_layout");
        View monthly = tiers.getChildAt(0).findViewById(ResourceIds.getViewId(app, "vip_layout"));
        // Ticking the first tier leaves the voucher applied; the amount due becomes 6.00 and the
        // tier's text ends in 5.00.
        monthly.performClick();
        assertEquals("dy_sdk_pay_check_sel", check(tiers.getChildAt(0), "vip_ck_iv"));
        await(() -> text(dialog, "discount_tv").equals("-12.00元>") && text(dialog, "pay_money_tv").equals("6.00元")
                && text(dialog, "vip_desc_tv").endsWith("5.00元"));
        // With a tier ticked, a click on the balance row leaves Alipay selected.
        click(dialog, "platform_pay_layout");
        assertEquals("dy_sdk_pay_check_sel", check(dialog, "alipay_ck_iv"));
        // A second click on the tier unticks it.
        monthly.performClick();
        assertEquals("dy_sdk_pay_check_nor", check(tiers.getChildAt(0), "vip_ck_iv"));
        // Cleared, the tier's text is the no-tier one again.
        await(() -> text(dialog, "pay_money_tv").equals("0.00元") && text(dialog, "discount_tv").equals("-12.00元>")
                && text(dialog, "vip_desc_tv").endsWith("10.00元"));

        // Taking the voucher off frees the balance channel, which then pays the full amount.
        click(dialog, "discount_tv");
        CouponSelector coupons = awaitShown(CouponSelector.class);
        ListView list = view(coupons, "list_view");
        await(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        // The only voucher row is clicked to take the voucher off. After confirm, the discount
        // shows 0.00 and the full 10.00 is due.
        list.getChildAt(0).performClick();
        click(coupons, "confirm_tv");
        assertEquals("10.00元", text(dialog, "pay_money_tv"));
        assertEquals("-0.00元>", text(dialog, "discount_tv"));
        assertEquals("dy_sdk_pay_check_nor", check(dialog, "platform_ck_iv"));
        assertEquals("dy_sdk_pay_check_disable", check(dialog, "special_ck_iv"));
        click(dialog, "platform_pay_layout");
        assertEquals("dy_sdk_pay_check_sel", check(dialog, "platform_ck_iv"));
        click(dialog, "confirm_pay_layout");
        awaitOutput("pay success: PLATFORM");
        // 1000 - 10 = 990 left on the balance.
        assertEquals("990.00", server.account("payer04").get("platform_coin"));

        // The unused voucher still covers the next order: paying asks to confirm it is used up.
        PayDialog next = pay("1000");
        await(() -> text(next, "pay_money_tv").equals("0.00元"));
        click(next, "confirm_pay_layout");
        await(() -> ShadowDialog.getLatestDialog().findViewById(ResourceIds.getViewId(app, "ok_tv")) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm, "ok_tv");
        awaitOutput("pay success: ALIPAY");
        // The voucher covers the whole order, so the balance stays at 990.00.
        assertEquals("990.00", server.account("payer04").get("platform_coin"));

        // With Alipay hidden, a tier moves the choice off the balance to WeChat, the channel shown.
        server.setPayChannels(0, 1, 0);
        PayDialog hidden = pay("1000");
        click(hidden, "platform_pay_layout");
        assertEquals("dy_sdk_pay_check_sel", check(hidden, "platform_ck_iv"));
        LinearLayout hiddenTiers = view(hidden, "vip_items_layout");
        hiddenTiers.getChildAt(0).findViewById(ResourceIds.getViewId(app, "vip_layout")).performClick();
        // Picking the tier moves the choice from the balance to WeChat, since Alipay's row is
        // hidden.
        assertEquals("dy_sdk_pay_check_sel", check(hidden, "wechat_ck_iv"));

        // With neither shown and no balance picked, confirming gets the server's refusal.
        hidden.dismiss();
        // The earlier dialog is dismissed before the channels change, then a dialog with no
        // channel shown is opened.
        server.setPayChannels(0, 0, 0);
        PayDialog none = pay("1000");
        click(none, "confirm_pay_layout");
        // The server's refusal arrives as a toast, and the dialog stays open.
        await(() -> toast() != null && toast().contains("订单参数错误"));
        assertTrue(none.isShowing());
    }

    @Test
    public void payModelOneTakesTheOrderDiscountAndNoVouchers() {
        // Model 1 with 80 charges 80% of the order: 1000 fen becomes 8.00 with 2.00 off, shown as
        // 8折.
        server.setPayModel(1, 80);
        server.addAccount("payer05", "secret01", "");
        server.setBalance("payer05", 10000, 0);
        server.addCoupon("payer05", "5元券", 500, 0);
        loginAs("payer05", "secret01");
        PayDialog dialog = pay("1000");
        assertEquals("8.00元", text(dialog, "pay_money_tv"));
        assertEquals("-2.00元", text(dialog, "discount_tv"));
        assertEquals("8折", text(dialog, "discount_present_tv"));
        click(dialog, "discount_tv");
        // In this model the discount row opens no voucher selector.
        assertNull(shown(CouponSelector.class));
        click(dialog, "platform_pay_layout");
        click(dialog, "confirm_pay_layout");
        awaitOutput("pay success: PLATFORM");
        // 100.00 - 8.00 = 92.00 left on the balance.
        assertEquals("92.00", server.account("payer05").get("platform_coin"));
    }

    private void resumeGame() {
        // Pause then resume the game activity, as when returning from a payment app, so the
        // dialog's resume handling runs.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
        idle();
    }

    private String check(Dialog dialog, String name) {
        return check(dialog.getWindow().getDecorView(), name);
    }

    /**
     * The name of the drawable the check mark was last set to.
     */
    private String check(View parent, String name) {
        ImageView mark = parent.findViewById(ResourceIds.getViewId(app, name));
        // `getCreatedFromResId` gives the resource the drawable came from, and its entry name,
        // such as `dy_sdk_pay_check_sel`, tells which mark is shown.
        return app.getResources().getResourceEntryName(shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
