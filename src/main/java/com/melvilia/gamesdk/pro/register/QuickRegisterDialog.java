/*
 * Shows a quick-registration form filled with a generated username and password, which the user
 * may edit before submitting them through ApiClient.register. onCreate looks up views and wires
 * listeners in initViews, then calls fillInputs, so the generated text passes through the text
 * watchers. initialUsername and initialPassword are shared between fillInputs and those watchers,
 * which hide the red tips background once either field differs from its generated value. On
 * success a callback chained behind LoginResultCallback records the registration, stores the login
 * data and opens RegisterSuccessDialog with the same credentials. Other controls switch to the
 * phone or account login dialogs and dismiss this one.
 */
package com.melvilia.gamesdk.pro.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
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
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.login.LoginWithPhoneDialog;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;

public class QuickRegisterDialog extends BaseDialog {

    private EditText usernameEt;

    private EditText passwordEt;

    private TextView quickRegisterTv;

    private ImageView clearUsernameIv, clearPasswordIv;

    /**
     * Starts as the layout sets it; the watchers can only hide it, and nothing here shows it
     * again.
     */
    private View redTipsBg;

    /**
     * Set by fillInputs before the fields are filled; each text watcher compares its field's
     * current text against these values.
     */
    private String initialUsername, initialPassword;

    private CheckBox agreeCheck;

    private TextView protocolTv;

    private TextView accountLoginTv, phoneLoginTv;

    private ImageView accountIv;

    private View accountBottomLine;

    private ImageView pwdIv;

    private View pwdBottomLine;

    private ImageView backIv;

    private View protocolLayout;

    private int tipsState = 0;

    public QuickRegisterDialog(Activity context) {
        super(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getContext(), "dy_register_quick_activity"));
        // Back and outside taps cannot cancel, so the cancel listener below runs only if cancel()
        // is called in code; the buttons here close the dialog with dismiss(), which does not
        // trigger it.
        setCancelable(false);
        // initViews must run first, since fillInputs writes into the views it looks up and relies
        // on the watchers it registers.
        initViews();
        fillInputs();
    }

    private void initViews() {
        usernameEt = findId("username_et");
        passwordEt = findId("password_et");
        quickRegisterTv = findId("quick_register_tv");
        clearUsernameIv = findId("clear_username_iv");
        clearPasswordIv = findId("clear_password_iv");
        redTipsBg = findId("dy_register_red_tips_bg");
        accountIv = findId("account_iv");
        accountBottomLine = findId("account_bottom_line");
        pwdIv = findId("pwd_iv");
        pwdBottomLine = findId("pwd_bottom_line");
        protocolTv = findId("protocal_tv");
        agreeCheck = findId("agree_ck");
        accountLoginTv=findId("account_login_tv");
        phoneLoginTv=findId("phone_login_tv");
        backIv=findId("back_iv");
        protocolLayout=findId("protocol_layout");
        // Opens the phone login dialog before dismissing this one, so the next screen is already
        // queued when this one closes.
        phoneLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginWithPhoneDialog.show(getActivity());
                dismiss();
            }
        });
        accountLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        // Back leads to the account login dialog, the same target as accountLoginTv.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        quickRegisterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a field holding only spaces counts as empty and
                // stops here with a toast.
                final String username = usernameEt.getText().toString().trim();
                final String password = passwordEt.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtil.showShortToast("账号不能为空");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.showShortToast("密码不能为空");
                    return;
                }
                // The agreement check applies only when isShowPlatformLogo is true, the same
                // condition under which fillInputs shows the protocol layout. Confirming the
                // prompt ticks the box and registers with the values read above. No action is
                // passed for the second button. When the logo flag is false, registration goes
                // ahead without looking at the box.
                if (!agreeCheck.isChecked() && DyApiImpl.getInstance().isShowPlatformLogo()) {
                    DialogUtil.showConfirmDialog(getActivity(), "您尚未同意云帆平台用户服务协议", "确定", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            agreeCheck.setChecked(true);
                            register(username, password);
                        }
                    }, null);
                } else {
                    register(username, password);
                }

            }
        });
        protocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launch(getActivity(), UrlConfig.getInstance().getProtocolUrl());
            }
        });
        clearUsernameIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameEt.setText("");
            }
        });
        clearPasswordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEt.setText("");
            }
        });
        // The clear icon shows only while the field has focus and holds text. Focus switches the
        // field icon to its selected drawable and the underline to blue; losing focus restores the
        // normal drawable and grey.
        usernameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearUsernameIv.setVisibility(View.GONE);
                } else if (usernameEt.getText().length() > 0) {
                    clearUsernameIv.setVisibility(View.VISIBLE);
                }
                if (hasFocus) {
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearPasswordIv.setVisibility(View.GONE);
                } else if (passwordEt.getText().length() > 0) {
                    clearPasswordIv.setVisibility(View.VISIBLE);
                }
                if (hasFocus) {
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_sel"));
                    pwdBottomLine.setBackgroundColor(getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_nor"));
                    pwdBottomLine.setBackgroundColor(getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        usernameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText calls in fillInputs and the clear
                // buttons, so the clear icon tracks whether the field is empty.
                if (s != null && s.length() > 0) {
                    clearUsernameIv.setVisibility(View.VISIBLE);
                } else {
                    clearUsernameIv.setVisibility(View.GONE);
                }

                // Any text other than the generated username hides the tips. Typing the exact
                // generated value back does not bring them back.
                if (null == s || !s.toString().equals(initialUsername)) {
                    redTipsBg.setVisibility(View.GONE);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    clearPasswordIv.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordIv.setVisibility(View.GONE);
                }

                // The password field follows the same rule against initialPassword, and hides the
                // same shared tips view.
                if (null == s || !s.toString().equals(initialPassword)) {
                    redTipsBg.setVisibility(View.GONE);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Reports a cancelled login to DyApiImpl when the dialog is cancelled rather than
        // dismissed.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DyApiImpl.getInstance().onLoginCancelled();
            }
        });
    }

    private void fillInputs() {
        // The initial values are stored before setText, so the watchers see matching text during
        // the fill and leave the tips visible.
        initialUsername = CommonUtils.randomUsername();
        initialPassword = CommonUtils.randomPassword();
        usernameEt.setText(initialUsername);
        passwordEt.setText(initialPassword);
        // Places the cursor after the last character; for a 10-character name the selection index
        // is 10.
        usernameEt.setSelection(usernameEt.getText().length());
        passwordEt.setSelection(passwordEt.getText().length());
        if (DyApiImpl.getInstance().isShowPlatformLogo()) {
            protocolLayout.setVisibility(View.VISIBLE);
        } else {
            protocolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a loading dialog and posts the credentials. LoginResultCallback is given the password,
     * the string "1" and this dialog. setNextCallback attaches a second HttpCallback whose
     * onSuccess receives the response data. That handler reports the registration to DyIdApi, logs
     * the analytics event, and saves the data with saveLoginData, which RegisterSuccessDialog
     * later reads back with getLoginData. It then opens the success dialog with the submitted
     * username and password.
     */
    private void register(final String username, final String password) {
        LoadingDialog.show(getContext(), "正在注册...");
        ApiClient client = new ApiClient();
        LoginResultCallback loginResultCallback = new LoginResultCallback(getActivity(), password, "1", this);
        loginResultCallback.setNextCallback(new HttpCallback<String>() {
            @Override
            public void onSuccess(String data) {
                DyIdApi.getApi().register();
                AnalyticsEvents.logRegisterEvent();
                DyApiImpl.getInstance().saveLoginData(data);
                RegisterSuccessDialog.show(getActivity(), username, password);
            }

            @Override
            public void onError(Throwable error, boolean isOnCallback) {

            }
        });
        client.register(username, password,loginResultCallback);
    }

    /**
     * Creates a new dialog for each call and hands it to DialogUtil to display.
     */
    public static void show(Activity context) {
        DialogUtil.showDialog(context, new QuickRegisterDialog(context));
    }
}
