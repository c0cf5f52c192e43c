/*
 * Drives the account-and-password login screens in the test game. One test logs in, which saves
 * the username, token and password locally; the next press of the login button does a token login;
 * switch account from the user centre's web page then clears it. Another test walks the form's
 * checks, a rejected password and the back key. The last fills, picks and deletes entries in the
 * saved-account dropdown. Results are read from the game's printed lines, the preferences and the
 * two account tables.
 */
package com.melvilia.gamesdk.pro.login;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.db.SystemUserInfoDao;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.floating.FloatingPanelDialog;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResourceIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginTest extends SdkTestSupport {

    @Test
    public void accountLoginThenTokenLoginThenSwitchAccountShowsTheScreensAgain() throws Exception {
        server.addAccount("hero01", "secret01", "");
        // The dialog returned by `loginAs` has to be closed by the time a login succeeds.
        AccountLoginDialog login = loginAs("hero01", "secret01");
        assertFalse(login.isShowing());
        assertEquals("hero01", PrefsHelper.getString(app, PrefsHelper.LAST_USERNAME, ""));
        assertEquals(UserSession.getInstance().getToken(), PrefsHelper.getString(app, PrefsHelper.LAST_LOGIN_TOKEN, ""));
        // Both tables get the account: `UserInfoDao` keeps the password and `SystemUserInfoDao`
        // keeps the username.
        assertEquals("secret01", UserInfoDao.getInstance(app).listAccounts(null).get(0).getPassword());
        assertEquals("hero01", SystemUserInfoDao.getInstance(app).listAccounts(null).get(0).getUsername());

        // The saved token: the welcome, then a token login 700 ms later.
        clickGame("login_btn");
        assertEquals("欢迎您,hero01", text(ShadowDialog.getLatestDialog(), "welcome_tv"));
        // Two successes are counted: the account login and this token login.
        await(() -> loginSuccesses() == 2);
        assertTrue(lastLine(), lastLine().contains("\"username\":\"hero01\""));

        // The user centre's switch account clears the saved login.
        clickGame("user_center_btn");
        FloatingPanelDialog panel = awaitShown(FloatingPanelDialog.class);
        // The user centre page reaches the SDK through the JavaScript interface registered as
        // "melvilia". The test fetches that object from the page's WebView and calls
        // `switchAccount` by reflection, as the page script would.
        Object bridge = shadowOf(find(panel.getWindow().getDecorView(), WebView.class, null)).getJavascriptInterface("melvilia");
        Method switchAccount = bridge.getClass().getDeclaredMethod("switchAccount");
        // `setAccessible` lets the call go through even if the method or its class is not public.
        switchAccount.setAccessible(true);
        switchAccount.invoke(bridge);
        // Runs the queued main-thread work so the logout has reached the game before the checks.
        idle();
        assertEquals("logout", lastLine());
        // The default "?" shows that the token key is present and set to an empty string, not
        // merely absent.
        assertEquals("", PrefsHelper.getString(app, PrefsHelper.LAST_LOGIN_TOKEN, "?"));
        clickGame("login_btn");
        // With no saved token, the login button now opens the chooser instead of the welcome.
        assertNotNull(shown(LoginChooseDialog.class));
    }

    @Test
    public void formChecksComeInOrderAWrongPasswordSavesNothingAndBackCancels() {
        server.addAccount("hero02", "secret02", "");
        startGame(true);
        clickGame("login_btn");
        LoginChooseDialog choose = awaitShown(LoginChooseDialog.class);
        // Without the agreement ticked, this option only raises a toast and opens nothing.
        click(choose, "account_password_login_tv");
        assertEquals("请先同意用户服务协议和隐私政策", toast());
        assertNull(shown(AccountLoginDialog.class));

        AccountLoginDialog login = openAccountLogin();
        // Each pair fails one check, in order: a username that is only spaces, a password that is
        // only a space, then a password of five characters once its spaces are trimmed. Each case
        // is matched to the toast at the same index.
        String[][] cases = {{"  ", "1"}, {"hero02", " "}, {"hero02", " 12345 "}};
        String[] toasts = {"请输入用户名", "请输入密码", "密码至少需要6位以上"};
        for (int i = 0; i < cases.length; i++) {
            submitAccountLogin(login, cases[i][0], cases[i][1]);
            assertEquals(toasts[i], toast());
        }
        // The server rejects this password: the dialog stays open, and neither the account table
        // nor the token preference is written.
        submitAccountLogin(login, "hero02", "wrong-password");
        awaitOutput("login failed: 10004 账号或密码错误");
        assertEquals("账号或密码错误", toast());
        assertTrue(login.isShowing());
        assertTrue(UserInfoDao.getInstance(app).listAccounts(null).isEmpty());
        assertEquals("", PrefsHelper.getString(app, PrefsHelper.LAST_LOGIN_TOKEN, ""));

        // Back on the form is reported to the game as a cancelled login.
        login.onBackPressed();
        idle();
        assertEquals("login cancel", lastLine());
    }

    @Test
    public void savedAccountsFillTheFormAndCanBePickedAndDeleted() {
        startGame(true);
        saveAccount("9001", "amy01", "pw0001", null);
        saveAccount("9002", "ben02", "pw0002", null);
        // The last username comes first although ben02 was saved later.
        PrefsHelper.putString(app, PrefsHelper.LAST_USERNAME, "amy01");
        // The form is filled from the saved account that matches the last username, password
        // included.
        AccountLoginDialog login = openAccountLogin();
        assertEquals("amy01", text(login, "username_et"));
        assertEquals("pw0001", text(login, "password_et"));

        click(login, "arrow_down_iv");
        ListView list = view(login, "list_view");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The row at position 1 belongs to ben02. Clicking it copies both of its fields into the
        // form and collapses the list.
        View ben = list.getAdapter().getView(1, null, list);
        assertEquals("ben02", text(ben, "account_tv"));
        ben.performClick();
        assertEquals("ben02", text(login, "username_et"));
        assertEquals("pw0002", text(login, "password_et"));
        assertEquals(View.GONE, list.getVisibility());

        click(login, "arrow_down_iv");
        // Deletes ben02's row while ben02 is in the form. The username field empties, and the
        // account leaves the list and both tables, so only amy01 is left.
        list.getAdapter().getView(1, null, list).findViewById(ResourceIds.getViewId(app, "delete_iv")).performClick();
        assertEquals("", text(login, "username_et"));
        assertEquals(1, list.getAdapter().getCount());
        List<AccountInfo> left = UserInfoDao.getInstance(app).listAccounts(null);
        assertEquals(1, left.size());
        assertEquals("amy01", left.get(0).getUsername());
        assertEquals(1, SystemUserInfoDao.getInstance(app).listAccounts(null).size());
    }

    /**
     * Resolves the view by its resource name at run time through `ResourceIds` and returns its
     * current text.
     */
    private String text(View root, String name) {
        return ((TextView) root.findViewById(ResourceIds.getViewId(app, name))).getText().toString();
    }
}
