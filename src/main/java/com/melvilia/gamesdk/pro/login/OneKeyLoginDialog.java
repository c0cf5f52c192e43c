/*
 * Offers one-tap phone login, with a fallback to account and password login. onCreate inflates the
 * layout, binds both views, then attaches the listeners. The one-tap button checks device support
 * first and stays on this dialog when support is missing.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.login2.MobLoginHelper;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.ToastUtil;

public class OneKeyLoginDialog extends BaseDialog {
    private TextView accountPasswordLoginTv;
    private Button resumeLoginBtn;

    public OneKeyLoginDialog(Activity ctx) {
        super(ctx);
    }

    public static void show(Activity ctx) {
        DialogUtil.showDialog(ctx, new OneKeyLoginDialog(ctx));
    }

    private void bindListeners() {
        accountPasswordLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this dialog, then opens the account login dialog on the same activity.
                dismiss();
                AccountLoginDialog.show(getActivity());
            }
        });
        resumeLoginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without verification support it shows a toast and returns, so the user can still
                // choose account login.
                if (!MobLoginHelper.isVerifySupported()) {
                    ToastUtil.showLongToast("当前不支持一键登录，请切换使用流量或者检测sim卡是否可用");
                    return;
                }
                MobLoginHelper.launchMobLogin(getActivity());
                finish();
            }
        });
    }


    private void findViews() {
        accountPasswordLoginTv = (TextView) findId("account_password_login_tv");
        resumeLoginBtn = (Button) findId("resume_login_btn");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findLayoutId("dy_login_with_mob_layout"));
        findViews();
        init();
        bindListeners();
    }

    private void init() {

    }

}
