/*
 * Shows a dialog that binds a phone number to the current account by SMS code. The user first
 * requests a code, and only a success response from the server starts a countdown that swaps the
 * request button for a seconds counter until it ends. The bind button then sends the phone and
 * code, and the dialog closes only when the response is a success. The "next" button closes the
 * dialog, and when the UserSession bind mode is 1 it also exits the game. Focus and text listeners
 * keep the clear icons, field icons and underline colours in step with each field's focus and
 * content.
 */
package com.melvilia.gamesdk.pro.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;

public class BindPhoneDialog extends BaseDialog {

    private EditText phoneEt, codeEt;
    private TextView timeCountTv, getCodeTv;//倒计时
    private TextView nextTv, bindTv, protocolTv;
    private ImageView clearPhoneIv, clearCodeIv;
    /**
     * Created once in initViews and reused for every code request; dismiss cancels it.
     */
    private CodeTimer countDownTimer;
    private android.view.View verticalLine;

    private ImageView  accountIv,pwdIv;
    private View accountBottomLine,pwdBottomLine;

    /**
     * While running, hides getCodeTv and shows timeCountTv with the seconds left; when it finishes
     * it restores the request label and hides the counter, so the user cannot ask for another code
     * mid-countdown.
     */
    private class CodeTimer extends CountDownTimer {

        CodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Skips the view update when getCodeTv is not bound.
            if (getCodeTv != null) {
                getCodeTv.setText("获取验证码");
                getCodeTv.setVisibility(View.VISIBLE);
                timeCountTv.setVisibility(View.GONE);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (getCodeTv != null) {
                // Integer division truncates, so 59,400 ms left shows 59秒 and the last tick under
                // one second would show 0秒.
                String time = (millisUntilFinished / 1000) + "秒";
                getCodeTv.setVisibility(View.GONE);
                timeCountTv.setVisibility(View.VISIBLE);
                timeCountTv.setText(time);
            }
        }
    }

    public BindPhoneDialog(Activity activity) {
        super(activity);
    }

    /**
     * Cancelling before the dialog closes stops pending ticks from changing views of a dialog that
     * is gone.
     */
    @Override
    public void dismiss() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getContext(), "dy_register_bind_phone_layout"));
        setCancelable(false);
        initViews();
        updateNextText();
    }

    private void initViews() {
        phoneEt = (EditText) findId("telephone_et");
        codeEt = (EditText) findId("verify_code_et");
        timeCountTv = (TextView) findId("time_count_tv");
        getCodeTv = (TextView) findId("get_tel_verify_code_tv");
        nextTv = (TextView) findId("next_tv");
        clearPhoneIv = (ImageView) findId("clear_telephone_iv");
        clearCodeIv = (ImageView) findId("clear_verify_code_iv");
        bindTv = (TextView) findId("bind_tv");

        accountIv = (ImageView) findId("account_iv");
        accountBottomLine =  findId("account_bottom_line");
        pwdIv = (ImageView) findId("pwd_iv");
        pwdBottomLine =  findId("pwd_bottom_line");
        protocolTv = (TextView) findId("protocal_tv");
        verticalLine = findId("vertical_line");
        // Built with the countdown length and tick-interval constants, but not started until a
        // code request succeeds.
        countDownTimer = new CodeTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
        getCodeTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Checked without trimming: the number must start with 1 and be exactly 11
                // characters, so an 11-digit string starting with 1 passes and a 10-digit one is
                // rejected.
                String phone = phoneEt.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showShortToast("请输入手机号码！");
                    return;
                }
                if (!phone.startsWith("1") || phone.length() != 11) {
                    ToastUtil.showShortToast("请输入正确的手机号码！");
                    return;
                }
                sendBindCode(phone);
            }
        });
        nextTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Dismiss runs first, which fires the listener given to show. Only in bind mode 1
                // does the game also exit, so in any other mode this is a plain skip.
                dismiss();
                if (UserSession.getInstance().getBindMode() == 1) {
                    DyApiImpl.getInstance().exitGame();
                }
            }
        });
        bindTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                bindPhone();
            }
        });
        clearCodeIv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                codeEt.setText("");
            }
        });
        clearPhoneIv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                phoneEt.setText("");
            }
        });
        protocolTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Opens the protocol page from UrlConfig in the SDK web view activity.
                WebViewActivity.launch(getActivity(), UrlConfig.getInstance().getProtocolUrl());
            }
        });

        phoneEt.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                // The clear icon shows only when the field is focused and already has text; losing
                // focus always hides it.
                if (!hasFocus) {
                    clearPhoneIv.setVisibility(android.view.View.GONE);
                } else {
                    if (phoneEt.getText().length() > 0) {
                        clearPhoneIv.setVisibility(android.view.View.VISIBLE);
                    }
                }


                // Focus switches the phone icon to its selected drawable and the underline to the
                // blue theme colour; without focus both fall back to the normal drawable and grey
                // line colour.
                if (hasFocus) {
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_phone_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_phone_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }

            }
        });

        codeEt.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                // Same rule as the phone field: the clear icon needs both focus and text.
                if (!hasFocus) {
                    clearCodeIv.setVisibility(android.view.View.GONE);
                } else {
                    if (codeEt.getText().length() > 0) {
                        clearCodeIv.setVisibility(android.view.View.VISIBLE);
                    }
                }


                // Highlights the code field's icon and underline while it has focus, mirroring the
                // phone field.
                if (hasFocus) {
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_sel"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_nor"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus is required as well as text, so clearing the field hides the icon, and
                // text set while another field is focused does not show it.
                if (s != null && s.length() > 0 && phoneEt.hasFocus()) {
                    clearPhoneIv.setVisibility(android.view.View.VISIBLE);
                } else {
                    clearPhoneIv.setVisibility(android.view.View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        codeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same visibility rule for the code field's clear icon.
                if (s != null && s.length() > 0 && codeEt.hasFocus()) {
                    clearCodeIv.setVisibility(android.view.View.VISIBLE);
                } else {
                    clearCodeIv.setVisibility(android.view.View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Validates in this order: phone present, phone format, code present. Each failure shows a
     * toast and returns before any network call. The phone and code are trimmed first, unlike the
     * check in the code-request handler.
     */
    private void bindPhone() {
        String phone = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShortToast("请输入手机号码！");
            return;
        }
        if (!phone.startsWith("1") || phone.length() != 11) {
            ToastUtil.showShortToast("请输入正确的手机号码！");
            return;
        }
        String code = codeEt.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShortToast("请输入短信验证码！");
            return;
        }
        // The loading dialog opened here is dismissed on both the success and error paths of the
        // callback.
        LoadingDialog.show(getActivity());
        new ApiClient().bindPhone(phone, code, new HttpCallback<String>() {
            @Override
            public void onSuccess(String data) {
                LoadingDialog.dismiss();
                // A success status in the response body closes this dialog, which also cancels the
                // timer and fires the dismiss listener. Any other status keeps the dialog open and
                // shows the server's error message.
                if (ResponseParser.isSuccess(data)) {
                    BindPhoneDialog.this.dismiss();
                    ToastUtil.showShortToast("绑定成功");
                } else {
                    ToastUtil.showShortToast(ResponseParser.getErrorMessage(data));
                }
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                LoadingDialog.dismiss();
                ToastUtil.showShortToast(ErrorParser.getMessage(e));
            }
        });
    }

    /**
     * Sets the label to match what the next button does: in bind mode 1 it reads "exit game",
     * otherwise "maybe next time".
     */
    private void updateNextText() {
        if (UserSession.getInstance().getBindMode() == 1) {
            nextTv.setText("退出游戏");
        } else {
            nextTv.setText("下次再说");
        }
    }

    /**
     * The listener is attached before DialogUtil shows the dialog, so it runs on every dismissal,
     * whether from a successful bind or from the next button.
     */
    public static void show(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = new BindPhoneDialog(activity);
        dialog.setOnDismissListener(dismissListener);
        DialogUtil.showDialog(activity, dialog);
    }

    /**
     * The countdown starts only when the server reports success. A failed or errored send leaves
     * the request button usable, so the user can retry at once.
     */
    private void sendBindCode(String phone) {
        LoadingDialog.show(getContext());
        HttpCallback<String> callback = new HttpCallback<String>() {

            @Override
            public void onSuccess(String data) {
                LoadingDialog.dismiss();
                if (ResponseParser.isSuccess(data)) {
                    // Starting the shared timer here begins the button lockout from the moment the
                    // server accepts the send.
                    countDownTimer.start();
                    ToastUtil.showShortToast(ResponseParser.getMessage(data));
                } else {
                    ToastUtil.showShortToast(ResponseParser.getErrorMessage(data));
                }
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                LoadingDialog.dismiss();
                ToastUtil.showShortToast(ErrorParser.getMessage(e));
            }
        };

        // The "binding" type tells sendSmsCode which SMS purpose this code serves; bindPhone later
        // submits the code the user enters.
        new ApiClient().sendSmsCode("binding", phone, callback);
    }
}
