/*
 * Dialog for signing in with a phone number taken from DyMobApi's history. onCreate inflates the
 * layout, binds views, wires click handlers and then calls refreshView, which fills the screen
 * from history and DyApiImpl config. The first history number is preselected, and a PhonePopup
 * lets the user pick another. The login button sends the chosen number to ApiClient.mobileLogin
 * with a LoginResultCallback that receives this dialog. localMode decides what the two bottom
 * links show and do, and most navigation handlers open another dialog and then dismiss this one.
 */
package com.melvilia.gamesdk.pro.login2;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.login.LoginWithPhoneDialog;
import com.melvilia.gamesdk.pro.login.WeChatLoginDialog;
import com.melvilia.gamesdk.pro.register.PhoneRegisterDialog;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.DensityUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.UrlConfig;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.mobhelper.openapi.DyMobApi;

import java.util.List;

/**
 * 说明:本机号码的登录
 */
public class LocalLoginDialog extends BaseDialog {

    private ImageView arrowView;
    private TextView resumeView;
    private TextView registerView;
    private TextView smsCodeView;
    private TextView phoneNumView;
    private CheckBox agreeCheck;
    private TextView protocolView,loginView;
    /**
     * Raw, unformatted number handed to login. It is set from the first history entry or from a
     * popup pick, and stays null until one of those happens.
     */
    private String selectedPhone;
    private View protocolLayout;
    /**
     * Built on the first arrow click and reused afterwards, so its list is the history as it was
     * at that first click.
     */
    private PhonePopup phonePopup;
    private ImageView backView;
    /**
     * Chooses what the register and SMS links mean. It is set by the constructor, and the resume
     * link switches it to true.
     */
    private boolean localMode;

    public LocalLoginDialog(Activity context,boolean local) {
        super(context);
        localMode=local;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bindViews, because findId looks views up in it.
        setContentView(findLayoutId("dy_login_mob_local_layout"));
        setCancelable(false);
        // Order matters: listeners and refreshView use the bound fields, and refreshView runs last
        // so its visibility changes override the layout's defaults.
        bindViews();
        bindListeners();
        refreshView();
    }

    private void bindViews() {
        backView=(ImageView) findId("back_iv");
        phoneNumView =  (TextView) findId("phone_num_tv");
        arrowView = (ImageView) findId("arrow_down_iv");
        protocolView = (TextView)findId("protrocal_tv");
        resumeView =(TextView)findId("resume_tv");
        agreeCheck =(CheckBox)findId("agree_ck");
        loginView =(TextView)findId("login_tv");
        registerView =(TextView)findId("password_register_tv");
        smsCodeView =(TextView)findId("sms_code_tv");
        protocolLayout =findId("protocol_layout");

    }
    private void refreshView() {

        List<String> historyPhoneList = DyMobApi.getHistoryPhoneList(getActivity());
        // With one history number, that number shows and the arrow is hidden. With two or more,
        // the arrow also appears so another can be picked. With null or empty history,
        // phoneNumView keeps its layout text.
        if (historyPhoneList != null && historyPhoneList.size() > 0) {
            selectedPhone = historyPhoneList.get(0);
            phoneNumView.setText(CommonUtils.formatPhone(selectedPhone));
        }
        if (historyPhoneList != null && historyPhoneList.size() > 1) {
            arrowView.setVisibility(View.VISIBLE);
        }else {
            arrowView.setVisibility(View.GONE);
        }

        // Outside local mode, the bottom links keep the text and icons from the layout, and the
        // back button stays visible.
        if (localMode){
            backView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppId())){
                //微信登录开放
                registerView.setVisibility(View.VISIBLE);
                registerView.setText("联系客服");
                Drawable drawable = getResources().getDrawable(findDrawableId("dy_sdk_bottom_kefu"));
                int dp15 = DensityUtils.dp(15);
                // setCompoundDrawables draws a drawable at its current bounds, so each icon is
                // first sized to a 15dp square.
                drawable.setBounds(0,0,dp15,dp15);
                registerView.setCompoundDrawables(drawable,null,null,null);

                smsCodeView.setVisibility(View.VISIBLE);
                smsCodeView.setText("微信登录");
                drawable = getResources().getDrawable(findDrawableId("dy_sdk_bottom_wx_icon"));
                drawable.setBounds(0,0,dp15,dp15);
                smsCodeView.setCompoundDrawables(drawable,null,null,null);
            }else {
                registerView.setVisibility(View.VISIBLE);
                // Without a WeChat app id, the left link becomes a grey, icon-free SDK version
                // label, and its click handler does nothing in local mode.
                registerView.setText("v"+DyApiImpl.getInstance().getSdkVersion());
                registerView.setTextColor(getResources().getColor(ResourceIds.getColorId(getApplicationContext(),"dy_theme_grey_light")));
                int dp15 = DensityUtils.dp(15);
                registerView.setCompoundDrawables(null,null,null,null);

                smsCodeView.setVisibility(View.VISIBLE);
                smsCodeView.setText("账号登录");
                Drawable drawable = getResources().getDrawable(findDrawableId("dy_sdk_bottom_account"));
                drawable.setBounds(0,0,dp15,dp15);
                smsCodeView.setCompoundDrawables(drawable,null,null,null);
            }

        }

        // INVISIBLE keeps the layout's space. The login button asks for agreement only while this
        // layout is shown.
        if (DyApiImpl.getInstance().isShowPlatformLogo()){
            protocolLayout.setVisibility(View.VISIBLE);
        }else{
            protocolLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account login dialog is opened before this one is dismissed.
                AccountLoginDialog.show(getActivity());
                dismiss();
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These branches mirror refreshView's labels: customer service when a WeChat app
                // id exists, otherwise no action in local mode, and registration outside it.
                if (localMode){
                    if (!TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppId())){
                        //联系客服 需微信登录开放
                       CommonUtils.openCustomerService(getActivity());
                    }

                }else {
                    //注册
                    PhoneRegisterDialog.openRegister(getActivity());
                    dismiss();
                }
            }
        });
        smsCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice follows the label set in refreshView: WeChat login, account login, or
                // SMS login when not in local mode. In every case this dialog is dismissed
                // afterwards.
                if (localMode){
                    if (!TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppId())){
                        //微信登录
                        WeChatLoginDialog.show(getActivity());
                    }else {
                        AccountLoginDialog.show(getActivity());
                    }
                }else {
                    //短信登录
                    LoginWithPhoneDialog.show(getActivity());
                }
                dismiss();
            }
        });
        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launch(getActivity(), UrlConfig.getInstance().getProtocolUrl());
            }
        });
        resumeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // localMode is forced to true here, so showPhoneLoginPage is the branch that runs, and
                // later refreshes see local mode.
                localMode=true;
                if (localMode){
                    MobLoginHelper.showPhoneLoginPage(getActivity());
                }else {
                    MobLoginHelper.showVerifyPageWithOptions(getActivity());
                }
                dismiss();
            }
        });
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup's listener stores the raw number, shows it formatted, closes the popup
                // and turns the arrow back down.
                if (phonePopup==null){
                    phonePopup=new PhonePopup(getActivity());
                    phonePopup.setItemListener(new PhoneListAdapter.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int position, String item) {
                            selectedPhone=item;
                            phoneNumView.setText(CommonUtils.formatPhone(item));
                            phonePopup.dismiss();
                            //箭头向下
                            arrowView.setRotation(0);
                        }
                    });
                }

                // Arrow rotation follows this toggle: 180 degrees while the popup is open and 0
                // once it is closed here.
                if (phonePopup.isShowing()){
                    phonePopup.dismiss();
                    //箭头向下
                    arrowView.setRotation(0);
                }else {
                    phonePopup.showAsDropDown(phoneNumView,0,0);
                    //箭头向上
                    arrowView.setRotation(180);
                }
            }
        });

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agreement is checked only when the protocol layout is visible. Confirming ticks
                // the box and logs in with the current number; the cancel button gets no listener.
                if (!agreeCheck.isChecked()&&DyApiImpl.getInstance().isShowPlatformLogo()) {
                    DialogUtil.showConfirmDialog(getActivity(), "您尚未同意示例平台用户服务协议", "确定", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            agreeCheck.setChecked(true);
                            login(selectedPhone);
                        }
                    }, null);
                } else {
                    login(selectedPhone);
                }
            }
        });
    }

    private void login(String phoneNum){
        // A loading dialog is shown first. The request goes out with its literal arguments, and
        // the number is uploaded to DyMobApi right after the call is issued, not after its result
        // arrives.
        LoadingDialog.show(getActivity());
        final ApiClient apiClient=new ApiClient();
        apiClient.mobileLogin(phoneNum,"2",new LoginResultCallback(getActivity(),"","1",this));
        DyMobApi.uploadMobData(getActivity(),phoneNum);
    }


    /**
     * Each call builds a fresh dialog and hands it to DialogUtil for display.
     */
    public static void show(Activity activity,boolean local) {
        DialogUtil.showDialog(activity, new LocalLoginDialog(activity,local));
    }
}
