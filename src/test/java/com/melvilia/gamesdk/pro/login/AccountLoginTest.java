package com.melvilia.gamesdk.pro.login;

import android.widget.CheckBox;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.util.PrefsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountLoginTest extends SdkTestSupport {

    @Test
    public void accountLoginReachesTheGameAndTheSavedTokenLogsInNextTime() {
        server.addAccount("hero01", "secret01", "");
        startGame(true);
        clickGame("login_btn");
        LoginChooseDialog choose = awaitShown(LoginChooseDialog.class);
        ((CheckBox) view(choose, "agree_ck")).setChecked(true);
        click(choose, "account_password_login_tv");
        AccountLoginDialog login = awaitShown(AccountLoginDialog.class);
        type(login, "username_et", "hero01");
        type(login, "password_et", "secret01");
        click(login, "play_game_tv");
        awaitOutput("login success");
        assertEquals("hero01", PrefsHelper.getString2(app, PrefsHelper.LAST_USERNAME, ""));

        clickGame("login_btn");
        awaitOutput("login success: " );
        await(() -> output().split("login success").length == 3);
        assertTrue(output(), output().contains("hero01"));
    }
}
