/*
 * Covers the phone-number screens. These are SMS-code login opened from account login or directly,
 * the `PhoneLoginDialog` reached when the game type meta-data is 1, the saved phone accounts, and
 * password reset by SMS. Each test clicks through the form's checks in the order the screen
 * applies them. It then has the test server send a code, reads that code back with
 * `server.smsCode`, and checks the game's output and the account tables. The helpers send and
 * verify a code (`sendCode`), return a laid-out list row (`row`), and touch one word inside a text
 * view (`tap`).
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Dialog;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.c.view.LoadingProgressDialog;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.SystemUserInfoDao;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.dialog.PhoneLoginDialog;
import com.melvilia.gamesdk.pro.register.QuickRegisterDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsLoginTest extends SdkTestSupport {

    @Test
    public void smsLoginFromTheAccountScreenConfirmsTheAgreementAndLogsIn() {
        String phone = "13600000001";
        LoginWithPhoneDialog dialog = openFromAccountLogin();
        type(dialog, "telephone_et", phone);
        sendCode(dialog, phone);
        type(dialog, "verify_code_et", server.smsCode(phone));
        // Login is pressed with the agreement unticked, which opens a confirm dialog. Its ok
        // button ticks the box and carries on with the login.
        click(dialog, "play_game_tv");
        click(shown(Dialog.class), "ok_tv");
        assertTrue(isTicked(dialog, "agreen_protrocal_ck"));
        awaitOutput("login success");
        assertTrue(output(), output().contains("\"phone\":\"" + phone + "\""));
        assertFalse(dialog.isShowing());

        // Next time the number is offered again.
        clickGame("logout_btn");
        // After logout, the number just used is filled into the phone field again.
        assertEquals(phone, text(openFromAccountLogin(), "telephone_et"));
    }

    @Test
    public void smsLoginRulesCountdownAndServerAnswer() {
        startGame(true);
        LoginWithPhoneDialog.show(game);
        LoginWithPhoneDialog dialog = awaitShown(LoginWithPhoneDialog.class);
        tick(dialog, "agreen_protrocal_ck");
        click(dialog, "play_game_tv");
        // With nothing typed, the phone check comes first, even for the login button.
        assertEquals("请输入手机号码！", toast());
        // Ten digits is one short of the eleven in a valid number. The format check fails before
        // any request, so no loading dialog appears.
        type(dialog, "telephone_et", "1360000000");
        click(dialog, "get_tel_verify_code_tv");
        assertEquals("请输入正确的手机号码！", toast());
        assertNull(shown(LoadingProgressDialog.class));
        type(dialog, "telephone_et", "13600000002");
        // A valid number with an empty code field fails the code check next.
        click(dialog, "play_game_tv");
        assertEquals("请输入短信验证码！", toast());

        sendCode(dialog, "13600000002");
        // The server refuses this code. The game gets 10006, a toast is shown, and the dialog
        // stays open for another try.
        type(dialog, "verify_code_et", "wrong2");
        click(dialog, "play_game_tv");
        awaitOutput("login failed: 10006");
        assertEquals("验证码错误或已过期", toast());
        assertTrue(dialog.isShowing());
        countdownEnds(dialog);

        // Back reopens the login chooser and closes this dialog.
        click(dialog, "back_iv");
        assertTrue(awaitShown(LoginChooseDialog.class).isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedPhoneAccountsArePickedAndDeleted() {
        startGame(true);
        saveAccount("200001", "older", "pass01", "13600000003");
        saveAccount("200002", "newer", "pass02", "13600000004");
        LoginWithPhoneDialog.show(game);
        LoginWithPhoneDialog dialog = awaitShown(LoginWithPhoneDialog.class);
        // The field starts with the phone number of 200002, the account saved last.
        assertEquals("13600000004", text(dialog, "telephone_et"));
        click(dialog, "arrow_down_iv");
        ListView list = view(dialog, "list_view");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 holds the other saved account. Picking it fills in that number and collapses the
        // list.
        row(list, 1).performClick();
        assertEquals("13600000003", text(dialog, "telephone_et"));
        assertEquals(View.GONE, list.getVisibility());

        click(dialog, "arrow_down_iv");
        // Deleting the account shown in the field clears the field. With one account left, the
        // dropdown arrow stays visible.
        row(list, 1).findViewById(ResourceIds.getViewId(app, "delete_iv")).performClick();
        assertEquals("", text(dialog, "telephone_et"));
        assertEquals(1, UserInfoDao.getInstance(app).listAccountsWithPhone(null).size());
        assertEquals(View.VISIBLE, view(dialog, "arrow_down_iv").getVisibility());
        click(dialog, "arrow_down_iv");
        // Deleting the last account hides the arrow and empties the system table as well.
        row(list, 0).findViewById(ResourceIds.getViewId(app, "delete_iv")).performClick();
        assertEquals(View.GONE, view(dialog, "arrow_down_iv").getVisibility());
        assertTrue(SystemUserInfoDao.getInstance(app).listAccounts(null).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selfSmsDialogAsksForTheAgreementFirstAndLogsIn() {
        // Set before `startGame` so that the login button below takes this game type's path.
        setMetaData("MELVILIA_GAME_TYPE", "1");
        String phone = "13600000005";
        startGame(true);
        clickGame("login_btn");
        // No SIM here: the one-tap page fails and the SMS dialog opens with its close button.
        PhoneLoginDialog dialog = awaitShown(PhoneLoginDialog.class);
        // `isShowing` here is a static flag on the class, checked as well as the instance's own
        // state.
        assertTrue(PhoneLoginDialog.isShowing);
        // Opened as the first screen, the dialog offers close rather than back, together with the
        // WeChat and verify-code entries.
        assertEquals(View.VISIBLE, view(dialog, "close_iv").getVisibility());
        assertEquals(View.GONE, view(dialog, "back_iv").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "login_wx_iv").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "login_verify_code_iv").getVisibility());
        // The privacy link uses the address held by `DyApiImpl`, while the service agreement link
        // uses the server's own protocol page. Both start an activity that carries the address in
        // its `webUrl` extra.
        DyApiImpl.getInstance().setPrivateProtocol("https://example.com/privacy");
        tap(view(dialog, "protocol_tv"), "《服务协议》");
        assertEquals(server.url() + "h5/protocol", shadowOf(app).getNextStartedActivity().getStringExtra("webUrl"));
        tap(view(dialog, "protocol_tv"), "《隐私政策》");
        assertEquals("https://example.com/privacy", shadowOf(app).getNextStartedActivity().getStringExtra("webUrl"));

        // Login and WeChat both refuse with the same toast until the agreement is ticked, and the
        // dialog stays open.
        click(dialog, "login_tv");
        assertEquals("请阅读并同意用户协议及隐私政策", toast());
        click(dialog, "login_wx_iv");
        assertEquals("请阅读并同意用户协议及隐私政策", toast());
        assertTrue(dialog.isShowing());
        tick(dialog, "agree_ck");
        click(dialog, "login_tv");
        assertEquals("请输入手机号码！", toast());
        type(dialog, "telephone_et", phone);
        click(dialog, "login_tv");
        assertEquals("请输入短信验证码！", toast());

        sendCode(dialog, phone);
        // The countdown runs out before the code is typed, and the login below shows the code is
        // still accepted.
        countdownEnds(dialog);
        type(dialog, "verify_code_et", server.smsCode(phone));
        click(dialog, "login_tv");
        awaitOutput("login success");
        assertTrue(output(), output().contains(phone));
        // After the login, both the instance and the static flag report the dialog as closed.
        assertFalse(dialog.isShowing() || PhoneLoginDialog.isShowing);
    }

    @Test
    public void forgottenPasswordIsResetByPhoneAndStoredForThatAccount() {
        String phone = "13700000006";
        // `addAccount` returns the new account's uid, which is then used to save the account
        // locally.
        String uid = server.addAccount("hero06", "oldpass6", phone);
        startGame(true);
        // Saving the account locally lets the reset be checked against the stored password.
        saveAccount(uid, "hero06", "oldpass6", phone);
        click(openAccountLogin(), "forget_password_tv");
        ForgetPasswordDialog forget = awaitShown(ForgetPasswordDialog.class);
        type(forget, "telephone_et", phone);
        sendCode(forget, phone);
        // The tip hides the middle four digits, so 13700000006 appears as 137****0006.
        assertEquals("已向手机137****0006发送短信验证码", text(forget, "send_msg_tips_tv"));
        type(forget, "verify_code_et", server.smsCode(phone));
        // Trimmed as account login trims it.
        type(forget, "password_et", "newpass6 ");
        // `register_tv` is the submit button on this screen. Success closes the reset dialog and
        // returns to account login with a toast.
        click(forget, "register_tv");
        AccountLoginDialog login = awaitShown(AccountLoginDialog.class);
        assertEquals("修改成功", toast());
        assertFalse(forget.isShowing());
        // The new password is stored without its trailing space in both tables, and the login
        // below shows the server accepts it.
        assertEquals("newpass6", UserInfoDao.getInstance(app).listAccountsWithPhone(null).get(0).getPassword());
        assertEquals("newpass6", SystemUserInfoDao.getInstance(app).listAccounts(null).get(0).getPassword());

        submitAccountLogin(login, "hero06", "newpass6");
        awaitOutput("login success");
    }

    @Test
    public void forgottenPasswordRulesAndServerAnswers() {
        String phone = "13700000007";
        String uid = server.addAccount("hero07", "oldpass7", phone);
        startGame(true);
        saveAccount(uid, "hero07", "oldpass7", phone);
        ForgetPasswordDialog.show(game, null);
        ForgetPasswordDialog forget = awaitShown(ForgetPasswordDialog.class);
        // Each click fails the next check in order: phone missing, phone format, code missing,
        // password missing. The wrong code is typed only to get past its own check.
        click(forget, "register_tv");
        assertEquals("请输入手机号码！", toast());
        // A ten-digit number starting with 2 fails the format check.
        type(forget, "telephone_et", "2370000000");
        click(forget, "register_tv");
        assertEquals("请输入正确的手机号码！", toast());
        type(forget, "telephone_et", phone);
        click(forget, "register_tv");
        assertEquals("请输入验证码！", toast());
        type(forget, "verify_code_et", "wrong7");
        click(forget, "register_tv");
        assertEquals("请输入密码！", toast());

        // A well-formed number with no account behind it. The server refuses to send a code, and
        // the send button stays visible because no countdown starts.
        type(forget, "telephone_et", "13700000070");
        click(forget, "get_tel_verify_code_tv");
        await(() -> "该手机号未注册".equals(toast()));
        assertEquals(View.VISIBLE, view(forget, "get_tel_verify_code_tv").getVisibility());

        type(forget, "telephone_et", phone);
        sendCode(forget, phone);
        type(forget, "password_et", "newpass7");
        // "wrong7" is still in the code field, so the server refuses the reset and the stored
        // password stays the old one.
        click(forget, "register_tv");
        await(() -> "验证码错误或已过期".equals(toast()));
        assertTrue(forget.isShowing());
        assertEquals("oldpass7", UserInfoDao.getInstance(app).listAccountsWithPhone(null).get(0).getPassword());
        countdownEnds(forget);
        // When the countdown ends, the sent-to tip is hidden again.
        assertEquals(View.GONE, view(forget, "send_msg_tips_tv").getVisibility());

        // Quick registration takes this screen's place, as from every other login screen.
        click(forget, "quick_register_tv");
        awaitShown(QuickRegisterDialog.class);
        assertFalse(forget.isShowing());
    }

    /**
     * Opens account login and follows its phone link.
     */
    private LoginWithPhoneDialog openFromAccountLogin() {
        // No SIM here, so the phone link goes to the SMS login.
        click(openAccountLogin(), "phone_login_tv");
        return awaitShown(LoginWithPhoneDialog.class);
    }

    /**
     * Asks for the code; the countdown then hides the button.
     */
    private void sendCode(Dialog dialog, String phone) {
        // The previous code is read first so that a new one can be told apart, even for a number
        // that already has a code.
        String before = server.smsCode(phone);
        click(dialog, "get_tel_verify_code_tv");
        // The send is asynchronous, so the test waits for the countdown view rather than checking
        // it at once.
        await(() -> view(dialog, "time_count_tv").getVisibility() == View.VISIBLE);
        assertTrue(server.smsCode(phone) != null && !server.smsCode(phone).equals(before));
        assertEquals(View.GONE, view(dialog, "get_tel_verify_code_tv").getVisibility());
        assertTrue(text(dialog, "time_count_tv").endsWith("秒"));
    }

    /**
     * Drains pending UI work, then has Robolectric build the list's rows, so `getChildAt` returns
     * the list's own child views.
     */
    private View row(ListView list, int position) {
        idle();
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /**
     * Taps the text view on the word.
     */
    private void tap(TextView view, String word) {
        idle();
        Layout layout = view.getLayout();
        // Aims one character into the word, not at its first character. If the word is missing,
        // `indexOf` gives -1 and the tap lands on offset 0.
        int offset = view.getText().toString().indexOf(word) + 1;
        int line = layout.getLineForOffset(offset);
        // Layout positions are measured from the text, so the view's total padding is added. The y
        // value is the middle of the line that holds the offset.
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap at that offset. The `idle` after
        // it lets any activity this tap starts be recorded.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
