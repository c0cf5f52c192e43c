/*
 * Shows a welcome dialog for the last saved user and, after 700 ms on the main thread, runs
 * LoginTask to log in with the saved token. Until that task starts, a click on the dialog
 * dismisses it, drops the pending task and any request, and logs out; after it starts, idle is
 * false and clicks do nothing.
 */
package com.melvilia.gamesdk.pro.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.melvilia.gamesdk.c.http.xutils.common.Callback;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;

/**
 * desc: 登录欢迎框。
 */
public class LoginWelcome {

    /**
     * Main-looper handler shared with LoginCallback, which posts its 500 ms welcome step on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Dialog dialog;
    boolean idle = true;
    private Runnable delayedTask;
    Callback.Cancelable loginRequest;

    public void showWelcome(Context context) {
        // Reset so a click can cancel again each time the dialog is shown anew.
        idle = true;
        final String token = PrefsHelper.getString(context, PrefsHelper.LAST_LOGIN_TOKEN, "");
        final String username = PrefsHelper.getString(context, PrefsHelper.LAST_USERNAME, "");
        dialog = DialogUtil.createDialog(context, "欢迎您," + username, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (idle) {
                    dialog.dismiss();
                    if (delayedTask != null) {
                        handler.removeCallbacks(delayedTask);
                    }
                    if (loginRequest != null) {
                        loginRequest.cancel();
                    }
                    DyApiImpl.getInstance().logout(null);
                }
            }
        });
        LoginTask loginTask = new LoginTask(this, context, username, token);
        delayedTask = loginTask;
        handler.postDelayed(loginTask, 700);
    }

    public boolean hasLastToken(Context context) {
        return !TextUtils.isEmpty(PrefsHelper.getString(context, PrefsHelper.LAST_LOGIN_TOKEN, ""));
    }
}
