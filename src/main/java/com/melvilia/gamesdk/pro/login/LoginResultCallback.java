/*
 * Handles the HTTP result of a login request. On success it stores the session, the local account
 * record and the last username and token, closes the login dialog and shows the server message. On
 * failure or a network error it clears the remembered username and token. Afterwards, control goes
 * to nextCallback only when one is set and the response succeeded. Every other outcome goes to
 * DyApiImpl.verifyAndLogin.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Dialog;
import android.content.Context;

import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.AccountUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

/**
 * Description:登录回调
 */
public class LoginResultCallback extends HttpCallback<String> {
    private Context context;
    /**
     * Optional; it must be set through setNextCallback before the request completes.
     */
    private HttpCallback<String> nextCallback;
    private String password;
    private Dialog dialog;
    private String loginType;

    public LoginResultCallback(Context context, String password, String loginType, Dialog dialog) {
        this.context = context;
        this.password = password;
        this.loginType=loginType;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String response) {
        // Closes the loading dialog that the caller opened before sending the request.
        LoadingDialog.dismiss();
        if(ResponseParser.isSuccess(response)){
            // The session is filled first, because the storage and preference writes below read
            // the username and token back from it.
            UserSession.getInstance().setLoginInfo(response,password, loginType);
            UserInfoDao.getInstance(context)
                    .saveLoginInfo(UserSession.getInstance());
            PrefsHelper.putString(context, PrefsHelper.LAST_USERNAME,
                    UserSession.getInstance().getUsername());
            PrefsHelper.putString(context, PrefsHelper.LAST_LOGIN_TOKEN,
                    UserSession.getInstance().getToken());
            ToastUtil.showShortToast(ResponseParser.getMessage(response));
            // The login dialog is closed only on success, so after a failure it stays open for
            // another try.
            DialogUtil.dismissDialog(context, dialog);
            //保存账号信息
            AccountUtils.recordLogin(context,
                    UserSession.getInstance().getUsername(),
                    password);
        }else{
            // A rejected login leaves no remembered username or token behind.
            PrefsHelper.putString(context, PrefsHelper.LAST_USERNAME,"");
            PrefsHelper.putString(context, PrefsHelper.LAST_LOGIN_TOKEN,"");
            ToastUtil.showShortToast(ResponseParser.getErrorMessage(response));
        }
        // Success is checked again here. For example, a successful login with no nextCallback
        // still reaches verifyAndLogin.
        if(nextCallback != null && ResponseParser.isSuccess(response)) {
            nextCallback.onSuccess(response);
        }else{
            //启动登录验证功能
            DyApiImpl.getInstance().verifyAndLogin(response);
        }
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {
        LoadingDialog.dismiss();
        // Network errors clear the same saved values as a rejected response.
        PrefsHelper.putString(context, PrefsHelper.LAST_USERNAME,"");
        PrefsHelper.putString(context, PrefsHelper.LAST_LOGIN_TOKEN,"");
        ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
        //启动登录验证功能
        DyApiImpl.getInstance().verifyAndLogin(ErrorParser.parse(throwable));
    }

    public void setNextCallback(HttpCallback<String> next) {
        this.nextCallback = next;
    }
}
