/*
 * Final step of a successful token login, posted 500 ms later by LoginCallback: it closes the
 * welcome-back dialog and passes the saved server reply to DyApiImpl.verifyAndLogin.
 */
package com.melvilia.gamesdk.pro.util;

import android.app.Dialog;

import com.melvilia.gamesdk.pro.config2.DyApiImpl;

class WelcomeRunnable implements Runnable {

    final LoginCallback loginCallback;
    final Dialog dialog;
    final String response;

    WelcomeRunnable(LoginCallback loginCallback, Dialog dialog, String response) {
        this.loginCallback = loginCallback;
        this.dialog = dialog;
        this.response = response;
    }

    @Override
    public void run() {
        DialogUtil.dismissDialog(loginCallback.task.context, dialog);
        DyApiImpl.getInstance().verifyAndLogin(response);
    }
}
