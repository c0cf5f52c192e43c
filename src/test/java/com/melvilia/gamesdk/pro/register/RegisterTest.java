/*
 * Covers the register flows: quick register from the account login, and phone register, reached
 * from the one-key login page or opened directly. Also covers the dialogs that save a new
 * account's name and password as a picture. Tests work the dialogs through the view-id helpers of
 * SdkTestSupport and check toasts, what the game receives and the fake server's accounts. Picture
 * saving is watched with onSave, which gives Robolectric's content resolver an output stream for
 * one album id. onSave also records whether the dialog was still showing when that stream was
 * opened, and isPng then decodes what was written.
 */
package com.melvilia.gamesdk.pro.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.c.view.LoadingProgressDialog;
import com.melvilia.gamesdk.c.view.SavePasswordDialog;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.login.ForgetPasswordDialog;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.mob.secverify.OAuthPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends SdkTestSupport {

    @Test
    public void quickRegisterConfirmsTheAgreementSavesThePictureThenEntersTheGame() {
        QuickRegisterDialog quick = openQuickRegister();
        // The dialog fills in both fields by itself. They are kept here to compare with the
        // success dialog and the server.
        String name = text(quick, "username_et");
        String password = text(quick, "password_et");
        click(quick, "quick_register_tv");
        // The agreement is not ticked: its confirm ticks it and registers.
        click(shown(Dialog.class), "ok_tv");
        assertTrue(isTicked(quick, "agree_ck"));
        RegisterSuccessDialog success = awaitShown(RegisterSuccessDialog.class);
        assertFalse(quick.isShowing());
        assertEquals(name, text(success, "username_tv"));
        assertEquals(password, text(success, "password_tv"));
        assertNotNull(server.account(name));

        // One flag per save: index 0 is for the save button and index 1 for the play button. Each
        // records whether the success dialog was open when its picture was written.
        boolean[] showing = new boolean[2];
        // The save button's picture is expected at album id 1 and the play button's at id 2, in
        // the order they are written.
        ByteArrayOutputStream saved = onSave(1, success, showing, 0);
        click(success, "save_photo_tv");
        // Saving keeps the dialog open and does not log in.
        assertTrue(showing[0] && success.isShowing() && isPng(saved));
        assertFalse(output().contains("login success"));

        saved = onSave(2, success, showing, 1);
        click(success, "play_game_tv");
        // Play writes a second picture while the dialog still shows, then closes it and logs in
        // with the new name.
        assertTrue(showing[1] && !success.isShowing() && isPng(saved));
        assertTrue(output(), output().contains("login success") && output().contains(name));
    }

    @Test
    public void quickRegisterChecksItsFieldsAndShowsTheServersAnswer() {
        // taken01 already exists, so the later register is refused with 10005.
        server.addAccount("taken01", "secret01", "");
        QuickRegisterDialog quick = openQuickRegister();
        // Empty fields are checked on the device, the account first and then the password.
        type(quick, "username_et", "");
        type(quick, "password_et", "");
        click(quick, "quick_register_tv");
        assertEquals("账号不能为空", toast());
        type(quick, "username_et", "taken01");
        click(quick, "quick_register_tv");
        assertEquals("密码不能为空", toast());

        // Cancelling the agreement's confirm sends nothing.
        type(quick, "password_et", "secret02");
        click(quick, "quick_register_tv");
        click(shown(Dialog.class), "cancel_tv");
        // Cancel leaves the box unticked, and no loading dialog appears, so no request was sent.
        assertFalse(isTicked(quick, "agree_ck"));
        assertNull(shown(LoadingProgressDialog.class));

        // Without the platform logo the agreement is not asked for.
        DyApiImpl.getInstance().setShowPlatformLogo(false);
        click(quick, "quick_register_tv");
        assertFalse(isTicked(quick, "agree_ck"));
        // The server's duplicate-name answer reaches the game as a failed login with code 10005,
        // and the dialog stays open.
        awaitOutput("login failed: 10005");
        assertEquals("该账号已存在", toast());
        assertTrue(quick.isShowing());
    }

    @Test
    public void phoneRegisterFromTheOneKeyPageSendsTheCodeAndLogsIn() {
        String phone = "13900000001";
        setSim("13800000009");
        click(openAccountLogin(), "phone_login_tv");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The one-key page is built from the intent the login button started, so its views can be
        // clicked.
        Activity page = Robolectric.buildActivity(OAuthPageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(find(page, TextView.class, "设置密码注册").performClick());
        idle();
        // Choosing to register with a password closes the one-key page and opens
        // PhoneRegisterDialog instead.
        assertTrue(page.isFinishing());

        PhoneRegisterDialog register = awaitShown(PhoneRegisterDialog.class);
        type(register, "telephone_et", phone);
        click(register, "get_tel_verify_code_tv");
        // Waits for both the code on the server and the countdown view. Sending a code swaps the
        // send button for the countdown and names the number in the tip.
        await(() -> server.smsCode(phone) != null && view(register, "time_count_tv").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(register, "get_tel_verify_code_tv").getVisibility());
        assertTrue(text(register, "send_msg_tips_tv").contains(phone));
        type(register, "verify_code_et", server.smsCode(phone));
        // Trimmed as account login trims it.
        type(register, "password_et", "secret99 ");
        tick(register, "agree_ck");
        click(register, "register_tv");
        awaitOutput("login success");
        assertTrue(output(), output().contains("\"phone\":\"" + phone + "\""));
        assertFalse(register.isShowing());
        // The account stored on the device holds the phone and the trimmed password.
        AccountInfo saved = UserInfoDao.getInstance(app).listAccountsWithPhone(null).get(0);
        assertEquals(phone, saved.getPhoneNum());
        assertEquals("secret99", saved.getPassword());
    }

    @Test
    public void phoneRegisterRules() {
        String phone = "13900000002";
        // owner02 already holds this phone, so asking for a code for it gets 10007.
        server.addAccount("owner02", "secret02", phone);
        startGame(true);
        PhoneRegisterDialog.openRegister(game);
        PhoneRegisterDialog register = awaitShown(PhoneRegisterDialog.class);
        // Checks in order, each stopping the register.
        click(register, "register_tv");
        assertEquals("请输入手机号码！", toast());
        // Ten digits fail the format check.
        type(register, "telephone_et", "1390000000");
        click(register, "register_tv");
        assertEquals("请输入正确的手机号码！", toast());
        type(register, "telephone_et", phone);
        click(register, "register_tv");
        assertEquals("请输入验证码！", toast());
        // Any code passes the check on the device, so the password is asked for next.
        type(register, "verify_code_et", "000000");
        click(register, "register_tv");
        assertEquals("请输入密码！", toast());

        // 10007: the tip names the number and offers the forgotten password; no countdown.
        click(register, "get_tel_verify_code_tv");
        await(() -> "该手机号已注册".equals(toast()));
        assertTrue(text(register, "send_msg_tips_tv").contains(phone + "已经被注册"));
        assertEquals(View.VISIBLE, view(register, "find_password_tv").getVisibility());
        // The send button stays visible because no countdown was started.
        assertEquals(View.VISIBLE, view(register, "get_tel_verify_code_tv").getVisibility());
        click(register, "find_password_tv");
        ForgetPasswordDialog forget = awaitShown(ForgetPasswordDialog.class);
        assertEquals(phone, text(forget, "telephone_et"));
        // Find password hands the number over to ForgetPasswordDialog and closes the register
        // dialog.
        assertFalse(register.isShowing());

        // A wrong code gets the server's answer; the countdown ends by giving the button back.
        PhoneRegisterDialog.openRegister(game);
        PhoneRegisterDialog again = awaitShown(PhoneRegisterDialog.class);
        type(again, "telephone_et", "13900000003");
        click(again, "get_tel_verify_code_tv");
        await(() -> view(again, "time_count_tv").getVisibility() == View.VISIBLE);
        type(again, "verify_code_et", "wrong1");
        type(again, "password_et", "secret03");
        tick(again, "agree_ck");
        click(again, "register_tv");
        // A code the server did not send comes back as a failed login with code 10006.
        awaitOutput("login failed: 10006");
        assertEquals("验证码错误或已过期", toast());
        // countdownEnds runs the countdown out. Afterwards the tip under the field is hidden
        // again.
        countdownEnds(again);
        assertEquals(View.GONE, view(again, "send_msg_tips_tv").getVisibility());
    }

    @Test
    public void savePasswordDialogSavesThePictureBeforeItClosesThenCallsTheListener() {
        startGame(true);
        boolean[] called = new boolean[1];
        SavePasswordDialog.show(game, "hero03", "secret03", v -> called[0] = true);
        SavePasswordDialog dialog = awaitShown(SavePasswordDialog.class);
        idle();
        assertEquals("账号:hero03", text(dialog, "dy_sdk_account_tv"));
        assertEquals("密码:secret03", text(dialog, "dy_sdk_password_tv"));
        boolean[] showing = new boolean[1];
        ByteArrayOutputStream saved = onSave(1, dialog, showing, 0);
        click(dialog, "dy_login_tv");
        assertTrue(showing[0] && isPng(saved));
        assertEquals("账号密码已保存到相册", toast());
        assertTrue(called[0] && !dialog.isShowing());
    }

    /**
     * Opens the account login and switches to quick register from it.
     */
    private QuickRegisterDialog openQuickRegister() {
        click(openAccountLogin(), "quick_register_tv");
        return awaitShown(QuickRegisterDialog.class);
    }

    /**
     * Takes the album's picture number id; notes whether the dialog still showed when it was written.
     */
    private ByteArrayOutputStream onSave(int id, Dialog dialog, boolean[] showing, int index) {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The supplier runs only when something opens this content uri for writing, so the flag
        // captures the dialog's state at write time rather than when onSave is called.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), () -> {
                    showing[index] = dialog.isShowing();
                    return picture;
                });
        return picture;
    }

    /**
     * Accepts any bytes BitmapFactory can decode. An empty stream decodes to null and fails.
     */
    private static boolean isPng(ByteArrayOutputStream picture) {
        return BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size()) != null;
    }
}
