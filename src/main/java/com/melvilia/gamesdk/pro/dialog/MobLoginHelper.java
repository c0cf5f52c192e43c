/*
 * Starts a SecVerify one-tap login that uses LoginViewAdapter as its page, and turns a successful
 * verification into an app login. The operator, opToken and token are exchanged for a phone number
 * through DyMobApi, and that number is passed to ApiClient.mobileLogin. All SecVerify settings are
 * applied before verify() so that call runs with them. If verification fails, the user is sent to
 * PhoneLoginDialog instead.
 */
package com.melvilia.gamesdk.pro.dialog;

import android.app.Activity;
import android.util.Log;

import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.mobhelper.openapi.DyMobApi;
import com.melvilia.mobhelper.openapi.DyMobVerifyResult;
import com.melvilia.mobhelper.openapi.OnPhoneCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.VerifyResult;

public class MobLoginHelper {


    public static void startLogin(Activity activity) {
        SecVerify.setAdapterClass(LoginViewAdapter.class);
        SecVerify.otherLoginAutoFinishOAuthPage(true);
        SecVerify.closeOrientationDetector(true);
        SecVerify.setDebugMode(true);
        Log.i("mob", "loginMob");
        SecVerify.verify(new VerifyCallback() {
            // Other-login and user cancel trigger no action here.
            @Override
            public void onOtherLogin() {
            }

            @Override
            public void onUserCanceled() {
            }

            @Override
            public void onComplete(VerifyResult data) {
                // The loading dialog stays up across the number lookup; on this path only the
                // lookup's failure branch dismisses it.
                LoadingDialog.show(activity);
                DyMobVerifyResult result = new DyMobVerifyResult();
                result.setOperator(data.getOperator());
                result.setOpToken(data.getOpToken());
                result.setToken(data.getToken());

                DyMobApi.getPhoneNum(activity, result, new OnPhoneCallback() {

                    @Override
                    public void onFailure(int code, String msg) {
                        ToastUtil.showCodeToast(code, msg);
                        LoadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(String phoneNum) {
                        LoginResultCallback callback = new LoginResultCallback(activity, "", "3", null);
                        new ApiClient().mobileLogin(phoneNum, "1", callback);
                    }
                });
            }

            @Override
            public void onFailure(VerifyException e) {
                // The error is logged and the user falls back to PhoneLoginDialog with argument 0,
                // where the custom page's code-login button passes 1.
                Log.i("mob", "mob ==== e" + e.getMessage() + e.getExtraDesc());
                PhoneLoginDialog.show(activity, 0);
            }
        });
    }

}
