/*
 * Replaces SecVerify's default one-tap login page with a custom layout. onCreate hides the SDK's
 * body and title, inflates the custom view into a resized, centred container and makes the window
 * draw edge to edge; onResume then fills that view and wires its controls. The SDK's own login
 * button, agreement checkbox and number text are kept as fields and driven from the custom
 * controls, so the SDK still performs the login itself. The code-login, WeiXin and close buttons
 * each call SecVerify.finishOAuthPage() before doing anything else.
 */
package com.melvilia.gamesdk.pro.dialog;

import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.util.DensityUtils;
import com.melvilia.gamesdk.pro.util.OperatorUtils;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.mob.secverify.SecVerify;
import com.mob.secverify.ui.component.LoginAdapter;

/**
 * MobLoginHelper hands this class to SecVerify.setAdapterClass rather than creating it, so its
 * lifecycle callbacks, not a constructor, set it up.
 */
public class LoginViewAdapter extends LoginAdapter {

    /**
     * Stored by initViews from getActivity(); setupWindow dereferences it, so it must be set
     * first.
     */
    private android.app.Activity activity;
    private ViewGroup bodyView;
    private LinearLayout containerView;
    private RelativeLayout titleLayout;
    private View loginView;
    /**
     * Written by buildProtocolText from the operator type and read only when the carrier-terms
     * link is tapped, so a tap opens the URL from the most recent build.
     */
    private String protocolUrl;
    /**
     * The SDK's own controls, kept so the custom layout can click the button, mirror the checkbox
     * and copy the number text.
     */
    private Button loginBtn;
    private CheckBox agreementCheckbox;
    private TextView securityPhoneText,titleTv;
    private TextView hintTv;
    private String operatorName;

    @Override
    public void onCreate() {
        // initViews must run before setupWindow, which uses the activity and containerView fields
        // that initViews sets.
        super.onCreate();
        initViews();
        setupWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the agreement sentence with three tappable, coloured links: the carrier terms chosen
     * by operator type, then the user agreement and privacy policy whose URLs come from DyApiImpl.
     * The sentence opens with five characters, so with a 12-character carrier title the link
     * ranges are 5–17, 18–24 and 25–31 (end exclusive).
     */
    private SpannableString buildProtocolText() {
        String text = "";
        String color = "#000000";
        String protocolText = "";
        // Types 1, 2 and 3 each pick a carrier title and URL; any other type leaves protocolText
        // empty and protocolUrl at its earlier value.
        if (OperatorUtils.getOperatorType() == 1) {
            protocolText = "《中国移动认证服务条款》";
            protocolUrl = "https://wap.cmpassport.com/resources/html/contract.html";
        } else if (OperatorUtils.getOperatorType() == 2) {
            protocolText = "《中国联通认证服务条款》";
            protocolUrl = "https://ms.zzx9.cn/html/oauth/protocol2.html";
        } else if (OperatorUtils.getOperatorType() == 3) {
            protocolText = "《中国电信认证服务条款》";
            protocolUrl ="https://e.189.cn/sdk/agreement/content.do?type=main&appKey=&hidetop=true&returnUrl=";
        }
        // Reads: logging in means agreeing to the carrier terms, the user agreement and the
        // privacy policy, and authorising the one-tap service to log in with this phone's number.
        text = "登录即同意" + protocolText + "及《用户协议》和《隐私政策》并授权秒验使用本机号码登录";
        SpannableString spannableString = new SpannableString(text);
        int baseColor = Color.parseColor(color);
        int operatorColor = Color.parseColor("#FFFE7A4E");
        int userAgreementColor = Color.parseColor("#6B77D0");
        int privacyColor = Color.parseColor("#6B77D0");
        int operatorIndex = text.indexOf(protocolText);
        // The base colour spans the whole text first, and the link colours below are laid over
        // their own ranges.
        spannableString.setSpan(new ForegroundColorSpan(baseColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(android.view.View view) {
                openWebPage(protocolUrl);
            }

            // Overriding updateDrawState without calling super drops ClickableSpan's default link
            // colour and underline, so the ForegroundColorSpan set after it decides the colour.
            @Override
            public void updateDrawState(TextPaint textPaint) {
                textPaint.setUnderlineText(false);
            }
        }, operatorIndex, operatorIndex + protocolText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(operatorColor), operatorIndex, operatorIndex + protocolText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!TextUtils.isEmpty("《用户协议》")) {
            int index = text.indexOf("《用户协议》");
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(android.view.View view) {
                    // The URL is fetched from DyApiImpl at tap time, not when the text is built.
                    openWebPage(DyApiImpl.getInstance().getServiceProtocol());
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setUnderlineText(false);
                }
            }, index, index + "《用户协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(userAgreementColor), index, index + "《用户协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty("《隐私政策》")) {
            // The phrase occurs once in the sentence, so lastIndexOf finds the same position
            // indexOf would.
            int index = text.lastIndexOf("《隐私政策》");
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(android.view.View view) {
                    openWebPage(DyApiImpl.getInstance().getPrivateProtocol());
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setUnderlineText(false);
                }
            }, index, index + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(privacyColor), index, index + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private void openWebPage(String url) {
        // Launches WebViewActivity from the adapter's activity with the URL exactly as given.
        WebViewActivity.launch(getActivity(), url);
    }

    /**
     * 绑定各种控件
     */
    private void initViews() {
        // The cast throws a ClassCastException if getContainerView() returns anything other than a
        // LinearLayout.
        bodyView = getBodyView();
        containerView = (LinearLayout) getContainerView();
        int width = DensityUtils.dp(305.0F);
        int height = DensityUtils.dp(325.0F);
        // 其他参数可以根据自己的需求设置
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // CENTER_IN_PARENT is only honoured when the container's parent is a RelativeLayout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        containerView.setLayoutParams(params);
        containerView.setBackgroundResource(ResourceIds.getDrawableId(getActivity(), "dy_self_white_c_8_bg"));
        activity = getActivity();
        titleLayout = getTitlelayout();
        loginBtn = getLoginBtn();
        securityPhoneText = getSecurityPhoneText();
        agreementCheckbox = getAgreementCheckbox();
        operatorName = getOperatorName();
        // Hiding the SDK's body and title leaves the custom layout in their place. The controls
        // stored above remain usable from code, which the performClick in onResume relies on.
        bodyView.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);
        // Inflated with a null parent and added afterwards, so it gets the container's default
        // LinearLayout params and the layout_ attributes on its XML root are ignored.
        loginView = View.inflate(activity, ResourceIds.getLayoutId(getActivity(), "dy_self_login_mob_layout"), null);
        containerView.addView(loginView);
    }

    /**
     * Uses the activity and containerView stored by initViews, so it has to run after it.
     */
    private void setupWindow() {
        // 设置沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 23 and up the second setSystemUiVisibility call below replaces this flag set,
            // keeping the full-screen layout but dropping LAYOUT_STABLE and requesting dark
            // status-bar icons.
            activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The translucent flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added, or
            // setStatusBarColor has no effect.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // Keeps the container from being padded for the status bar, so it stays centred over the
        // whole window.
        containerView.setFitsSystemWindows(false);

        // 适配刘海屏
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are read, changed and written back; setAttributes is what applies the
            // new cutout mode.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Runs on every resume: it looks the custom controls up in loginView, refreshes their content
     * and assigns listeners again. setOnClickListener replaces any earlier listener, so repeated
     * resumes do not stack handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        TextView securityPhoneText = loginView.findViewById(ResourceIds.getViewId(getActivity(), "dy_security_phone_tv"));
        TextView dy_service_name_tv = loginView.findViewById(ResourceIds.getViewId(getActivity(), "dy_service_name_tv"));
        TextView login_tv = loginView.findViewById(ResourceIds.getViewId(getActivity(), "login_tv"));
        ImageView login_verify_code_iv = loginView.findViewById(ResourceIds.getViewId(getActivity(), "login_verify_code_iv"));
        ImageView login_wx_iv = loginView.findViewById(ResourceIds.getViewId(getActivity(), "login_wx_iv"));
        CheckBox agree_ck = loginView.findViewById(ResourceIds.getViewId(getActivity(), "agree_ck"));
        TextView protocol_tv = loginView.findViewById(ResourceIds.getViewId(getActivity(), "protocol_tv"));
        ImageView close_iv = loginView.findViewById(ResourceIds.getViewId(getActivity(), "close_iv"));
        // Copies the number text the SDK put in its own view; the local variable of the same name
        // shadows the field, hence this.securityPhoneText.
        securityPhoneText.setText(this.securityPhoneText.getText());
        // Same operator types as buildProtocolText; any other type leaves the service-name text as
        // the layout defines it.
        if (OperatorUtils.getOperatorType() == 1) {
            dy_service_name_tv.setText("中国移动");
        } else if (OperatorUtils.getOperatorType() == 2) {
            dy_service_name_tv.setText("中国联通");
        } else  if (OperatorUtils.getOperatorType() == 3) {
            dy_service_name_tv.setText("中国电信");
        }
        // The WeiXin button shows only when a WeiXin app ID is configured, and the code-login
        // button only when a Mob app key is present.
        if (TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppId())) {
            login_wx_iv.setVisibility(View.GONE);
        } else {
            login_wx_iv.setVisibility(View.VISIBLE);
        }
        // Fully qualified because this package has its own, different MobLoginHelper.
        if (TextUtils.isEmpty(com.melvilia.gamesdk.pro.login2.MobLoginHelper.getMobAppKey(getActivity()))) {
            login_verify_code_iv.setVisibility(View.GONE);
        } else {
            login_verify_code_iv.setVisibility(View.VISIBLE);
        }
        protocol_tv.setText(buildProtocolText());
        // Without a movement method the ClickableSpans above never receive taps.
        protocol_tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Syncs only from the visible checkbox to the SDK's, so the SDK checkbox has the same
        // state when its button is clicked below.
        agree_ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreementCheckbox.setChecked(isChecked);
            }
        });
        login_tv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Without consent a toast asks the user to read and accept the user agreement and
                // privacy policy, and nothing else happens.
                if (!agree_ck.isChecked()) {
                    ToastUtil.showShortToast("请阅读并同意用户协议及隐私政策");
                    return;
                }
                // Clicking the stored SDK button lets SecVerify carry out the login as if its own
                // page had been tapped.
                loginBtn.performClick();

            }
        });
        login_verify_code_iv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Closes the authorisation page, then opens PhoneLoginDialog on DyApiImpl's
                // current activity rather than this adapter's; this path does not check the
                // agreement box.
                SecVerify.finishOAuthPage();
                PhoneLoginDialog.show(DyApiImpl.getInstance().getCurrentActivity(), 1);
            }
        });
        login_wx_iv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (!agree_ck.isChecked()) {
                    ToastUtil.showShortToast("请阅读并同意用户协议及隐私政策");
                    return;
                }
                // Once consent is given, the page is closed before WeiXin login starts on
                // DyApiImpl's current activity.
                SecVerify.finishOAuthPage();
                DyApiImpl.getInstance().loginWithWeiXin(DyApiImpl.getInstance().getCurrentActivity());
            }
        });
        close_iv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Only closes the page; nothing else is triggered here.
                SecVerify.finishOAuthPage();
            }
        });
    }
}
