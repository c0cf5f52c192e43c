/*
 * Delayed step of LoginWelcome that starts the token login on the main looper. Clearing idle first
 * turns off the dialog's cancel click, and the request handle is kept on LoginWelcome.
 */
package com.melvilia.gamesdk.pro.util;

import android.content.Context;

import com.melvilia.gamesdk.pro.api.ApiClient;

class LoginTask implements Runnable {

    final LoginWelcome loginWelcome;
    final Context context;
    final String username;
    final String token;

    LoginTask(LoginWelcome loginWelcome, Context context, String username, String token) {
        this.loginWelcome = loginWelcome;
        this.context = context;
        this.username = username;
        this.token = token;
    }

    @Override
    public void run() {
        loginWelcome.idle = false;
        loginWelcome.loginRequest = new ApiClient().loginByToken(token, new LoginCallback(this));
    }
}
