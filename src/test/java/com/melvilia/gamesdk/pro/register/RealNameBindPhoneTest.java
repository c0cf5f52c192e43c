/*
 * Drives real-name certification and phone binding from start to finish against the fake server
 * held by SdkTestSupport. Each test starts the game and logs in with certification switched on
 * through DyApiImpl. It then works the dialogs by their view ids and checks toasts, the game's
 * output and the server's account records. Two certification dialogs take part: this package's
 * RealNameDialog after an account login, and the dialog package's RealNameDialog in the
 * game-type-1 test. After every test the server's bind mode and pay limit go back to 0 and 10000.
 */
package com.melvilia.gamesdk.pro.register;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.bind.PhoneBindHelper;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.dialog.PhoneLoginDialog;
import com.melvilia.gamesdk.pro.pay.PayDialog;
import com.melvilia.gamesdk.pro.user.UserSession;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RealNameBindPhoneTest extends SdkTestSupport {

    /**
     * The server accepts this number with either test name. The number rejected in the first test
     * differs from it only in its last digit.
     */
    private static final String VALID_ID = "110105199003071239";

    /**
     * Resets the server after every test. A bind mode of 1 left by one test would otherwise make
     * the next_tv of a later BindPhoneDialog leave the game.
     */
    @After
    public void restoreServer() {
        server.setBindMode(0);
        server.setPayLimit(10000);
    }

    @Test
    public void platformRealNameChecksInputThenCertifiesAndTheLoginReachesTheGame() {
        server.addAccount("realname01", "secret01", "");
        RealNameDialog dialog = loginNeedingCertification("realname01");
        // A blank name is caught on the device. The toast is read right after the click, with no
        // wait.
        type(dialog, "username_et", "  ");
        click(dialog, "complete_verify_tv");
        assertEquals("请输入您的真实姓名", toast());
        type(dialog, "username_et", "张三");
        click(dialog, "complete_verify_tv");
        assertEquals("请输入您的身份证号", toast());
        // This pair is checked by the server, so the test waits for the toast. The dialog stays
        // open and the game hears nothing.
        type(dialog, "password_et", "110105199003071230");
        click(dialog, "complete_verify_tv");
        await(() -> "姓名或身份证号有误".equals(toast()));
        assertTrue(dialog.isShowing());
        assertFalse(output().contains("login success"));

        type(dialog, "password_et", VALID_ID);
        click(dialog, "complete_verify_tv");
        awaitOutput("login success");
        assertFalse(dialog.isShowing());
        assertTrue(UserSession.getInstance().isVerified());
        // The server marks the account as certified with real set to 1.
        assertEquals(1, server.account("realname01").get("real"));
        // The game gets the verified state, not the one from before the check.
        assertTrue(output(), output().contains("\"real\":1,\"age\":" + server.account("realname01").get("age")));
    }

    @Test
    public void selfRealNameNextLeavesTheGameAndAValidPairLetsTheLoginThrough() {
        // With game type 1 set, the login button leads to the phone login dialog and then to the
        // dialog package's RealNameDialog.
        setMetaData("MELVILIA_GAME_TYPE", "1");
        startGame(true);
        DyApiImpl.getInstance().setCertificationRequired(true);
        clickGame("login_btn");
        PhoneLoginDialog phoneLogin = awaitShown(PhoneLoginDialog.class);
        type(phoneLogin, "telephone_et", "13700001111");
        click(phoneLogin, "get_tel_verify_code_tv");
        await(() -> "验证码已发送".equals(toast()));
        type(phoneLogin, "verify_code_et", server.smsCode("13700001111"));
        tick(phoneLogin, "agree_ck");
        click(phoneLogin, "login_tv");
        com.melvilia.gamesdk.pro.dialog.RealNameDialog self = awaitShown(com.melvilia.gamesdk.pro.dialog.RealNameDialog.class);
        // Next on this dialog ends the game activity. On the platform dialog in the bind test,
        // next instead lets the login through unverified.
        assertTrue(leavesTheGame(self, "next_verify_tv"));
        assertTrue(game.isFinishing());
        assertFalse(self.isShowing());
        assertFalse(output().contains("login success"));

        // Next start: the saved token logs in, and the still unverified player is asked again.
        startGame(true);
        DyApiImpl.getInstance().setCertificationRequired(true);
        clickGame("login_btn");
        self = awaitShown(com.melvilia.gamesdk.pro.dialog.RealNameDialog.class);
        type(self, "username_et", "李四");
        click(self, "complete_verify_tv");
        // The name passes here, so only the missing ID number is reported.
        assertEquals("请输入您的身份证号", toast());
        type(self, "password_et", VALID_ID);
        click(self, "complete_verify_tv");
        awaitOutput("login success");
        assertTrue(UserSession.getInstance().isVerified());
        // After a phone login, the server keys the account by the phone number.
        assertEquals(1, server.account("13700001111").get("real"));
    }

    @Test
    public void platformNextSkipsThenThePayLimitAsksForAPhoneAndBindModeOneCloseLeavesTheGame() {
        server.addAccount("binder01", "secret01", "");
        // With bind mode 1, next_tv on the bind dialog reads 退出游戏 and leaves the game.
        server.setBindMode(1);
        // An order of 20000 is above this limit. An unverified account is therefore sent to bind a
        // phone before it can pay.
        server.setPayLimit(10000);
        RealNameDialog realName = loginNeedingCertification("binder01");
        click(realName, "next_verify_tv");
        awaitOutput("login success");
        assertFalse(UserSession.getInstance().isVerified());

        PayDialog pay = pay("20000");
        click(pay, "confirm_pay_layout");
        BindPhoneDialog bind = awaitShown(BindPhoneDialog.class);
        assertEquals("根据国家规定，未实名认证的用户充值前请先绑定手机号", toast());
        assertEquals("退出游戏", text(bind, "next_tv"));
        // A ten-digit number is refused on the device, before any code is asked for.
        type(bind, "telephone_et", "2390000222");
        click(bind, "get_tel_verify_code_tv");
        assertEquals("请输入正确的手机号码！", toast());
        type(bind, "telephone_et", "13900002222");
        click(bind, "get_tel_verify_code_tv");
        await(() -> "验证码已发送".equals(toast()));
        click(bind, "bind_tv");
        assertEquals("请输入短信验证码！", toast());
        // Types one digit that cannot equal the real code's first digit. For example, a code
        // starting with 0 gets "1" and any other code gets "0", so the server is sure to reject
        // it.
        type(bind, "verify_code_et", "0".equals(server.smsCode("13900002222").substring(0, 1)) ? "1" : "0");
        click(bind, "bind_tv");
        await(() -> "验证码错误或已过期".equals(toast()));
        assertTrue(bind.isShowing());
        type(bind, "verify_code_et", server.smsCode("13900002222"));
        click(bind, "bind_tv");
        await(() -> !bind.isShowing());
        assertEquals("绑定成功", toast());
        assertEquals("13900002222", server.account("binder01").get("phone"));
        // The agreement link still opens the web activity after the dialog has closed. Its webUrl
        // extra ends with h5/protocol.
        click(bind, "protocal_tv");
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("webUrl").endsWith("h5/protocol"));

        // The bound phone lifts the limit: the order goes on to the (unpaid) Alipay stand-in.
        click(pay, "confirm_pay_layout");
        awaitOutput("pay failed");
        // This time no bind dialog appears, because the account now has a phone.
        assertNull(shown(BindPhoneDialog.class));
        // Opened straight through PhoneBindHelper. With the server still in bind mode 1, its
        // next_tv leaves the game.
        PhoneBindHelper.show(game, 0, "请先绑定手机");
        idle();
        assertTrue(leavesTheGame(shown(BindPhoneDialog.class), "next_tv"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void bindModeZeroCloseOnlyDismisses() {
        startGame(true);
        PhoneBindHelper.show(game, 0, "请先绑定手机");
        idle();
        BindPhoneDialog bind = shown(BindPhoneDialog.class);
        assertEquals("请先绑定手机", toast());
        assertEquals("下次再说", text(bind, "next_tv"));
        assertFalse(leavesTheGame(bind, "next_tv"));
        assertFalse(bind.isShowing());
        assertFalse(game.isFinishing());
        assertNull(shown(BindPhoneDialog.class));
    }

    /**
     * Starts the game, switches certification on and logs in with the password every account in
     * this class was given. Returns the platform RealNameDialog once it shows.
     */
    private RealNameDialog loginNeedingCertification(String username) {
        startGame(true);
        DyApiImpl.getInstance().setCertificationRequired(true);
        submitAccountLogin(username, "secret01");
        return awaitShown(RealNameDialog.class);
    }
}
