/*
 * Lets a user reset a password by SMS: they enter an 11-character phone number starting with 1,
 * request a verification code, then submit the code with a new password. requestVerifyCode and
 * resetPassword each check the fields in order, show a loading dialog, call ApiClient and hide the
 * loading dialog in both callbacks. A successful code request starts the shared ResendTimer, which
 * swaps the get-code button for a countdown until it finishes, and dismiss cancels that timer. A
 * successful reset writes the new password to UserInfoDao for that phone and returns to
 * AccountLoginDialog. The remaining listeners manage clear icons, focus highlighting, password
 * visibility and navigation to other dialogs.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.register.QuickRegisterDialog;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

/**
 * 找回密码
 */

public class ForgetPasswordDialog extends BaseDialog {
    private EditText accountEt, verifyCodeEt, passwordEt;
    private ImageView backIv, eyeIv;
    private TextView getCodeTv, timeCountTv, sendMsgTipsTv, registerTv, quickRegisterTv, accountLoginTv;
    /**
     * Created in onCreate, started by a successful code request and cancelled in dismiss. It is
     * null only before onCreate has run, hence the check in dismiss.
     */
    private ResendTimer resendTimer;
    private ImageView clearAccountIv, clearVerifyCodeIv, clearPasswordIv;
    private ImageView accountIv, verifyCodeIv, pwdIv;
    private View accountBottomLine, pwdBottomLine, verifyCodeBottomLine;
    /**
     * Optional prefill for the phone field. When it is null or empty the field keeps whatever the
     * layout gives it.
     */
    private String phoneNumber;

    /**
     * Only stores the arguments. Views do not exist until onCreate, so the phone number is applied
     * later in initViews.
     */
    public ForgetPasswordDialog(Activity context, String phoneNumber) {
        super(context);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void dismiss() {
        // Cancelling stops pending onTick and onFinish callbacks, which would otherwise keep
        // updating this dialog's views after it has closed.
        if (resendTimer != null) resendTimer.cancel();
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getContext(), "dy_login_forget_pwd_layout"));
        // The back key and outside touches do not close the dialog. The user leaves through the
        // back arrow or the login and register links, each of which opens another dialog first.
        setCancelable(false);
        // The timer ticks once a second for ninety seconds before onFinish restores the get-code
        // button. It is created here but not started until a code is sent successfully.
        resendTimer = new ResendTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
        initViews();
    }

    /**
     * Looks up each view by resource name through findId, then wires the listeners. It must run
     * after setContentView, because the lookups read the inflated layout.
     */
    private void initViews() {
        accountEt = findId("telephone_et");
        verifyCodeEt = findId("verify_code_et");
        passwordEt = findId("password_et");
        getCodeTv = findId("get_tel_verify_code_tv");
        timeCountTv = findId("time_count_tv");
        registerTv = findId("register_tv");
        sendMsgTipsTv = findId("send_msg_tips_tv");
        eyeIv = findId("eye_iv");
        backIv = findId("back_iv");
        clearAccountIv = findId("clear_username_iv");
        clearVerifyCodeIv = findId("clear_verify_code_iv");
        clearPasswordIv = findId("clear_password_iv");
        accountIv = findId("account_iv");
        accountBottomLine = findId("account_bottom_line");
        pwdIv = findId("pwd_iv");
        pwdBottomLine = findId("pwd_bottom_line");
        verifyCodeIv = findId("verify_code_iv");
        verifyCodeBottomLine = findId("verify_code_bottom_line");
        accountLoginTv = findId("account_login_tv");
        quickRegisterTv = findId("quick_register_tv");

        if (!TextUtils.isEmpty(phoneNumber)) {
            accountEt.setText(phoneNumber);
            // Puts the cursor after the prefilled number, so typing appends to it.
            accountEt.setSelection(phoneNumber.length());
        }
        getCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        accountLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next dialog is shown before this one is dismissed. dismiss also cancels any
                // countdown that is still running.
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });

        quickRegisterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickRegisterDialog.show(getActivity());
                dismiss();
            }
        });
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });

        eyeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches passwordEt between hidden and shown text and swaps eyeIv between the
                // two drawables passed here.
                CommonUtils.togglePasswordVisibility(passwordEt, eyeIv,
                        ResourceIds.getDrawableId(getActivity(), "dy_sdk_register_eye_open_icon"),
                        ResourceIds.getDrawableId(getActivity(), "dy_sdk_register_eye_close_icon"));
            }
        });

        registerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button submits the form: it runs the password reset and does not register
                // anything.
                resetPassword();
            }
        });

        getCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        clearAccountIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the TextWatcher below, which sees length 0 and hides
                // this clear icon again.
                accountEt.setText("");
            }
        });

        clearPasswordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEt.setText("");
            }
        });

        clearVerifyCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCodeEt.setText("");
            }
        });

        accountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus shows the clear icon only when there is text, and highlights the
                // field icon and underline in blue. Losing focus always hides the clear icon and
                // restores the grey style. The code and password fields below follow the same
                // pattern.
                if (hasFocus) {
                    if (accountEt.getText().length() > 0) {
                        clearAccountIv.setVisibility(View.VISIBLE);
                    } else {
                        clearAccountIv.setVisibility(View.GONE);
                    }
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearAccountIv.setVisibility(View.GONE);
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });

        verifyCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (verifyCodeEt.getText().length() > 0) {
                        clearVerifyCodeIv.setVisibility(View.VISIBLE);
                    } else {
                        clearVerifyCodeIv.setVisibility(View.GONE);
                    }
                    verifyCodeIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_sel"));
                    verifyCodeBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearVerifyCodeIv.setVisibility(View.GONE);
                    verifyCodeIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_nor"));
                    verifyCodeBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });

        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (passwordEt.getText().length() > 0) {
                        clearPasswordIv.setVisibility(View.VISIBLE);
                    } else {
                        clearPasswordIv.setVisibility(View.GONE);
                    }
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_sel"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearPasswordIv.setVisibility(View.GONE);
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_nor"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });

        accountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The hasFocus test keeps the icon hidden when the text changes in an unfocused
                // field. Together with the focus listener, this keeps the icon visible only while
                // the field both has focus and is non-empty.
                if (charSequence != null && charSequence.length() > 0 && accountEt.hasFocus()) {
                    clearAccountIv.setVisibility(View.VISIBLE);
                } else {
                    clearAccountIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        verifyCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence != null && charSequence.length() > 0 && verifyCodeEt.hasFocus()) {
                    clearVerifyCodeIv.setVisibility(View.VISIBLE);
                } else {
                    clearVerifyCodeIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence != null && charSequence.length() > 0 && passwordEt.hasFocus()) {
                    clearPasswordIv.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void requestVerifyCode() {
        // Read untrimmed, so spaces count toward the 11 characters.
        final String phone = accountEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShortToast("请输入手机号码！");
        } else if (!phone.startsWith("1") || phone.length() != 11) {
            ToastUtil.showShortToast("请输入正确的手机号码！");
        } else {
            // Shown before the call and hidden as the first step of both callbacks, so the request
            // never leaves it on screen.
            LoadingDialog.show(getContext());
            // "findPasswd" is the purpose passed to sendSmsCode; the same endpoint is
            // presumably used with other values for other flows. The loading dialog shown above is
            // hidden on both success and error, so it never outlives the request.
            new ApiClient().sendSmsCode("findPasswd", phone, new HttpCallback<String>() {

                @Override
                public void onSuccess(String result) {

                    LoadingDialog.dismiss();
                    // A response can arrive on onSuccess yet carry a failure. Only isSuccess
                    // starts the countdown, so after a failure the get-code button stays available
                    // for another try.
                    if (ResponseParser.isSuccess(result)) {
                        // From its first tick the timer hides getCodeTv, which blocks another
                        // request until onFinish brings the button back.
                        resendTimer.start();
                        sendMsgTipsTv.setVisibility(View.VISIBLE);
                        // The masked number is wrapped in an orange font tag and rendered through
                        // Html.fromHtml. The surrounding text says that an SMS verification code
                        // was sent to that phone.
                        String msg = "已向手机<font color='#ff9900'>"
                                + CommonUtils.maskPhoneNumber(phone) + "</font>发送短信验证码";
                        sendMsgTipsTv.setText(Html.fromHtml(msg));
                        // Shows the server's own success message rather than fixed text.
                        ToastUtil.showShortToast(ResponseParser.getMessage(result));
                    } else {
                        ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                    }

                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    LoadingDialog.dismiss();
                    ToastUtil.showShortToast(ErrorParser.getErrorMessage(e));
                }
            });
        }
    }

    private void resetPassword() {
        final String phone = accountEt.getText().toString();
        final String verifyCode = verifyCodeEt.getText().toString();
        // Only the password is trimmed, while phone and code are used exactly as typed. For
        // example, " abc " is sent as "abc".
        final String password = passwordEt.getText().toString().trim();
        // Checks run in a fixed order and only the first failure is shown as a toast. No request
        // is sent until the phone, code and password are all non-empty. The password gets no
        // length or strength check here; it is trimmed as account login trims it.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShortToast("请输入手机号码！");
        } else if (!phone.startsWith("1") || phone.length() != 11) {
            ToastUtil.showShortToast("请输入正确的手机号码！");
        } else if (TextUtils.isEmpty(verifyCode)) {
            // Each toast ends the method, so at most one problem is reported per tap.
            ToastUtil.showShortToast("请输入验证码！");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showShortToast("请输入密码！");
        } else {
            LoadingDialog.show(getContext());
            // The trimmed password is sent, and on success the same trimmed value is stored
            // locally.
            new ApiClient().resetPassword(phone, verifyCode, password, new HttpCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LoadingDialog.dismiss();
                    if (ResponseParser.isSuccess(result)) {
                        ToastUtil.showShortToast("修改成功");
                        // Keeps the locally saved password for this phone in step with the one
                        // just set on the server, keyed by the phone number as entered.
                        UserInfoDao.getInstance(getContext()).updatePassword(phone, password);
                        // Returns to account login before dismissing, and dismiss also cancels any
                        // countdown still running.
                        AccountLoginDialog.show(getActivity());
                        dismiss();
                    } else {
                        ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                    }
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    // The dialog stays open with everything still entered, so the user can submit
                    // again.
                    LoadingDialog.dismiss();
                    ToastUtil.showShortToast(ErrorParser.getErrorMessage(e));
                }
            });
        }
    }

    /**
     * An inner class, so its callbacks reach the dialog's views directly. A single instance is
     * created per onCreate and started again by each successful code request.
     */
    private class ResendTimer extends CountDownTimer {

        ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The views are assigned in initViews, which runs right after the timer is created.
            // This guard therefore only matters if a callback arrives before that.
            if (null != getCodeTv) {
                getCodeTv.setText("获取验证码");
                getCodeTv.setVisibility(View.VISIBLE);
                timeCountTv.setVisibility(View.GONE);
                // The sent-to tip is hidden together with the countdown, and the get-code button
                // comes back for a new request.
                sendMsgTipsTv.setVisibility(View.GONE);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (null != getCodeTv) {
                // Integer division drops the fraction, so 59400 ms left shows as 59秒 and 1999 ms
                // shows as 1秒.
                String remainTime = millisUntilFinished / 1000 + "秒";
                getCodeTv.setVisibility(View.GONE);
                timeCountTv.setVisibility(View.VISIBLE);
                timeCountTv.setText(remainTime);
            }
        }
    }

    /**
     * Static entry point that hands a new instance to DialogUtil.showDialog. phoneNumber may be
     * null or empty, in which case no prefill happens.
     */
    public static void show(final Activity context, String phoneNumber) {
        DialogUtil.showDialog(context, new ForgetPasswordDialog(context, phoneNumber));
    }


}
