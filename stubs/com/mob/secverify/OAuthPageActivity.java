/*
 * Stand-in for Mob SecVerify's authorisation page, built in code: a RelativeLayout root holding a
 * vertical LinearLayout container with a title bar and a RelativeLayout body (masked number,
 * operator slogan, login button, "other login", agreement checkbox, then the views registered with
 * CustomUIRegister). It hosts the LoginAdapter set with SecVerify.setAdapterClass and answers the
 * pending verify call at most once.
 */
package com.mob.secverify;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.ui.component.LoginAdapter;

import java.util.UUID;

public class OAuthPageActivity extends Activity {

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    // The open page, until it finishes.
    static OAuthPageActivity current;

    private VerifyCallback callback;
    private String phone;
    private String operator;
    private UiSettings settings;
    private LoginAdapter adapter;
    private RelativeLayout body;
    private CheckBox agreementCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = SecVerify.pendingCallback;
        SecVerify.pendingCallback = null;
        // Opened without a verify call to answer.
        if (callback == null) {
            finish();
            return;
        }
        current = this;
        phone = SecVerify.pendingPhone;
        operator = SecVerify.pendingOperator;
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        settings = land && SecVerify.landUiSettings != null ? SecVerify.landUiSettings : SecVerify.uiSettings;
        if (settings == null) {
            settings = new UiSettings();
        }
        if (settings.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        String operatorName = "CMCC".equals(operator) ? "中国移动" : "CUCC".equals(operator) ? "中国联通" : "中国电信";

        RelativeLayout root = new RelativeLayout(this);
        root.setOnClickListener(v -> {
            if (settings.dialogMaskBackgroundClickClose) {
                cancel();
            }
        });
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // Taps on the card do not reach the mask behind it.
        container.setClickable(true);
        container.setBackgroundColor(Color.WHITE);
        if (settings.backgroundImgId != 0) {
            container.setBackgroundResource(settings.backgroundImgId);
        }
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(MATCH, MATCH);
        if (settings.dialogTheme) {
            root.setBackgroundColor(0x80000000);
            containerParams = new RelativeLayout.LayoutParams(dp(settings.dialogWidth), dp(settings.dialogHeight));
            containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            containerParams.addRule(settings.dialogAlignBottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL);
        }
        root.addView(container, containerParams);

        RelativeLayout titleLayout = new RelativeLayout(this);
        TextView title = new TextView(this);
        title.setText("一键登录");
        title.setTextSize(16);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(WRAP, WRAP);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleLayout.addView(title, titleParams);
        ImageView closeImg = new ImageView(this);
        closeImg.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeImg.setVisibility(settings.navCloseImgHidden ? View.GONE : View.VISIBLE);
        closeImg.setOnClickListener(v -> cancel());
        titleLayout.addView(closeImg, new RelativeLayout.LayoutParams(dp(44), dp(44)));
        container.addView(titleLayout, new LinearLayout.LayoutParams(MATCH, dp(44)));

        body = new RelativeLayout(this);
        container.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        TextView numberText = new TextView(this);
        numberText.setText(phone.substring(0, 3) + "****" + phone.substring(7));
        numberText.setTextSize(settings.numberSize);
        setTextColor(numberText, settings.numberColorId);
        place(numberText, WRAP, WRAP, settings.numberOffsetY, settings.numberOffsetX);

        TextView slogan = new TextView(this);
        slogan.setText(operatorName + "提供认证服务");
        slogan.setTextSize(settings.sloganTextSize);
        setTextColor(slogan, settings.sloganTextColor);
        place(slogan, WRAP, WRAP, settings.sloganOffsetY, 0);

        Button loginBtn = new Button(this);
        loginBtn.setText(settings.loginBtnTextId);
        loginBtn.setTextColor(Color.WHITE);
        loginBtn.setBackgroundColor(0xFF3A7BF6);
        if (settings.loginBtnImgId != 0) {
            loginBtn.setBackgroundResource(settings.loginBtnImgId);
        }
        loginBtn.setOnClickListener(v -> login());
        place(loginBtn, dp(settings.loginBtnWidth), dp(settings.loginBtnHeight), settings.loginBtnOffsetY, 0);

        TextView otherLogin = new TextView(this);
        otherLogin.setText("其他方式登录");
        otherLogin.setVisibility(settings.switchAccHidden ? View.GONE : View.VISIBLE);
        otherLogin.setOnClickListener(v -> otherLogin());
        // Below the agreement row.
        place(otherLogin, WRAP, WRAP, settings.agreementOffsetY + 40, 0);

        LinearLayout agreement = new LinearLayout(this);
        agreement.setGravity(Gravity.CENTER_VERTICAL | (settings.agreementGravityLeft ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL));
        agreement.setPadding(dp(16), 0, dp(16), 0);
        agreement.setVisibility(settings.agreementHidden ? View.GONE : View.VISIBLE);
        agreementCheckbox = new CheckBox(this);
        agreementCheckbox.setChecked(settings.checkboxDefaultState);
        if (settings.checkboxImgId != 0) {
            agreementCheckbox.setButtonDrawable(settings.checkboxImgId);
        }
        agreement.addView(agreementCheckbox);
        TextView agreementText = new TextView(this);
        agreementText.setTextSize(settings.agreementTextSize);
        setTextColor(agreementText, settings.agreementBaseTextColorId);
        agreementText.setText(agreementText(operatorName));
        agreement.addView(agreementText);
        place(agreement, MATCH, WRAP, settings.agreementOffsetY, 0);

        final CustomViewClickListener listener = CustomUIRegister.listener;
        for (View view : CustomUIRegister.views) {
            // A page that finished without being destroyed may still hold the view.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            body.addView(view);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v);
                }
            });
        }
        setContentView(root);

        if (SecVerify.adapterClass != null) {
            try {
                adapter = SecVerify.adapterClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + SecVerify.adapterClass, e);
            }
            adapter.attach(this, container, body, titleLayout, loginBtn, numberText, agreementCheckbox, operatorName);
            adapter.onCreate();
        }
    }

    /**
     * "登录即同意《运营商认证服务条款》和《开发者协议》并授权获取本机号码", the agreement names in
     * agreementColorId.
     */
    private SpannableString agreementText(String operatorName) {
        String terms = "《" + operatorName + "认证服务条款》";
        String custom = settings.cusAgreementNameId1 == null ? "" : "和《" + settings.cusAgreementNameId1 + "》";
        String text = "登录即同意" + terms + custom + "并授权获取本机号码";
        SpannableString spannable = new SpannableString(text);
        if (settings.agreementColorId != 0) {
            int color = getResources().getColor(settings.agreementColorId, getTheme());
            spannable.setSpan(new ForegroundColorSpan(color), 5, 5 + terms.length(), 0);
            if (!custom.isEmpty()) {
                spannable.setSpan(new ForegroundColorSpan(color), 6 + terms.length(), 5 + terms.length() + custom.length(), 0);
            }
        }
        return spannable;
    }

    private void place(View view, int width, int height, int offsetY, int offsetX) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.topMargin = dp(offsetY);
        if (offsetX > 0) {
            params.leftMargin = dp(offsetX);
        } else {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        body.addView(view, params);
    }

    private void setTextColor(TextView view, int colorId) {
        if (colorId != 0) {
            view.setTextColor(getResources().getColor(colorId, getTheme()));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Checked agreement: the tokens are registered with the number, the page closes and the
     * verify call completes. Unchecked: a toast only.
     */
    private void login() {
        if (!agreementCheckbox.isChecked()) {
            Toast.makeText(this, "请阅读并勾选服务条款", Toast.LENGTH_SHORT).show();
            return;
        }
        VerifyCallback cb = callback;
        if (cb == null) {
            return;
        }
        // The opToken and token are random strings made on the device and registered only with
        // MobTokenService, so they mean something only to this stub's exchange, unlike the real
        // SDK, which obtains the operator's tokens over the network.
        String opToken = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        MobTokenService.register(opToken, token, operator, phone);
        close();
        cb.onComplete(new VerifyResult(opToken, token, operator));
    }

    private void otherLogin() {
        VerifyCallback cb = callback;
        callback = null;
        if (SecVerify.otherLoginAutoFinish) {
            finish();
        }
        if (cb != null) {
            cb.onOtherLogin();
        }
    }

    private void cancel() {
        VerifyCallback cb = callback;
        close();
        if (cb != null) {
            cb.onUserCanceled();
        }
    }

    /**
     * Closes the page without answering the verify call.
     */
    void close() {
        callback = null;
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void finish() {
        if (current == this) {
            current = null;
        }
        super.finish();
        if (settings != null) {
            overridePendingTransition(settings.finishEnterAnim, settings.finishExitAnim);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.onDestroy();
        }
        // Frees the custom views for the next page.
        if (body != null) {
            body.removeAllViews();
        }
        super.onDestroy();
    }
}
