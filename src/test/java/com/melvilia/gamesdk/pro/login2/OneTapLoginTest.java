/*
 * Tests one-tap login with a simulated SIM, and the screens around it. These are the first login
 * on the one-tap page, the `LocalLoginDialog` that offers numbers from the stored history, and the
 * fallbacks when there is no SIM or no app key. They also include each exit from the page and the
 * toast or dialog it leaves behind. `openPage` starts the page in one of its two modes.
 * `loginOnPage` ticks the page's agreement box, presses its login button and waits for exactly one
 * more success.
 */
package com.melvilia.gamesdk.pro.login2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.c.view.LoadingProgressDialog;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.login.LoginWithPhoneDialog;
import com.melvilia.gamesdk.pro.login.OneKeyLoginDialog;
import com.melvilia.gamesdk.pro.login.WeChatLoginDialog;
import com.melvilia.gamesdk.pro.register.PhoneRegisterDialog;
import com.melvilia.gamesdk.pro.register.QuickRegisterDialog;
import com.melvilia.mobhelper.openapi.DyMobApi;
import com.mob.secverify.OAuthPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OneTapLoginTest extends SdkTestSupport {

    @Test
    public void oneTapLogsInThenTheNumberHistoryLogsInAgainAndNoSimFallsBack() {
        setSim("13800138000");
        startGame(true);
        phoneLoginFromChoose();
        // With a SIM and an empty history, the chooser's phone option opens the one-tap activity.
        loginOnPage(startedActivity(OAuthPageActivity.class));
        assertEquals(1, loginSuccesses());
        assertTrue(output(), output().contains("\"phone\":\"13800138000\""));
        // The first login records the number as the only history entry.
        assertEquals(Collections.singletonList("13800138000"), DyMobApi.getHistoryPhoneList(app));

        clickGame("logout_btn");
        phoneLoginFromChoose();
        // Once there is history, the same option shows `LocalLoginDialog` with the number grouped
        // 3-4-4.
        LocalLoginDialog local = awaitShown(LocalLoginDialog.class);
        assertEquals("138 0013 8000", text(local, "phone_num_tv"));
        click(local, "login_tv");
        // Login without the agreement ticked asks for confirmation in a dialog, and its ok button
        // continues the login.
        click(ShadowDialog.getLatestDialog(), "ok_tv");
        await(() -> loginSuccesses() == 2);
        assertFalse(local.isShowing());

        clickGame("logout_btn");
        // The SIM is removed but the history still offers the number. `resume_tv` then falls back
        // to `OneKeyLoginDialog` with an unsupported-environment toast.
        setSim(null);
        phoneLoginFromChoose();
        click(awaitShown(LocalLoginDialog.class), "resume_tv");
        OneKeyLoginDialog oneKey = awaitShown(OneKeyLoginDialog.class);
        assertTrue(toast(), toast().contains("当前环境不支持一键登录"));
        // Retrying in this state only shows a toast. No loading dialog appears and the dialog
        // stays open.
        click(oneKey, "resume_login_btn");
        assertEquals("当前不支持一键登录，请切换使用流量或者检测sim卡是否可用", toast());
        assertTrue(oneKey.isShowing());
        assertNull(shown(LoadingProgressDialog.class));
        // The account link closes this dialog and opens account login.
        click(oneKey, "account_password_login_tv");
        assertFalse(oneKey.isShowing());
        awaitShown(AccountLoginDialog.class);
    }

    @Test
    public void accountLoginsPhoneLinkRoutesByKeyThenSupportThenHistory() {
        setSim("13800138000");
        startGame(true);
        phoneLinkOfAccountLogin();
        Activity page = startedActivity(OAuthPageActivity.class);
        // With no history yet, the page opened from account login has the extra register options,
        // among them the text asserted here.
        assertTrue(find(page, TextView.class, "游客注册登录") != null);
        loginOnPage(page);
        clickGame("logout_btn");

        phoneLinkOfAccountLogin();
        // With history, the same link opens `LocalLoginDialog`.
        LocalLoginDialog local = awaitShown(LocalLoginDialog.class);
        // Not the local mode of launchMobLogin: back link, register and SMS login.
        assertEquals(View.VISIBLE, view(local, "back_iv").getVisibility());
        assertEquals("短信登录", text(local, "sms_code_tv"));
        local.dismiss();

        // Without a SIM, the link goes straight to SMS login.
        setSim(null);
        phoneLinkOfAccountLogin();
        awaitShown(LoginWithPhoneDialog.class).dismiss();

        setSim("13800138000");
        // A SIM with an empty app key also leads to SMS login, and no one-tap activity is started.
        setMetaData("Mob-AppKey", "");
        phoneLinkOfAccountLogin();
        awaitShown(LoginWithPhoneDialog.class);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void historyKeepsTheLatestNumberFirstAndThePickedOneMovesToTheFront() {
        startGame(true);
        // Four logins with different SIM numbers. From the second on there is history, so
        // `resume_tv` on `LocalLoginDialog` goes on to the one-tap page for the new number.
        for (int i = 1; i <= 4; i++) {
            setSim("1380000000" + i);
            phoneLoginFromChoose();
            if (i > 1) {
                click(awaitShown(LocalLoginDialog.class), "resume_tv");
            }
            loginOnPage(startedActivity(OAuthPageActivity.class));
            clickGame("logout_btn");
        }
        // The history is kept newest first.
        assertEquals(Arrays.asList("13800000004", "13800000003", "13800000002", "13800000001"),
                DyMobApi.getHistoryPhoneList(app));

        phoneLoginFromChoose();
        LocalLoginDialog local = awaitShown(LocalLoginDialog.class);
        assertEquals("138 0000 0004", text(local, "phone_num_tv"));
        click(local, "arrow_down_iv");
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(com.melvilia.gamesdk.pro.util.ResourceIds.getViewId(app, "list_view"));
        // The popup holds three numbers, and picking row 2 puts 13800000002 in the dialog.
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("138 0000 0002", text(local, "phone_num_tv"));
        tick(local, "agree_ck");
        click(local, "login_tv");
        await(() -> loginSuccesses() == 5);
        assertTrue(output(), output().substring(output().lastIndexOf("login success")).contains("\"phone\":\"13800000002\""));
        // The number just used moves to the front, and the others keep their order.
        assertEquals(Arrays.asList("13800000002", "13800000004", "13800000003", "13800000001"),
                DyMobApi.getHistoryPhoneList(app));
    }

    @Test
    public void eachWayOffTheOneTapPagesOpensItsScreenAndClearsTheSpinner() {
        startGame(true);
        setSim("13800138000");
        // Each row gives the page mode, the text of the control to press (null for the back key),
        // and the dialog that must be showing once the page finishes.
        Object[][] cases = {
                {false, "微信登录", WeChatLoginDialog.class},
                {false, null, AccountLoginDialog.class},
                {true, "游客注册登录", QuickRegisterDialog.class},
                {true, "设置密码注册", PhoneRegisterDialog.class},
                {true, "验证码登录", LoginWithPhoneDialog.class},
                {true, null, AccountLoginDialog.class},
        };
        for (Object[] c : cases) {
            Activity page = openPage((Boolean) c[0]);
            if (c[1] == null) {
                page.onBackPressed();
            } else {
                find(page, TextView.class, (String) c[1]).performClick();
            }
            idle();
            assertTrue(page.isFinishing());
            Dialog next = shown((Class<? extends Dialog>) c[2]);
            assertTrue(c[1] + " " + c[2], next != null);
            next.dismiss();
            assertNull(shown(LoadingProgressDialog.class));
        }
        // The last case, the back key, leaves a cancel toast.
        assertEquals("一键登录取消", toast());

        Activity page = openPage(false);
        // The other-ways link finishes the page without leaving a loading dialog.
        find(page, TextView.class, "其他方式登录").performClick();
        idle();
        assertTrue(page.isFinishing());
        assertNull(shown(LoadingProgressDialog.class));

        page = openPage(false);
        // Customer service starts a web page on top and keeps the one-tap page open.
        find(page, TextView.class, "联系客服").performClick();
        startedActivity(WebViewActivity.class);
        assertFalse(page.isFinishing());
    }

    /**
     * `false` opens the page through `launchMobLogin`, the mode with the WeChat entry. `true`
     * opens it through `checkAndStartVerify`, the mode with the register and code-login entries.
     */
    private Activity openPage(boolean withOptions) {
        if (withOptions) {
            MobLoginHelper.checkAndStartVerify(game);
        } else {
            MobLoginHelper.launchMobLogin(game);
        }
        return startedActivity(OAuthPageActivity.class);
    }

    private void phoneLinkOfAccountLogin() {
        click(openAccountLogin(), "phone_login_tv");
    }

    /**
     * The count is taken first so the wait is for exactly one more success.
     */
    private void loginOnPage(Activity page) {
        int before = loginSuccesses();
        find(page, CheckBox.class, null).setChecked(true);
        find(page, Button.class, "本机号码一键登录").performClick();
        await(() -> loginSuccesses() == before + 1);
    }
}
