/*
 * Entry dialog that offers phone login or account and password login, plus links to the service
 * and privacy protocol pages. onCreate inflates the layout, binds and underlines the views, then
 * attaches the listeners. Both login paths stay blocked until the agreement checkbox is ticked.
 * Choosing a path opens that flow and dismisses this dialog.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.login2.MobLoginHelper;
import com.melvilia.gamesdk.pro.util.UrlOpener;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;
import com.melvilia.gamesdk.pro.util.ToastUtil;

/**
 * Description:登录选择-登录
 */
public class LoginChooseDialog extends BaseDialog {
    private CheckBox agreeCheckBox;
    private TextView accountPasswordLoginTv,serviceProtocolTv,privateProtocolTv;
    private View phoneLoginBtn;

    public LoginChooseDialog(Activity ctx) {
        super(ctx);
    }


    private void findViews() {
        phoneLoginBtn = findId("phone_login_btn");
        accountPasswordLoginTv = (TextView) findId("account_password_login_tv");
        agreeCheckBox=(CheckBox) findId("agree_ck");
        serviceProtocolTv=(TextView) findId("service_protocol_tv");
        privateProtocolTv=(TextView) findId("private_protocol_tv");

        // Underlines the whole existing layout text of the account login link, keeping the text
        // itself unchanged.
        String text = accountPasswordLoginTv.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan,0,text.length(), 0);
        accountPasswordLoginTv.setText(spannableString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findLayoutId("dy_login_choose"));
        findViews();
        bindListeners();
    }

    private void bindListeners() {
        phoneLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the box is ticked, this path only shows a toast and returns, leaving the
                // dialog open.
                if(!agreeCheckBox.isChecked()){
                    ToastUtil.showLongToast("请先同意用户服务协议和隐私政策");
                    return;
                }
                //手机号登录
                MobLoginHelper.launchMobLogin(getActivity());
                dismiss();
            }
        });
        accountPasswordLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same agreement check as the phone path, so neither login route skips it.
                if(!agreeCheckBox.isChecked()){
                    ToastUtil.showLongToast("请先同意用户服务协议和隐私政策");
                    return;
                }
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        serviceProtocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the default protocol URL in UrlConfig. It is replaced only when the
                // integrator has set a non-empty URL of their own in DyApiImpl.
                String serviceProtocol=UrlConfig.getInstance().getProtocolUrl();
                //如果客户有自己设置,则用客户的
                if(!TextUtils.isEmpty(DyApiImpl.getInstance().getServiceProtocol()))
                    serviceProtocol=DyApiImpl.getInstance().getServiceProtocol();
                UrlOpener.openUrl(getActivity(),serviceProtocol);
            }
        });
        privateProtocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fallback rule as the service link, using the integrator's privacy URL when
                // one is set.
                String privateProtocol=UrlConfig.getInstance().getProtocolUrl();
                //如果客户有自己设置,则用客户的
                if(!TextUtils.isEmpty(DyApiImpl.getInstance().getPrivateProtocol()))
                    privateProtocol=DyApiImpl.getInstance().getPrivateProtocol();
                UrlOpener.openUrl(getActivity(),privateProtocol);
            }
        });
    }

    public static void show(Activity ctx) {
        LoginChooseDialog dialog = new LoginChooseDialog(ctx);
        DialogUtil.showDialog(ctx, dialog);
    }
}
