/*
 * WeChat login dialog with a spinning decoration, a protocol link and a fallback to account login.
 * onCreate starts the infinitely repeating animator and sets the protocol row's visibility from
 * the platform-logo flag. The dismiss override cancels the animation. The close icon also reports
 * a cancelled login.
 */
package com.melvilia.gamesdk.pro.login;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.util.AnimUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;
import com.melvilia.gamesdk.component.base.BaseDialog;

public class WeChatLoginDialog extends BaseDialog {
    private ImageView wxLoginIv,closeIv,wxRedIv;
    private TextView accountPasswordLoginTv,protocolTv;
    private CheckBox agreeCheckBox;
    private View protocolLayout;
    /**
     * Created once and set to repeat forever, so dismiss has to cancel it.
     */
    private ObjectAnimator wxAnimator;

    public WeChatLoginDialog(Activity ctx) {
        super(ctx);
    }



    private void bindListeners() {
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Closing via the icon reports a cancelled login, unlike the account-login switch
                // below.
                DyApiImpl.getInstance().onLoginCancelled();
            }
        });
        wxLoginIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreement is enforced only when the logo flag is on, which is also the only case
                // where the protocol row is visible. Confirming ticks the box and proceeds; the
                // cancel button has no listener and does nothing further.
                if(!agreeCheckBox.isChecked() && DyApiImpl.getInstance().isShowPlatformLogo()) {
                    DialogUtil.showConfirmDialog(getActivity(), "您尚未同意星云平台用户服务协议", "确定", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This resolves to the dialog's own dismiss, so the login dialog
                            // closes before WeChat login starts.
                            dismiss();
                            agreeCheckBox.setChecked(true);
                            //微信登录
                            DyApiImpl.getInstance().loginWithWeiXin(getActivity());
                        }
                    }, null);
                }else{
                    dismiss();
                    //微信登录
                    DyApiImpl.getInstance().loginWithWeiXin(getActivity());
                }
            }
        });
        accountPasswordLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AccountLoginDialog.show(getActivity());
            }
        });
        protocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Always opens the default protocol URL from UrlConfig.
               WebViewActivity.launch(getActivity(),UrlConfig.getInstance().getProtocolUrl());
            }
        });
    }


    private void findViews() {
        wxLoginIv = (ImageView) findId("wx_login_iv");
        accountPasswordLoginTv = (TextView) findId("account_password_login_tv");
        protocolTv = (TextView) findId("protocol_tv");
        agreeCheckBox = (CheckBox) findId("agree_ck");
        closeIv = (ImageView) findId("close_iv");
        wxRedIv=(ImageView)findId("wx_red_iv");
        protocolLayout=findId("protocol_layout");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findLayoutId("dy_login_with_wx_layout"));
        findViews();
        startWxAnimation();
        bindListeners();
    }

    @Override
    public void dismiss() {
        // The null check covers a dismiss that happens before onCreate has created the animator.
        if (wxAnimator != null) wxAnimator.cancel();
        super.dismiss();
    }

    private void startWxAnimation() {
        // The guard keeps one animator per dialog and avoids restarting it if it is already
        // running.
        if (wxAnimator == null) {
            wxAnimator = AnimUtils.createRotateAnimator(wxRedIv);
            wxAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!wxAnimator.isRunning()) wxAnimator.start();
        //是否显示服务协议和隐私政策
        if(DyApiImpl.getInstance().isShowPlatformLogo()){
            protocolLayout.setVisibility(View.VISIBLE);
        }else{
            protocolLayout.setVisibility(View.GONE);
        }
    }

    public static void show(Activity ctx) {
        WeChatLoginDialog dialog = new WeChatLoginDialog(ctx);
        DialogUtil.showDialog(ctx, dialog);
    }
}
