/*
 * Shows the username and password login dialog, pre-filled from accounts stored on the device,
 * with switches to phone login, WeChat login or quick register, and to a forgot-password dialog.
 * onCreate binds the views first, because fillLastAccount and bindListeners both use the view
 * fields. fillLastAccount loads the saved accounts into the shared accounts list.
 * showAccountDropdown later wraps that same list in an adapter that is built once and then reused.
 * The login button checks the input and hands the request to ApiClient with a LoginResultCallback,
 * which handles the result and closes this dialog on success. Cancelling the dialog reports a
 * cancelled login to DyApiImpl.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.login2.MobLoginHelper;
import com.melvilia.gamesdk.pro.login2.PhoneListAdapter;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.register.QuickRegisterDialog;
import com.melvilia.gamesdk.pro.util.AccountUtils;
import com.melvilia.gamesdk.pro.util.DensityUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountLoginDialog extends BaseDialog {
    private TextView playGameTv, phoneLoginTv, quickRegisterTv,forgetPasswordTv;
    private ImageView clearUsernameIv,clearPasswordIv,arrowDownIv;
    private EditText usernameEdit, passwordEdit;
    private ListView accountListView;
    /**
     * Shared by fillLastAccount, which fills it, and the dropdown adapter, which is given this
     * same list. It is therefore changed in place with clear, addAll and remove, and never
     * replaced.
     */
    private List<AccountInfo> accounts = new ArrayList<>();
    /**
     * Stays null until the dropdown is first opened, and is created then.
     */
    private AccountAdapter accountAdapter;
    private View titleBarLayout, logoTopLayout;

    private View accountBottomLine, pwdBottomLine,verticalLine;
    private ImageView accountIv, pwdIv;

    public AccountLoginDialog(Activity ctx) {
        super(ctx);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime through ResourceIds.
        setContentView(ResourceIds.getLayoutId(getContext(), "dy_login_with_account_activity"));
        // Views must be bound before fillLastAccount and bindListeners use them.
        findViews();
        // The fields are filled before the listeners are attached. The username TextWatcher, which
        // clears the password, is not active yet, so it cannot wipe the pre-filled password.
        fillLastAccount();
        bindListeners();
    }

    private void bindListeners() {
        playGameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so a password made only of spaces counts as empty.
                String username = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtil.showShortToast("请输入用户名");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.showShortToast("请输入密码");
                    return;
                }
                // The length is checked after trimming. For example, "abc12 " trims to 5
                // characters and is rejected, while exactly 6 characters passes.
                if(password.length()<6){
                    ToastUtil.showShortToast("密码至少需要6位以上");
                    return;
                }
                doLogin(username, password);
            }
        });
        phoneLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Mob login launches directly only when certification is required and a Mob key
                // is set. Every other case goes through checkAndStartVerify. This dialog closes
                // either way.
                String mobSdkKey = MobLoginHelper.getMobAppKey(getActivity());
                if (DyApiImpl.getInstance().isCertificationRequired() && !TextUtils.isEmpty(mobSdkKey)) {
                    MobLoginHelper.launchMobLogin(getActivity());
                } else {
                    MobLoginHelper.checkAndStartVerify(getActivity());
                }
                dismiss();
            }
        });
        quickRegisterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button acts as WeChat login when certification is required and a WeChat
                // app id exists, which matches the relabelling in fillLastAccount. Otherwise it
                // opens quick register.
                String wxAppID = DyApiImpl.getInstance().getWeiXinAppId();
                if (DyApiImpl.getInstance().isCertificationRequired() && !TextUtils.isEmpty(wxAppID)) {
                    WeChatLoginDialog.show(getActivity());
                } else {
                    QuickRegisterDialog.show(getActivity());
                }
                dismiss();
            }
        });
        clearUsernameIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameEdit.setText("");
            }
        });
        clearPasswordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.setText("");
            }
        });
        // Focus switches the account icon and underline colour between the selected and normal
        // resources. The clear button shows only while the field is focused and non-empty.
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (usernameEdit.getText().length() > 0) {
                        clearUsernameIv.setVisibility(View.VISIBLE);
                    } else {
                        clearUsernameIv.setVisibility(View.GONE);
                    }
                    accountIv.setImageResource(ResourceIds.getDrawableId(getContext(), "dy_sdk_account_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getContext(), "dy_theme_blue")));
                } else {
                    clearUsernameIv.setVisibility(View.GONE);
                    accountIv.setImageResource(ResourceIds.getDrawableId(getContext(), "dy_sdk_account_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getContext(), "dy_theme_line_grey")));
                }
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (passwordEdit.getText().length() > 0) {
                        clearPasswordIv.setVisibility(View.VISIBLE);
                    } else {
                        clearPasswordIv.setVisibility(View.GONE);
                    }
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getContext(), "dy_sdk_password_sel"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    clearPasswordIv.setVisibility(View.GONE);
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_password_nor"));
                    pwdBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0 && usernameEdit.hasFocus()) {
                    clearUsernameIv.setVisibility(View.VISIBLE);
                } else {
                    clearUsernameIv.setVisibility(View.GONE);
                }
                // Any edit to the username collapses the dropdown and clears the password. A
                // stored password is therefore never left paired with a different username.
                accountListView.setVisibility(View.GONE);
                arrowDownIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                passwordEdit.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only for non-empty text in the focused field, matching
                // the focus listener above.
                if (s != null && s.length() > 0 && passwordEdit.hasFocus()) {
                    clearPasswordIv.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        arrowDownIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the dropdown. Opening refreshes or creates the adapter, then sizes the
                // list before it is shown.
                if (accountListView.getVisibility() == View.VISIBLE) {
                    accountListView.setVisibility(View.GONE);
                    arrowDownIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                } else {
                    //下拉选择账号
                    showAccountDropdown();
                    PhoneListAdapter.adjustListViewHeight(accountListView);
                    accountListView.setVisibility(View.VISIBLE);
                    arrowDownIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_up_icon"));
                }
            }
        });
        forgetPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //忘记密码弹窗
                ForgetPasswordDialog.show(getActivity(), null);
                dismiss();
            }
        });
        // A back press or outside cancel reports a cancelled login to DyApiImpl.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DyApiImpl.getInstance().onLoginCancelled();
            }
        });
    }

    private void findViews() {
        titleBarLayout = findId("title_bar_layout");
        logoTopLayout = findId("dy_logo_top_layout");
        quickRegisterTv = (TextView) findId("quick_register_tv");
        usernameEdit = (EditText) findId("username_et");
        passwordEdit = (EditText) findId("password_et");
        playGameTv = (TextView) findId("play_game_tv");
        phoneLoginTv = (TextView) findId("phone_login_tv");
        clearUsernameIv = (ImageView) findId("clear_username_iv");
        clearPasswordIv = (ImageView) findId("clear_password_iv");
        accountListView = (ListView) findId("list_view");
        forgetPasswordTv = (TextView) findId("forget_password_tv");
        accountIv = (ImageView) findId("account_iv");
        accountBottomLine = findId("account_bottom_line");
        pwdIv = (ImageView) findId("pwd_iv");
        pwdBottomLine = findId("pwd_bottom_line");
        arrowDownIv = (ImageView) findId("arrow_down_iv");
        verticalLine=findId("vertical_line");
    }

    private void showAccountDropdown() {
        // The first call builds the adapter over the shared list and wires the item callbacks.
        // Later calls only notify it, since deletions may have changed the list.
        if(accountAdapter == null) {
            accountAdapter = new AccountAdapter(getActivity(), accounts,0);
            accountListView.setAdapter(accountAdapter);
            accountAdapter.setOnAccountItemListener(new AccountAdapter.OnAccountItemListener() {
                @Override
                public void onItemSelected(int position, AccountInfo accountInfo) {
                    // The username must be set before the password, because the username
                    // TextWatcher clears the password field. In the reverse order the password
                    // would end up empty.
                    usernameEdit.setText(accountInfo.getUsername());
                    passwordEdit.setText(accountInfo.getPassword());
                    usernameEdit.setSelection(usernameEdit.getText().length());
                    passwordEdit.setSelection(passwordEdit.getText().length());
                    accountListView.setVisibility(View.GONE);
                    arrowDownIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                }

                @Override
                public void onItemDelete(int position, AccountInfo accountInfo) {
                    // The fields are cleared only when the deleted account is the one currently
                    // shown.
                    if (accountInfo.getUsername().equals(usernameEdit.getText().toString())) {
                        usernameEdit.setText("");
                        passwordEdit.setText("");
                    }
                    // Deletes the account from local storage. It also resets the remembered last
                    // username when it matches, so that value never names a deleted account.
                    UserInfoDao.getInstance(getContext()).removeAccount(accountInfo);
                    if (accountInfo.getUsername().equals(PrefsHelper.getString(getContext(), PrefsHelper.LAST_USERNAME, ""))) {
                        PrefsHelper.putString(getContext(), PrefsHelper.LAST_USERNAME, "");
                    }
                    // Also removes the account from the shared list that the adapter reads.
                    accounts.remove(accountInfo);
                    accountListView.setVisibility(View.GONE);
                    // The arrow and divider hide once no accounts are left, the same rule
                    // fillLastAccount applies at startup.
                    if(accounts.size()>0){
                        arrowDownIv.setVisibility(View.VISIBLE);
                        verticalLine.setVisibility(View.VISIBLE);
                    }else{
                        arrowDownIv.setVisibility(View.GONE);
                        verticalLine.setVisibility(View.GONE);
                    }
                    arrowDownIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_login_arrow_down"));
                }
            });
        } else {
            accountAdapter.notifyDataSetChanged();
        }
        // Marks the entry whose username matches the current username text.
        accountAdapter.setSelectedAccount(usernameEdit.getText().toString());
    }

    private void fillLastAccount() {
        List<AccountInfo> localAccounts =
                UserInfoDao.getInstance(getContext()).listAccounts(null);
        String lastUsername =
                PrefsHelper.getString(getContext(), PrefsHelper.LAST_USERNAME, "");
        // The list is sorted using the last-logged-in username. Afterwards, element 0 is the
        // account used to pre-fill the fields.
        AccountUtils.sortAccounts(localAccounts, lastUsername);
        if (localAccounts != null && localAccounts.size() > 0) {
            AccountInfo info = localAccounts.get(0);
            usernameEdit.setText(info.getUsername());
            passwordEdit.setText(info.getPassword());
            usernameEdit.setSelection(usernameEdit.getText().length());
            passwordEdit.setSelection(passwordEdit.getText().length());
            arrowDownIv.setVisibility(View.VISIBLE);
            verticalLine.setVisibility(View.VISIBLE);
            // Filled in place so that an adapter already holding this list sees the new contents.
            accounts.clear();
            accounts.addAll(localAccounts);
        }else{
            arrowDownIv.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
        }
        //是否需要实名认证
        if (DyApiImpl.getInstance().isCertificationRequired()) {
            String wxAppID = DyApiImpl.getInstance().getWeiXinAppId();
            String mobSdkKey = MobLoginHelper.getMobAppKey(getContext());
            if (!TextUtils.isEmpty(mobSdkKey)) {
                phoneLoginTv.setText("手机号登录");
                Drawable phoneIcon = getResources().getDrawable(findDrawableId("dy_sdk_bottom_phone"));
                int dp15 = DensityUtils.dp(15.0F);
                // setCompoundDrawables uses the drawable's bounds as given, so each icon is first
                // sized to a 15dp square.
                phoneIcon.setBounds(0, 0, dp15, dp15);
                phoneLoginTv.setCompoundDrawables(phoneIcon, null, null, null);
            }
            if (!TextUtils.isEmpty(wxAppID)) {
                quickRegisterTv.setText("微信登录");
                Drawable wxIcon = getResources().getDrawable(findDrawableId("dy_sdk_bottom_wx_icon"));
                int dp15 = DensityUtils.dp(15.0F);
                wxIcon.setBounds(0, 0, dp15, dp15);
                quickRegisterTv.setCompoundDrawables(wxIcon, null, null, null);
            }
            if (!TextUtils.isEmpty(mobSdkKey) && TextUtils.isEmpty(wxAppID)) {
                quickRegisterTv.setText("v" + DyApiImpl.getInstance().getSdkVersion());
                quickRegisterTv.setTextColor(Color.parseColor("#999999"));
                quickRegisterTv.setCompoundDrawables(null, null, null, null);
                quickRegisterTv.setEnabled(false);
            }
            if (TextUtils.isEmpty(mobSdkKey) && !TextUtils.isEmpty(wxAppID)) {
                phoneLoginTv.setVisibility(View.GONE);
            }
        }
        //是否显示LOGO
        if (DyApiImpl.getInstance().isShowPlatformLogo()) {
            titleBarLayout.setVisibility(View.GONE);
            logoTopLayout.setVisibility(View.VISIBLE);
        } else {
            titleBarLayout.setVisibility(View.VISIBLE);
            logoTopLayout.setVisibility(View.GONE);
        }
    }

    private void doLogin(String username, String password) {
        // This loading dialog is dismissed by LoginResultCallback in both onSuccess and onError.
        LoadingDialog.show(getContext(), null);
        ApiClient apiClient = new ApiClient();
        // The callback receives the trimmed password, so it can store it with the account after
        // success. It also receives this dialog, so it can close it only on success.
        LoginResultCallback callback = new LoginResultCallback(getActivity(), password, "2", this);
        apiClient.login(username, password, callback);
    }

    public static void show(Activity ctx) {
        AccountLoginDialog dialog = new AccountLoginDialog(ctx);
        DialogUtil.showDialog(ctx, dialog);
    }
}
