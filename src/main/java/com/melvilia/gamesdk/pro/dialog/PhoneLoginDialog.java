/*
 * Shows a dialog that cannot be cancelled, where the user logs in with a phone number and an SMS
 * code, or switches to one of the other login routes it offers. onCreate fills the view fields in
 * findViews, then runs updateViews and bindListeners, which both use those fields. updateViews
 * also creates the timer that requestVerifyCode later starts. After a successful code request,
 * CodeCountDownTimer replaces the get-code button with a seconds countdown until it finishes, and
 * dismiss cancels it. The static isShowing flag is set in onCreate and cleared in dismiss, so all
 * instances share it.
 */
package com.melvilia.gamesdk.pro.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

/**
 * 手机号验证码登录弹窗
 */
public class PhoneLoginDialog extends BaseDialog {

  /**
   * Static, so it reflects whichever instance was created or dismissed most recently; it is
   * cleared only after super.dismiss() returns.
   */
  public static boolean isShowing = false;

  private EditText phoneEdit;
  private ImageView clearPhoneView;

  private EditText codeEdit;
  private ImageView clearCodeView;

  private TextView getCodeView;
  private TextView loginView;
  private ImageView loginVerifyCodeView;

  private ImageView loginWxView;

  private CheckBox agreeBox;
  private TextView protocolView;

  private TextView timeCountView;
  private ImageView backView;
  private ImageView closeView;

  private CodeCountDownTimer timer;

  // 1 显示返回按钮，其他值显示关闭按钮
  private int mode;

  public PhoneLoginDialog(Activity context, int mode) {
    super(context);
    this.mode = mode;
  }

  @Override public void dismiss() {
    // Cancelling first stops any pending onTick or onFinish from writing to the views of a closed
    // dialog. The null check covers a dismiss that arrives before onCreate has built the timer.
    if (timer != null) timer.cancel();
    super.dismiss();
    isShowing = false;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isShowing = true;
    // The back key and outside taps do not close the dialog. Within this class, dismiss is called
    // only by the back, close, alternate-login and WeChat buttons.
    setCancelable(false);
    setContentView(
        findLayoutId("dy_self_login_verify_code_dialog"));
    findViews();
    updateViews();
    bindListeners();
  }




  /**
   * The span offsets are hard-coded against the literal sentence below. If the wording changes,
   * start and privacyStart must be recomputed or the links will cover the wrong characters.
   */
  private SpannableString buildProtocolText() {
    String protocol = "《服务协议》";
    String privacy = "《隐私政策》";

    int protocolColor = Color.parseColor("#6B77D0");
    int privacyColor = Color.parseColor("#6B77D0");

    SpannableString spannableString = new SpannableString("登录即同意《服务协议》和《隐私政策》并授权秒验使用本机号码登录");

    // Worked offsets: the prefix 登录即同意 is 5 characters, so the service link covers indices 5 to 11
    // (the 6 characters of 《服务协议》). Index 11 is 和, so the privacy link covers 12 to 18.
    int start = 5;
    int end = start + protocol.length();
    int privacyStart = end + 1;
    int privacyEnd = privacyStart + privacy.length();

    if (!TextUtils.isEmpty(protocol)) {
      // Each link reads its URL from DyApiImpl when it is tapped and opens it in WebViewActivity.
      // Removing the underline leaves the colour span as the only visual cue.
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override public void onClick(View widget) {
          WebViewActivity.launch(getActivity(), DyApiImpl.getInstance().getServiceProtocol());
        }

        @Override public void updateDrawState(TextPaint ds) {
          ds.setUnderlineText(false);//去掉下滑线
        }
      };
      // The click span and the colour span share the same range. EXCLUSIVE_EXCLUSIVE keeps a span
      // from growing if text is inserted at its edges.
      spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannableString.setSpan(new ForegroundColorSpan(protocolColor), start, end,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (!TextUtils.isEmpty(privacy)) {
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override public void onClick(View widget) {
          WebViewActivity.launch(getActivity(), DyApiImpl.getInstance().getPrivateProtocol());
        }

        @Override public void updateDrawState(TextPaint ds) {
          ds.setUnderlineText(false);//去掉下滑线
        }
      };
      spannableString.setSpan(clickableSpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannableString.setSpan(new ForegroundColorSpan(privacyColor), privacyStart, privacyEnd,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannableString;
  }

  private void updateViews() {
    // Each dialog gets its own timer, with total length and tick interval taken from the two
    // constants. It exists before any listener is bound, so the SMS success path can start it
    // directly.
    timer = new CodeCountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
    protocolView.setText(buildProtocolText());
    // Without a movement method the ClickableSpans above never receive taps.
    protocolView.setMovementMethod(LinkMovementMethod.getInstance());
    // Back (mode 1) returns to the MobLoginHelper login flow, while close only dismisses.
    if (mode == 1) {
      backView.setVisibility(View.VISIBLE);
      closeView.setVisibility(View.GONE);
    } else {
      backView.setVisibility(View.GONE);
      closeView.setVisibility(View.VISIBLE);
    }
    // The WeChat button is hidden when no app id is configured, so its click handler cannot run
    // without one.
    String wxAppId = DyApiImpl.getInstance().getWeiXinAppId();
    if (TextUtils.isEmpty(wxAppId)) {
      loginWxView.setVisibility(View.GONE);
    } else {
      loginWxView.setVisibility(View.VISIBLE);
    }
    // The alternate-login button follows the same rule: it is hidden when no Mob app key is
    // returned.
    String key = com.melvilia.gamesdk.pro.login2.MobLoginHelper.getMobAppKey(getContext());
    if (TextUtils.isEmpty(key)) {
      loginVerifyCodeView.setVisibility(View.GONE);
    } else {
      loginVerifyCodeView.setVisibility(View.VISIBLE);
    }
  }

  private void bindListeners() {
    // Back and the alternate-login button both dismiss first, which also cancels the timer, and
    // then hand over to MobLoginHelper.startLogin.
    backView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        MobLoginHelper.startLogin(getActivity());
      }
    });
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
    //获取验证码
    getCodeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestVerifyCode();
      }
    });
    //点击登录
    loginView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        loginWithCode();
      }
    });

    loginVerifyCodeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        MobLoginHelper.startLogin(getActivity());
      }
    });

    loginWxView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // WeChat login, like loginWithCode, requires the agreement box to be checked before it
        // dismisses and starts.
        if (!agreeBox.isChecked()) {
          ToastUtil.showShortToast("请阅读并同意用户协议及隐私政策");
          return;
        }
        dismiss();
        DyApiImpl.getInstance().loginWithWeiXin(DyApiImpl.getInstance().getCurrentActivity());
      }
    });

    clearCodeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        codeEdit.setText("");
      }
    });

    clearPhoneView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        phoneEdit.setText("");
      }
    });

    // A clear icon is visible only while its field is focused and not empty. Losing focus hides
    // it, and gaining focus shows it only if text is already present.
    phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          clearPhoneView.setVisibility(View.GONE);
        } else {
          if (phoneEdit.getText().length() > 0) {
            clearPhoneView.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          clearCodeView.setVisibility(View.GONE);
        } else {
          if (codeEdit.getText().length() > 0) {
            clearCodeView.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    phoneEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The hasFocus check keeps the icon hidden for text changes in an unfocused field.
        // Emptying the field, for example with the clear icon, always hides it.
        if (charSequence != null && charSequence.length() > 0 && phoneEdit.hasFocus()) {
          clearPhoneView.setVisibility(View.VISIBLE);
        } else {
          clearPhoneView.setVisibility(View.GONE);
        }
      }

      @Override public void afterTextChanged(Editable editable) {

      }
    });

    codeEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence != null && charSequence.length() > 0 && codeEdit.hasFocus()) {
          clearCodeView.setVisibility(View.VISIBLE);
        } else {
          clearCodeView.setVisibility(View.GONE);
        }
      }

      @Override public void afterTextChanged(Editable editable) {

      }
    });
  }

  private void findViews() {
    backView = (ImageView) findId("back_iv");
    closeView = (ImageView) findId("close_iv");
    phoneEdit = (EditText) findId("telephone_et");
    clearPhoneView = (ImageView) findId("clear_username_iv");

    codeEdit = (EditText) findId("verify_code_et");
    clearCodeView = (ImageView) findId("clear_verify_code_iv");

    getCodeView = (TextView) findId("get_tel_verify_code_tv");
    timeCountView = (TextView) findId("time_count_tv");
    loginView = (TextView) findId("login_tv");
    loginVerifyCodeView = (ImageView) findId("login_verify_code_iv");
    loginWxView = (ImageView) findId("login_wx_iv");
    agreeBox = (CheckBox) findId("agree_ck");
    protocolView = (TextView) findId("protocol_tv");
  }

  /**
   * Checks run in a fixed order and stop at the first failure, each with its own toast: agreement,
   * empty phone, phone shape, empty code. For example, "1380000000" (10 characters) passes the
   * empty check but fails the length check.
   */
  private void loginWithCode() {
    if (!agreeBox.isChecked()) {
      ToastUtil.showShortToast("请阅读并同意用户协议及隐私政策");
      return;
    }
    String phone = phoneEdit.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      ToastUtil.showShortToast("请输入手机号码！");
      return;
    }
    // Only the first character and the length are checked, so any 11 characters beginning with 1
    // pass, digits or not.
    if (!phone.startsWith("1") || phone.length() != 11) {
      ToastUtil.showShortToast("请输入正确的手机号码！");
      return;
    }
    String code = codeEdit.getText().toString().trim();
    if (TextUtils.isEmpty(code)) {
      ToastUtil.showShortToast("请输入短信验证码！");
      return;
    }
    // The request runs with the loading dialog on screen. LoginResultCallback receives the
    // activity, "", "3" and this dialog.
    LoadingDialog.show(getContext());
    ApiClient apiClient = new ApiClient();
    apiClient.loginByPhone(phone, code, new LoginResultCallback(getActivity(), "", "3", this));
  }

  /**
   * While running, the timer keeps getCodeView hidden, so no new request can be made, and
   * timeCountView shows the seconds left. onFinish restores the button text and swaps the two
   * views back.
   */
  private class CodeCountDownTimer extends CountDownTimer {
    /**
     * @param millisInFuture    表示以毫秒为单位 倒计时的总数
     *                          <p>
     *                          例如 millisInFuture=1000 表示1秒
     * @param countDownInterval 表示 间隔 多少毫秒 调用一次 onTick
     *                          <p>
     *                          例如: countDownInterval =1000 ; 表示每1000毫秒调用一次onTick()
     */
    CodeCountDownTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override public void onFinish() {
      if (getCodeView != null) {
        getCodeView.setText("获取验证码");
        getCodeView.setVisibility(View.VISIBLE);
        timeCountView.setVisibility(View.GONE);
      }
    }

    @Override public void onTick(long millisUntilFinished) {
      if (getCodeView != null) {
        // Integer division truncates. With 59999 ms left the label reads 59秒.
        millisUntilFinished = millisUntilFinished / 1000;
        String time = millisUntilFinished + "秒";
        getCodeView.setVisibility(View.GONE);
        timeCountView.setVisibility(View.VISIBLE);
        timeCountView.setText(time);
      }
    }
  }

  /**
   * Validates the phone the same way loginWithCode does, without the agreement and code checks,
   * then requests an SMS for the "login" purpose.
   */
  private void requestVerifyCode() {
    String phone = phoneEdit.getText().toString();
    if (TextUtils.isEmpty(phone)) {
      ToastUtil.showShortToast("请输入手机号码！");
      return;
    }
    if (!phone.startsWith("1") || phone.length() != 11) {
      ToastUtil.showShortToast("请输入正确的手机号码！");
      return;
    }
    LoadingDialog.show(getContext());
    ApiClient apiClient = new ApiClient();
    apiClient.sendSmsCode("login", phone, new HttpCallback<String>() {
      @Override public void onSuccess(String response) {
        LoadingDialog.dismiss();
        // A delivered response can still report failure, so the body is parsed. The countdown
        // starts only on a reported success; otherwise the button stays available for another try.
        if (ResponseParser.isSuccess(response)) {
          timer.start();
          ToastUtil.showShortToast(ResponseParser.getMessage(response));
        } else {
          ToastUtil.showShortToast(ResponseParser.getErrorMessage(response));
        }
      }

      // The loading dialog is dismissed on request errors as well, so it does not stay on screen
      // after a failed call.
      @Override public void onError(Throwable error, boolean cancel) {
        LoadingDialog.dismiss();
        ToastUtil.showShortToast(ErrorParser.getErrorMessage(error));
      }
    });
  }





  /**
   * Passes mode through to choose the back or close button, and hands the new dialog to
   * DialogUtil.showDialog with the same activity.
   */
  public static void show(Activity activity, int mode) {
    DialogUtil.showDialog(activity, new PhoneLoginDialog(activity, mode));
  }
}
