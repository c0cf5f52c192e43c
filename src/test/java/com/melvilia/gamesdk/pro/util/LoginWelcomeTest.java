package com.melvilia.gamesdk.pro.util;

import android.app.Dialog;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.http.HttpConfig;
import com.melvilia.gamesdk.pro.login.LoginChooseDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginWelcomeTest extends SdkTestSupport {

    @Test
    public void aTapInsideTheWindowCancelsAndLogsOutALaterTapLetsTheLoginFinish() {
        server.addAccount("tok01", "secret01", "");
        startGame(true);
        loginByPassword("tok01", "secret01", 1);

        clickGame("login_btn");
        Dialog welcome = ShadowDialog.getLatestDialog();
        idleFor(600);
        click(welcome, "switch_tv");
        assertFalse(welcome.isShowing());
        assertEquals("logout", lastLine());
        assertEquals("", PrefsHelper.getString(app, PrefsHelper.LAST_LOGIN_TOKEN, "?"));
        // The token login must not run after the cancel.
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            sleep(10);
        }
        assertEquals("logout", lastLine());

        loginByPassword("tok01", "secret01", 2);
        clickGame("login_btn");
        welcome = ShadowDialog.getLatestDialog();
        idleFor(700);
        click(welcome, "switch_tv");
        await(() -> loginSuccesses() == 3);
        assertFalse(output().endsWith("logout\n"));
    }

    @Test
    public void aRejectedTokenOrANetworkErrorWipesTheSavedLoginAndReportsTheFailure() {
        startGame(true);
        saveLogin("ghost", "stale-token");
        clickGame("login_btn");
        awaitOutput("login failed: 10003 登录已失效，请重新登录");
        assertEquals("登录已失效，请重新登录", toast());
        assertWiped();

        saveLogin("ghost", "any-token");
        HttpConfig.baseUrl = "http://127.0.0.1:1/";
        clickGame("login_btn");
        awaitOutput("login failed: -100");
        assertWiped();

        clickGame("login_btn");
        assertNotNull(shown(LoginChooseDialog.class));
    }

    private void assertWiped() {
        assertEquals("", PrefsHelper.getString(app, PrefsHelper.LAST_LOGIN_TOKEN, "?"));
        assertEquals("", PrefsHelper.getString(app, PrefsHelper.LAST_USERNAME, "?"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    private void saveLogin(String username, String token) {
        PrefsHelper.putString(app, PrefsHelper.LAST_USERNAME, username);
        PrefsHelper.putString(app, PrefsHelper.LAST_LOGIN_TOKEN, token);
    }

    private void loginByPassword(String username, String password, int successes) {
        loginThroughApi(username, password);
        await(() -> loginSuccesses() == successes);
        assertTrue(PrefsHelper.getString(app, PrefsHelper.LAST_LOGIN_TOKEN, "").length() > 0);
    }
}
