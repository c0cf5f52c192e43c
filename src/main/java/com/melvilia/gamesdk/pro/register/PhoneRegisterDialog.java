/*
 * Registers a user with a phone number, an SMS verification code and a password in a dialog.
 * requestVerifyCode checks the number, asks ApiClient to send a code and, on success, starts
 * CodeCountDownTimer, which swaps the get-code link for a seconds countdown until it finishes. The
 * register button repeats the phone checks, requires a code and a password, asks for protocol
 * agreement when the platform logo is shown, then calls register, which hands the server reply to
 * LoginResultCallback. Focus and text listeners keep each field's clear icon, icon image and
 * underline colour in step with its state. Leaving for another dialog dismisses this one, which
 * cancels the timer.
 */
package com.melvilia.gamesdk.pro.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.dyid.sdk.openapi.DyIdApi;
import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.analytics.AnalyticsEvents;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.login.ForgetPasswordDialog;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;

public class PhoneRegisterDialog extends BaseDialog {
    private EditText phoneInput;
    private EditText verifyCodeInput;
    private EditText passwordInput;

    private TextView getVerifyCodeView;
    private TextView timeCountView;
    /**
     * Created in onCreate, so it is null before then; dismiss checks for null for that reason.
     */
    private CodeCountDownTimer countDownTimer;
    private TextView registerView;
    /**
     * Shows either the sent-to notice or the already-registered notice; hidden whenever the phone
     * text changes or is cleared, and when the countdown finishes.
     */
    private TextView sendMsgTipsView;
    /**
     * Made visible only together with the already-registered notice; a click opens
     * ForgetPasswordDialog with the current phone text.
     */
    private TextView findPasswordView;
    private CheckBox agreeCheckBox;
    private TextView protocolView;

    private ImageView clearPhoneIcon;
    private ImageView clearVerifyCodeIcon;
    private ImageView clearPasswordIcon;

    /**
     * Each input has an icon and a bottom line that its focus listener switches between the
     * selected look and the normal look.
     */
    private ImageView accountIcon;
    private View accountBottomLine;
    private ImageView verifyCodeIcon;
    private View verifyCodeBottomLine;
    private ImageView passwordIcon;
    private View passwordBottomLine;


    private TextView quickRegisterView, accountPasswordLoginView;
    private ImageView backIcon;
    private View protocolLayout;

    public PhoneRegisterDialog(Activity activity) {
        super(activity);
    }

    /**
     * Cancels the countdown before closing so onTick and onFinish stop updating this dialog's
     * views; every navigation click ends by calling this.
     */
    public void dismiss() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.dismiss();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getContext(), "dy_register_phone_activity"));
        // Built before initViews, so the timer already exists by the time any click can reach
        // requestVerifyCode and start it.
        countDownTimer = new CodeCountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
        // Back press and outside touches do not close the dialog; the user leaves through the back
        // icon or the navigation links.
        setCancelable(false);
        initViews();
        // Runs after initViews because it needs protocolLayout to have been looked up.
        updateProtocolVisibility();
    }

    private void initViews() {
        phoneInput = (EditText)findId("telephone_et");
        verifyCodeInput = (EditText)findId("verify_code_et");
        passwordInput = (EditText)findId("password_et");
        getVerifyCodeView = (TextView)findId("get_tel_verify_code_tv");
        timeCountView = (TextView)findId("time_count_tv");
        registerView = (TextView)findId("register_tv");
        sendMsgTipsView = (TextView)findId("send_msg_tips_tv");

        findPasswordView = (TextView)findId("find_password_tv");

        agreeCheckBox = (CheckBox)findId("agree_ck");
        protocolView = (TextView)findId("protrocal_tv");

        // setFlags replaces all of the paint's flags, which is why anti-aliasing is switched on
        // again on the next line.
        findPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        findPasswordView.getPaint().setAntiAlias(true);//抗锯齿

        clearPhoneIcon = (ImageView)findId("clear_username_iv");
        clearVerifyCodeIcon = (ImageView)findId("clear_verify_code_iv");
        clearPasswordIcon = (ImageView)findId("clear_password_iv");

        accountIcon = (ImageView)findId("account_iv");
        accountBottomLine = findId("account_bottom_line");
        passwordIcon = (ImageView)findId("pwd_iv");
        passwordBottomLine = findId("pwd_bottom_line");
        verifyCodeIcon = (ImageView)findId("verify_code_iv");
        verifyCodeBottomLine = findId("verify_code_bottom_line");


        backIcon = (ImageView)findId("back_iv");
        accountPasswordLoginView = (TextView)findId("account_password_login_tv");
        quickRegisterView = (TextView)findId("quick_register_tv");
        protocolLayout = findId("protocol_layout");


        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
        accountPasswordLoginView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        quickRegisterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuickRegisterDialog.show(getActivity());
                dismiss();
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        findPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the raw phone text, not a trimmed copy, so any spaces the user typed
                // reach ForgetPasswordDialog unchanged.
                ForgetPasswordDialog.show(getActivity(), phoneInput.getText().toString());
                dismiss();
            }
        });
        clearPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
                // setText also fires the phone text watcher below, which hides these two views as
                // well.
                sendMsgTipsView.setVisibility(View.GONE);
                findPasswordView.setVisibility(View.GONE);
            }
        });
        clearPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });
        clearVerifyCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCodeInput.setText("");
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The phone number is trimmed as in requestVerifyCode, so the number a code was sent
                // to also passes the length check here. The password is trimmed as account login
                // trims it, so it can log in there.
                final String phone = phoneInput.getText().toString().trim();
                // The code is not trimmed, so a code made only of spaces passes the empty check
                // and is sent as typed.
                final String verifyCode = verifyCodeInput.getText().toString();
                final String password = passwordInput.getText().toString().trim();

                if(TextUtils.isEmpty(phone)){
                    ToastUtil.showShortToast("请输入手机号码！");
                    return;
                }

                // Same rule as requestVerifyCode: exactly 11 characters starting with 1;
                // 13800138000 passes, 23800138000 and 1380013800 fail. Characters other than
                // digits are not checked.
                if ((!phone.startsWith("1")) || (phone.length() != 11)) {
                    ToastUtil.showShortToast("请输入正确的手机号码！");
                    return;
                }
                if(TextUtils.isEmpty(verifyCode)){
                    ToastUtil.showShortToast("请输入验证码！");
                    return;
                }

                if(TextUtils.isEmpty(password)){
                    ToastUtil.showShortToast("请输入密码！");
                    return;
                }

                // The agreement check applies only when the platform logo, and so the protocol
                // row, is shown. Confirming ticks the box and registers with the values captured
                // at this click; the second listener is null, so only confirm leads to register.
                if(!agreeCheckBox.isChecked() && DyApiImpl.getInstance().isShowPlatformLogo()){
                    DialogUtil.showConfirmDialog(getActivity(),
                            "您尚未同意多游平台用户服务协议", "确定", "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    agreeCheckBox.setChecked(true);
                                    register(phone, verifyCode, password);
                                }
                            },
                            null);
                    return;
                }

                // Reached when the box is ticked or when the protocol row is hidden.
                register(phone, verifyCode, password);
            }
        });

        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        protocolView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the protocol URL from UrlConfig in WebViewActivity; the dialog stays open
                // underneath.
                WebViewActivity.launch(getActivity(), UrlConfig.getInstance().getProtocolUrl());
            }
        });

        //账号框焦点改变
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The clear icon shows only while the field is focused and non-empty; the text
                // watcher applies the same rule as the text changes, so both events keep it
                // consistent.
                if (hasFocus) {
                    if (phoneInput.getText().length() > 0) {
                        clearPhoneIcon.setVisibility(View.VISIBLE);
                    } else {
                        clearPhoneIcon.setVisibility(View.GONE);
                    }
                    accountIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearPhoneIcon.setVisibility(View.GONE);
                    accountIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });

        //验证码输入框焦点改变
        verifyCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Same focus pattern as the phone field: selected icon and blue line on focus,
                // normal icon and grey line on blur, clear icon hidden on blur.
                if (hasFocus) {
                    if (verifyCodeInput.getText().length() > 0) {
                        clearVerifyCodeIcon.setVisibility(View.VISIBLE);
                    } else {
                        clearVerifyCodeIcon.setVisibility(View.GONE);
                    }
                    verifyCodeIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_sel"));
                    verifyCodeBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearVerifyCodeIcon.setVisibility(View.GONE);
                    verifyCodeIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_nor"));
                    verifyCodeBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });

        //密码框焦点改变
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Same focus pattern again for the password field.
                if (hasFocus) {
                    if (passwordInput.getText().length() > 0) {
                        clearPasswordIcon.setVisibility(View.VISIBLE);
                    } else {
                        clearPasswordIcon.setVisibility(View.GONE);
                    }
                    passwordIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_sel"));
                    passwordBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearPasswordIcon.setVisibility(View.GONE);
                    passwordIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_nor"));
                    passwordBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });

        //账号框输入监听
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // hasFocus is checked so that text set while the field is unfocused does not show
                // the clear icon.
                if (s != null && s.length() > 0 && phoneInput.hasFocus()) {
                    clearPhoneIcon.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneIcon.setVisibility(View.GONE);
                }
                // Any edit hides the tips and the find-password link, since they describe the
                // number as it was when the code was requested.
                sendMsgTipsView.setVisibility(View.GONE);
                findPasswordView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //验证码输入框输入监听
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0 && verifyCodeInput.hasFocus()) {
                    clearVerifyCodeIcon.setVisibility(View.VISIBLE);
                } else {
                    clearVerifyCodeIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //密码输入框输入监听
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0 && passwordInput.hasFocus()) {
                    clearPasswordIcon.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Reports onLoginCancelled only on cancel, not on dismiss, so moving to another dialog
        // through dismiss reports no cancellation.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                DyApiImpl.getInstance().onLoginCancelled();
            }
        });

    }

    private void requestVerifyCode(){
        // Trimmed so surrounding spaces do not fail the 11-character check; the trimmed number is
        // what the SMS request and the tip use.
        final String phone = phoneInput.getText().toString().trim();

        if(TextUtils.isEmpty(phone)){
            ToastUtil.showShortToast("请输入手机号码！");
            return;
        }

        if ((!phone.startsWith("1")) || (phone.length() != 11)) {
            ToastUtil.showShortToast("请输入正确的手机号码！");
            return;
        }

        // Both onSuccess and onError close the loading dialog first, so every reply path removes
        // it.
        LoadingDialog.show(getContext());
        ApiClient apiClient = new ApiClient();
        // "register" is the purpose tag sent with this SMS request.
        apiClient.sendSmsCode("register", phone, new HttpCallback<String>() {
            public void onSuccess(String json) {
                LoadingDialog.dismiss();
                String code = ResponseParser.getCode(json);
                if (ResponseParser.isSuccess(json)) {
                    // The timer's first onTick hides the get-code link and shows the seconds view,
                    // so another code cannot be requested until onFinish brings the link back.
                    countDownTimer.start();
                    sendMsgTipsView.setVisibility(View.VISIBLE);
                    findPasswordView.setVisibility(View.GONE);

                    String msg = "已向手机<font color='#ff9900'>"+ phone +"</font>发送短信验证码";
                    sendMsgTipsView.setText(Html.fromHtml(msg));
                    ToastUtil.showShortToast(ResponseParser.getMessage(json));
                }else {
                    // For code 10007 the tip marks the number as already registered and the
                    // find-password link is shown; any other failure only shows the server's error
                    // message and starts no timer.
                    if("10007".equals(code)){
                        String msg = String.format("号码<font color='#FF9600'>%s</font>已经被注册", phone);
                        sendMsgTipsView.setText(Html.fromHtml(msg));
                        sendMsgTipsView.setVisibility(View.VISIBLE);
                        findPasswordView.setVisibility(View.VISIBLE);

                        ToastUtil.showShortToast(ResponseParser.getErrorMessage(json));
                    }else {
                        ToastUtil.showShortToast(ResponseParser.getErrorMessage(json));
                    }
                }
            }

            // Request failures show a message from ErrorParser; the timer is not started, so the
            // user can retry at once.
            public void onError(Throwable error, boolean isOnCallback) {
                LoadingDialog.dismiss();
                ToastUtil.showShortToast(ErrorParser.getErrorMessage(error));
            }
        });
    }

    /**
     * Keeps the protocol row in step with the agreement check in the register click, which uses
     * the same isShowPlatformLogo test.
     */
    private void updateProtocolVisibility() {
        if (DyApiImpl.getInstance().isShowPlatformLogo()) {
            protocolLayout.setVisibility(View.VISIBLE);
        } else {
            protocolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * As an inner class it reaches the dialog's views directly; onCreate sets it to run for
     * MILLIS_IN_FUTURE with ticks every COUNT_DOWN_INTERVAL.
     */
    private class CodeCountDownTimer
            extends CountDownTimer {
        CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            // The null check guards against the timer firing when getVerifyCodeView was never
            // assigned. Dismissing the dialog cancels the timer, so it no longer updates these views.
            if (getVerifyCodeView != null) {
                // Restores the get-code link and hides the tips, so the sent-to notice disappears
                // together with the countdown.
                getVerifyCodeView.setText("获取验证码");
                getVerifyCodeView.setVisibility(View.VISIBLE);
                timeCountView.setVisibility(View.GONE);
                sendMsgTipsView.setVisibility(View.GONE);
                findPasswordView.setVisibility(View.GONE);
            }
        }

        public void onTick(long millisUntilFinished) {
            if (getVerifyCodeView != null) {
                // Integer division drops the remainder, so 59999 ms left shows 59秒.
                String time = millisUntilFinished / 1000L + "秒";
                getVerifyCodeView.setVisibility(View.GONE);
                timeCountView.setVisibility(View.VISIBLE);
                timeCountView.setText(time);
            }
        }
    }

    /**
     * Registration uses the "3" channel tag, and the password is handed to LoginResultCallback
     * together with this dialog, so that callback handles the outcome and the dismissal. DyIdApi
     * register() and the register event are reported only once the server accepts the registration.
     */
    private void register(final String phone, final String verifyCode, final String password){
        LoadingDialog.show(getContext());
        ApiClient apiClient = new ApiClient();
        apiClient.registerByPhone(phone, verifyCode, password, new LoginResultCallback(getActivity(), password, "3", PhoneRegisterDialog.this) {
            @Override
            public void onSuccess(String response) {
                // super.onSuccess runs for every reply, success or not, so LoginResultCallback
                // also handles failures; the registration report here runs before it and only on
                // success.
                if (ResponseParser.isSuccess(response)) {
                    DyIdApi.getApi().register(); //注册
                    AnalyticsEvents.logRegisterEvent();
                }
                super.onSuccess(response);
            }
        });
    }

    /**
     * Builds a new dialog for the activity and shows it through DialogUtil; onCreate then loads
     * the layout and wires the views.
     */
    public static void openRegister(Activity activity){
        DialogUtil.showDialog(activity, new PhoneRegisterDialog(activity));
    }
}
