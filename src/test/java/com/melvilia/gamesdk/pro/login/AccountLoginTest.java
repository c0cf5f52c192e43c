package com.melvilia.gamesdk.pro.login;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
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
        startGame(true);
        AccountLoginDialog login = openAccountLogin();
        type(login, "username_et", "hero01");
        type(login, "password_et", "secret01");
        click(login, "play_game_tv");
        awaitOutput("login success");
        assertFalse(login.isShowing());
        assertEquals("hero01", PrefsHelper.getString2(app, PrefsHelper.LAST_USERNAME, ""));
        assertEquals(UserSession.getInstance().getToken(), PrefsHelper.getString2(app, PrefsHelper.LAST_LOGIN_TOKEN, ""));
        assertEquals("secret01", UserInfoDao.getInstance(app).listAccounts(null).get(0).getPassword());
        assertEquals("hero01", SystemUserInfoDao.getInstance(app).listAccounts(null).get(0).getUsername());

        // The saved token: the welcome, then a token login 700 ms later.
        clickGame("login_btn");
        assertEquals("欢迎您,hero01", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "welcome_tv"));
        await(() -> output().split("login success").length == 3);
        assertTrue(lastLine(), lastLine().contains("\"username\":\"hero01\""));

        // The user centre's switch account clears the saved login.
        clickGame("user_center_btn");
        FloatingPanelDialog panel = awaitShown(FloatingPanelDialog.class);
        Object bridge = shadowOf(find(panel.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("melvilia");
        Method switchAccount = bridge.getClass().getDeclaredMethod("switchAccount");
        switchAccount.setAccessible(true);
        switchAccount.invoke(bridge);
        idle();
        assertEquals("logout", lastLine());
        assertEquals("", PrefsHelper.getString2(app, PrefsHelper.LAST_LOGIN_TOKEN, "?"));
        clickGame("login_btn");
        assertNotNull(shown(LoginChooseDialog.class));
    }

    @Test
    public void formChecksComeInOrderAWrongPasswordSavesNothingAndBackCancels() {
        server.addAccount("hero02", "secret02", "");
        startGame(true);
        clickGame("login_btn");
        LoginChooseDialog choose = awaitShown(LoginChooseDialog.class);
        click(choose, "account_password_login_tv");
        assertEquals("请先同意用户服务协议和隐私政策", toast());
        assertNull(shown(AccountLoginDialog.class));

        AccountLoginDialog login = openAccountLogin();
        String[][] cases = {{"  ", "1"}, {"hero02", " "}, {"hero02", " 12345 "}};
        String[] toasts = {"请输入用户名", "请输入密码", "密码至少需要6位以上"};
        for (int i = 0; i < cases.length; i++) {
            type(login, "username_et", cases[i][0]);
            type(login, "password_et", cases[i][1]);
            click(login, "play_game_tv");
            assertEquals(toasts[i], toast());
        }
        type(login, "username_et", "hero02");
        type(login, "password_et", "wrong-password");
        click(login, "play_game_tv");
        awaitOutput("login failed: 10004 账号或密码错误");
        assertEquals("账号或密码错误", toast());
        assertTrue(login.isShowing());
        assertTrue(UserInfoDao.getInstance(app).listAccounts(null).isEmpty());
        assertEquals("", PrefsHelper.getString2(app, PrefsHelper.LAST_LOGIN_TOKEN, ""));

        login.onBackPressed();
        idle();
        assertEquals("login cancel", lastLine());
    }

    @Test
    public void savedAccountsFillTheFormAndCanBePickedAndDeleted() {
        startGame(true);
        save("9001", "amy01", "pw0001");
        save("9002", "ben02", "pw0002");
        // The last username comes first although ben02 was saved later.
        PrefsHelper.putString2(app, PrefsHelper.LAST_USERNAME, "amy01");
        AccountLoginDialog login = openAccountLogin();
        assertEquals("amy01", text(login, "username_et"));
        assertEquals("pw0001", text(login, "password_et"));

        click(login, "arrow_down_iv");
        ListView list = view(login, "list_view");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View ben = list.getAdapter().getView(1, null, list);
        assertEquals("ben02", text(ben, "account_tv"));
        ben.performClick();
        assertEquals("ben02", text(login, "username_et"));
        assertEquals("pw0002", text(login, "password_et"));
        assertEquals(View.GONE, list.getVisibility());

        click(login, "arrow_down_iv");
        list.getAdapter().getView(1, null, list).findViewById(ResourceIds.getViewId(app, "delete_iv")).performClick();
        assertEquals("", text(login, "username_et"));
        assertEquals(1, list.getAdapter().getCount());
        List<AccountInfo> left = UserInfoDao.getInstance(app).listAccounts(null);
        assertEquals(1, left.size());
        assertEquals("amy01", left.get(0).getUsername());
        assertEquals(1, SystemUserInfoDao.getInstance(app).listAccounts(null).size());
    }

    private AccountLoginDialog openAccountLogin() {
        clickGame("login_btn");
        LoginChooseDialog choose = awaitShown(LoginChooseDialog.class);
        ((CheckBox) view(choose, "agree_ck")).setChecked(true);
        click(choose, "account_password_login_tv");
        return awaitShown(AccountLoginDialog.class);
    }

    private String lastLine() {
        String[] lines = output().split("\n");
        return lines[lines.length - 1];
    }

    private void save(String uid, String username, String password) {
        AccountInfo account = new AccountInfo();
        account.setUserId(uid);
        account.setUsername(username);
        account.setPassword(password);
        UserInfoDao.getInstance(app).saveAccount(account);
    }

    private String text(android.app.Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }

    private String text(View root, String name) {
        return ((TextView) root.findViewById(ResourceIds.getViewId(app, name))).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
