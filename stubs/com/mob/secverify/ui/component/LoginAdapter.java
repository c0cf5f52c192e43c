/*
 * Stand-in for Mob SecVerify's LoginAdapter: a subclass registered with SecVerify.setAdapterClass
 * is created for each authorisation page and can restyle the page's stock views.
 */
package com.mob.secverify.ui.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginAdapter {

    private Activity activity;
    private ViewGroup containerView;
    private ViewGroup bodyView;
    private RelativeLayout titleLayout;
    private Button loginBtn;
    private TextView securityPhoneText;
    private CheckBox agreementCheckbox;
    private String operatorName;

    /**
     * Called by the authorisation page once its stock views exist, before onCreate.
     */
    public final void attach(Activity activity, ViewGroup containerView, ViewGroup bodyView, RelativeLayout titleLayout,
                             Button loginBtn, TextView securityPhoneText, CheckBox agreementCheckbox, String operatorName) {
        this.activity = activity;
        this.containerView = containerView;
        this.bodyView = bodyView;
        this.titleLayout = titleLayout;
        this.loginBtn = loginBtn;
        this.securityPhoneText = securityPhoneText;
        this.agreementCheckbox = agreementCheckbox;
        this.operatorName = operatorName;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public Activity getActivity() {
        return activity;
    }

    // A vertical LinearLayout inside the page's RelativeLayout root; it holds the title and body.
    public ViewGroup getContainerView() {
        return containerView;
    }

    // A RelativeLayout with the number, slogan, login button, agreement and custom views.
    public ViewGroup getBodyView() {
        return bodyView;
    }

    public RelativeLayout getTitlelayout() {
        return titleLayout;
    }

    public Button getLoginBtn() {
        return loginBtn;
    }

    public TextView getSecurityPhoneText() {
        return securityPhoneText;
    }

    public CheckBox getAgreementCheckbox() {
        return agreementCheckbox;
    }

    // "中国移动", "中国联通" or "中国电信"
    public String getOperatorName() {
        return operatorName;
    }
}
