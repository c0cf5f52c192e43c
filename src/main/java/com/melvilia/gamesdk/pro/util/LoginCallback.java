/*
 * Handles the reply to the saved-token login started by LoginTask, and closes the waiting dialog
 * first. On a successful reply it records the session in UserSession, the database and
 * preferences, then shows a welcome-back dialog and hands the reply on after 500 ms. On a failed
 * reply or a network error it clears the saved username and token and hands the reply or parsed
 * error on at once.
 */
package com.melvilia.gamesdk.pro.util;

import android.app.Dialog;

import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;

class LoginCallback extends HttpCallback<String> {

    final LoginTask task;

    LoginCallback(LoginTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String result) {
        DialogUtil.dismissDialog(task.context, task.loginWelcome.dialog);
        if (ResponseParser.isSuccess(result)) {
            UserSession.getInstance().setLoginInfo(result, "", "0");
            UserInfoDao.getInstance(task.context).saveLoginInfo(UserSession.getInstance());
            PrefsHelper.putString(task.context, PrefsHelper.LAST_USERNAME, UserSession.getInstance().getUsername());
            PrefsHelper.putString(task.context, PrefsHelper.LAST_LOGIN_TOKEN, UserSession.getInstance().getToken());
            // The greeting is HTML markup built around the name read from preferences when the
            // dialog opened, not the session's username.
            Dialog dialog = DialogUtil.createDialog(task.context, "Hi，<font color='#31d6f7'>" + task.username + "</font> 欢迎回来！");
            task.loginWelcome.handler.postDelayed(new WelcomeRunnable(this, dialog, result), 500);
        } else {
            // Clearing both keys makes LoginWelcome.hasLastToken return false next time.
            PrefsHelper.putString(task.context, PrefsHelper.LAST_USERNAME, "");
            PrefsHelper.putString(task.context, PrefsHelper.LAST_LOGIN_TOKEN, "");
            ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
            DyApiImpl.getInstance().verifyAndLogin(result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        PrefsHelper.putString(task.context, PrefsHelper.LAST_USERNAME, "");
        PrefsHelper.putString(task.context, PrefsHelper.LAST_LOGIN_TOKEN, "");
        DialogUtil.dismissDialog(task.context, task.loginWelcome.dialog);
        DyApiImpl.getInstance().verifyAndLogin(ErrorParser.parse(ex));
    }
}
