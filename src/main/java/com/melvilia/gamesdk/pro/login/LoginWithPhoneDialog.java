/*
 * Shows a login dialog where the user enters a mobile number, requests an SMS code and signs in
 * with that code. onCreate loads the layout, initViews binds the views and their listeners, and
 * loadLastAccount fills in the stored number and prepares the drop-down of saved numbers. That
 * drop-down shares accountList with an adapter that showAccountList builds the first time it is
 * opened. The code button calls sendVerifyCode, which starts a countdown only on success; the
 * login button runs onLoginClick's checks before login hands the request to LoginResultCallback,
 * and dismiss stops any running countdown.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.register.QuickRegisterDialog;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.login2.PhoneListAdapter;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机动态密码登录的页面
 */
public class LoginWithPhoneDialog extends BaseDialog {

    private static final String TAG = "LoginWithPhoneActivity";
    // 快速注册
    private TextView quickRegisterView;
    // 手机号码
    private EditText telephoneEdit;
    // 动态密码/验证码
    private EditText verifyCodeEdit;
    // 倒计时显示
    private TextView timeCountView;
    // 获取验证码
    private TextView getTelVerifyCodeView;
    // 登录按钮
    private TextView playGameView;
    // 使用账号登陆
    private TextView accountLoginView;
    // 清除手机号码
    private ImageView clearTelephoneIcon;
    // 清除验证码
    private ImageView clearVerifyCodeIcon;
    // 切换到账号登录的区域
    private View quickPlayGameLayout;
    // 帐号icon
    private ImageView accountIcon;
    /**
     * Underline of the phone row; the phone field's focus listener switches it between the blue
     * and grey theme colors.
     */
    private View accountBottomLine;
    /**
     * Icon of the code row, swapped between selected and normal drawables when verifyCodeEdit
     * gains or loses focus.
     */
    private ImageView pwdIcon;
    private View pwdBottomLine;
    // 平台用户协议
    private TextView protocolView;
    // 平台用户协议的复选框
    private CheckBox agreeProtocolCheck;
    /**
     * Toggle for the saved-number list; it shows a down arrow while the list is hidden and an up
     * arrow while it is open.
     */
    private ImageView arrowDownIcon;
    private View verticalLine;
    // 账号列表
    private ListView listView;
    /**
     * Created only when the list is first opened, so it is null until then; showAccountList checks
     * for null before using it.
     */
    private AccountAdapter accountAdapter;
    /**
     * The same list object is handed to the adapter, so removals made here show in the list after
     * notifyDataSetChanged.
     */
    private List<AccountInfo> accountList = new ArrayList<>();
    // 返回按钮
    private ImageView backIcon;
    // 登陆协议整体
    private View protocolLayout;
    // 倒数计时器
    private CodeCountDownTimer countDownTimer;

    /**
     * The activity is kept by BaseDialog and returned by getActivity(), which the listeners use to
     * open the next dialog or page.
     */
    public LoginWithPhoneDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void dismiss() {
        // Stops pending ticks, so the timer does not keep updating views after the dialog has
        // closed; every path that switches to another dialog goes through here.
        if (countDownTimer != null) countDownTimer.cancel();
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime, so a layout missing from the host resources
        // yields an id that setContentView cannot load.
        int resId = ResourceIds.getLayoutId(getContext(), "dy_login_with_telephone_activity");
        setContentView(resId);
        // With the dialog not cancelable, the back key and outside taps do not close it; the user
        // must leave through one of the buttons.
        setCancelable(false);
        // initViews must run after setContentView, because findId searches the loaded layout, and
        // before loadLastAccount, which uses the fields it assigns.
        initViews();
        loadLastAccount();
    }

    /**
     * 加载本地数据库历史账号，然后设置到登陆框上
     */
    private void loadLastAccount() {
        UserInfoDao userInfoDao = UserInfoDao.getInstance(getContext());
        // Only the first entry is put into the phone field; the whole list is kept for the
        // drop-down. A null or empty result leaves the field blank and hides the arrow.
        List<AccountInfo> list = userInfoDao.listAccountsWithPhone(null);
        if (list != null && list.size() > 0) {
            AccountInfo accountInfo = list.get(0);
            telephoneEdit.setText(accountInfo.getPhoneNum());
            arrowDownIcon.setVisibility(View.VISIBLE);
            // The divider is hidden here in both branches; only onItemDelete sets it visible
            // again.
            verticalLine.setVisibility(View.GONE);
            accountList.clear();
            accountList.addAll(list);
        } else {
            arrowDownIcon.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
        }
        // The same flag controls whether onLoginClick requires the agreement checkbox, so the
        // checkbox is enforced only when it is on screen.
        if (DyApiImpl.getInstance().isShowPlatformLogo()) {
            protocolLayout.setVisibility(View.VISIBLE);
        } else {
            protocolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化UI控件
     */
    private void initViews() {
        quickRegisterView = (TextView) findId("quick_register_tv");

        telephoneEdit = (EditText) findId("telephone_et");

        verifyCodeEdit = (EditText) findId("verify_code_et");

        timeCountView = (TextView) findId("time_count_tv");

        getTelVerifyCodeView = (TextView) findId("get_tel_verify_code_tv");

        playGameView = (TextView) findId("play_game_tv");

        accountLoginView = (TextView) findId("account_login_tv");

        clearTelephoneIcon = (ImageView) findId("clear_telephone_iv");

        clearVerifyCodeIcon = (ImageView) findId("clear_verify_code_iv");

        quickPlayGameLayout = findId("quick_play_game_layout");

        accountIcon = (ImageView) findId("account_iv");

        accountBottomLine = findId("account_bottom_line");

        pwdIcon = (ImageView) findId("pwd_iv");

        pwdBottomLine = findId("pwd_bottom_line");

        protocolView = (TextView) findId("protocal_tv");

        agreeProtocolCheck = (CheckBox) findId("agreen_protrocal_ck");

        arrowDownIcon = (ImageView) findId("arrow_down_iv");

        verticalLine = findId("vertical_line");

        listView = (ListView) findId("list_view");

        backIcon = (ImageView) findId("back_iv");

        protocolLayout = findId("protocol_layout");

        // One timer instance serves the whole life of the dialog; sendVerifyCode starts it and
        // dismiss cancels it.
        countDownTimer = new CodeCountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
        getTelVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is not trimmed here, unlike in onLoginClick, so spaces count toward the
                // length check.
                String phone = telephoneEdit.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showShortToast("请输入手机号码！");
                    return;
                }
                // A number is accepted only if it starts with "1" and is exactly 11 characters
                // long; for example "13800000000" passes, while the ten-character "1380000000"
                // gets the error toast.
                if (phone.startsWith("1") && phone.length() == 11) {
                    sendVerifyCode(phone);
                } else {
                    ToastUtil.showShortToast("请输入正确的手机号码！");
                }
            }
        });
        quickRegisterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each navigation handler opens the next dialog first and then dismisses this one,
                // which also cancels the countdown.
                QuickRegisterDialog.show(getActivity());
                dismiss();
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginChooseDialog.show(getActivity());
                dismiss();
            }
        });
        playGameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClick();
            }
        });
        accountLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        clearVerifyCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCodeEdit.setText("");
            }
        });
        clearTelephoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telephoneEdit.setText("");
            }
        });
        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.launch(getActivity(), UrlConfig.getInstance().getProtocolUrl());
            }
        });
        telephoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The clear icon is shown only when the field has focus and is not empty; the text
                // watcher below applies the same rule as the user types.
                if (!hasFocus) {
                    clearTelephoneIcon.setVisibility(View.GONE);
                } else if (telephoneEdit.getText().length() > 0) {
                    clearTelephoneIcon.setVisibility(View.VISIBLE);
                }
                // Focus also recolors the row: the selected drawable and blue underline while
                // focused, the normal drawable and grey line otherwise.
                if (hasFocus) {
                    accountIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_phone_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources()
                        .getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    accountIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_phone_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources()
                        .getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        verifyCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Applies the same show-only-when-focused-and-non-empty rule to the code field's
                // clear icon.
                if (!hasFocus) {
                    clearVerifyCodeIcon.setVisibility(View.GONE);
                } else if (verifyCodeEdit.getText().length() > 0) {
                    clearVerifyCodeIcon.setVisibility(View.VISIBLE);
                }
                if (hasFocus) {
                    pwdIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_sel"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources()
                        .getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    pwdIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_nor"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources()
                        .getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        telephoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Checking hasFocus keeps text set by code, such as loadLastAccount or picking a
                // saved number, from showing the clear icon on an unfocused field.
                if (charSequence != null && charSequence.length() > 0 && telephoneEdit.hasFocus()) {
                    clearTelephoneIcon.setVisibility(View.VISIBLE);
                } else {
                    clearTelephoneIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if (charSequence != null && charSequence.length() > 0 && verifyCodeEdit.hasFocus()) {
                    clearVerifyCodeIcon.setVisibility(View.VISIBLE);
                } else {
                    clearVerifyCodeIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        quickPlayGameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        arrowDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the list only resets the arrow; opening it refreshes the adapter first
                // so deletions and the current selection are shown.
                if (listView.getVisibility() == View.VISIBLE) {
                    listView.setVisibility(View.GONE);
                    arrowDownIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                } else {
                    showAccountList();
                    // This runs on every open, after showAccountList, so the list is sized to the
                    // current numbers: its rows' height, at most four rows.
                    PhoneListAdapter.adjustListViewHeight(listView);
                    listView.setVisibility(View.VISIBLE);
                    arrowDownIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_up_icon"));
                }
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reports to the SDK that login was abandoned. The back key does not fire this
                // because the dialog is not cancelable; it runs only when cancel() is called.
                DyApiImpl.getInstance().onLoginCancelled();
            }
        });
    }

    /**
     * 点击登陆的操作
     */
    private void onLoginClick() {
        // Trimmed before checking, so " 13800000000 " counts as the 11-character number.
        final String account = telephoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showShortToast("请输入手机号码！");
            return;
        }
        if (account.startsWith("1") && account.length() == 11) {
            final String code = verifyCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showShortToast("请输入短信验证码！");
                return;
            }
            // 是否勾选协议验证
            if (!agreeProtocolCheck.isChecked() && DyApiImpl.getInstance().isShowPlatformLogo()) {
                DialogUtil.showConfirmDialog(getActivity(), "您尚未同意平台用户服务协议", "确定", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agreeProtocolCheck.setChecked(true);
                        login(account, code);
                    }
                }, null);

                return;
            }
            // Reached only when the number has the right form, a code has been entered, and the
            // agreement is checked or not shown.
            login(account, code);
        } else {
            ToastUtil.showShortToast("请输入正确的手机号码！");
        }
    }

    /**
     * 显示账号列表
     */
    private void showAccountList() {
        // The adapter and its listener are set up once; later opens only refresh it, since it
        // already holds accountList.
        if (accountAdapter == null) {
            accountAdapter = new AccountAdapter(getActivity(), accountList, 1);
            listView.setAdapter(accountAdapter);
            accountAdapter.setOnAccountItemListener(new AccountAdapter.OnAccountItemListener() {
                @Override
                public void onItemSelected(int position, AccountInfo accountInfo) {
                    // Moves the cursor to the end of the chosen number, then closes the list and
                    // resets the arrow.
                    telephoneEdit.setText(accountInfo.getPhoneNum());
                    telephoneEdit.setSelection(telephoneEdit.getText().length());
                    listView.setVisibility(View.GONE);
                    arrowDownIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                }

                @Override
                public void onItemDelete(int position, AccountInfo accountInfo) {
                    // If the deleted number is the one in the field, the field is cleared so a
                    // removed account is not left filled in.
                    String tel = accountInfo.getPhoneNum();
                    if (tel.equals(telephoneEdit.getText().toString())) {
                        telephoneEdit.setText("");
                    }
                    // The account is removed from storage and from the shared in-memory list, so
                    // it does not return when the list is reopened or the dialog is shown again.
                    UserInfoDao.getInstance(getContext()).removeAccount(accountInfo);
                    accountList.remove(accountInfo);
                    listView.setVisibility(View.GONE);
                    // With no saved numbers left, the arrow is hidden so an empty list cannot be
                    // opened.
                    if (accountList.size() > 0) {
                        arrowDownIcon.setVisibility(View.VISIBLE);
                        verticalLine.setVisibility(View.VISIBLE);
                    } else {
                        arrowDownIcon.setVisibility(View.GONE);
                        verticalLine.setVisibility(View.GONE);
                    }
                    arrowDownIcon.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                }
            });
        } else {
            accountAdapter.notifyDataSetChanged();
        }
        // Passes the number currently in the field to the adapter on every open, so the match
        // reflects the latest edits.
        accountAdapter.setSelectedAccount(telephoneEdit.getText().toString());
    }

    public static void show(Activity activity) {
        // Entry point for other dialogs: it builds a fresh instance each time, so no view state
        // carries over from an earlier one.
        DialogUtil.showDialog(activity, new LoginWithPhoneDialog(activity));
    }

    /**
     * 发送登录验证码
     *
     * @param phone 手机号码
     */
    private void sendVerifyCode(String phone) {
        // The loading dialog is closed in both callbacks, on a success or failure response and on
        // a request error.
        LoadingDialog.show(getContext());
        ApiClient apiClient = new ApiClient();
        apiClient.sendSmsCode("login", phone, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss();
                // The countdown starts only when the response reports success; on failure the code
                // button stays usable and the server's error message is shown.
                if (ResponseParser.isSuccess(result)) {
                    countDownTimer.start();
                    ToastUtil.showShortToast(ResponseParser.getMessage(result));
                } else {
                    String errMsg = ResponseParser.getErrorMessage(result);
                    ToastUtil.showShortToast(errMsg);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                LoadingDialog.dismiss();
                // Errors from the request are turned into a message for the user; nothing is
                // retried.
                String errMsg = ErrorParser.getErrorMessage(throwable);
                ToastUtil.showShortToast(errMsg);
            }
        });
    }

    /**
     * 登录方法实现
     *
     * @param account 手机号码
     * @param code    短信验证码
     */
    private void login(String account, String code) {
        // The loading dialog is shown here but not closed in this method; the callback is given
        // the activity and this dialog to handle the result.
        LoadingDialog.show(getContext());
        ApiClient apiClient = new ApiClient();

        apiClient.loginByPhone(account, code, new LoginResultCallback(getActivity(), "", "3", this));
    }

    /**
     * 倒计时计时器
     */
    private class CodeCountDownTimer extends CountDownTimer {

        CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the code button and hides the countdown text so the user can request a new
            // code.
            if (getTelVerifyCodeView != null) {
                getTelVerifyCodeView.setText("获取验证码");
                getTelVerifyCodeView.setVisibility(View.VISIBLE);
                timeCountView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // While the timer runs, the code button is hidden, so another request cannot be sent
            // until onFinish shows it again.
            if (getTelVerifyCodeView != null) {
                // Integer division drops the fraction: with 59400 ms left the text reads "59秒",
                // and with 999 ms left it reads "0秒".
                String remainTime = String.valueOf(millisUntilFinished / 1000) + "秒";
                getTelVerifyCodeView.setVisibility(View.GONE);
                timeCountView.setVisibility(View.VISIBLE);
                timeCountView.setText(remainTime);
            }
        }
    }
}
