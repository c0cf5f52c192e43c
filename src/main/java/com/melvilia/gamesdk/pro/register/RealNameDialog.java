/*
 * Collects a real name and an ID card number and sends them to the server for real-name
 * certification. The complete button checks that both fields are non-empty, calls
 * ApiClient.certifyRealName and, on a success response, copies the returned real and age values
 * into UserSession. It then dismisses the dialog and notifies the optional
 * OnCertificationCallback. The skip button dismisses and reports through
 * DyApiImpl.skipCertification. Focus and text listeners drive the clear icons, field icons and
 * underline colours, matching the register form, whose view ids the inputs reuse.
 */
package com.melvilia.gamesdk.pro.register;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.openapi.OnCertificationCallback;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

public class RealNameDialog extends BaseDialog {

    private EditText nameEt, idCardEt;

    private ImageView clearNameIv, clearIdIv;

    private TextView redTipsTv, nextVerifyTv, completeVerifyTv;

    private ImageView accountIv;

    private View accountBottomLine;

    private ImageView pwdIv;

    private View pwdBottomLine;

    /**
     * Mode values passed to the constructor and to show.
     */
    public static final int MODE_PRIMARY = 0X001;

    public static final int MODE_SECONDARY = 0X002;

    /**
     * May stay null; the success path calls it only after a non-null check.
     */
    private OnCertificationCallback certificationCallback;

    public RealNameDialog(Activity context, int mode) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getApplicationContext(), "dy_verify_real_name_layout"));
        // With no cancel by back key or outside tap, the dialog closes from the code shown here
        // only through the complete or skip buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initViews();
        initData();
    }

    private void initViews() {
        // The name and ID inputs use the username_et and password_et ids from the layout.
        nameEt=findId("username_et");
        idCardEt=findId("password_et");
        clearNameIv=findId("clear_username_iv");
        clearIdIv=findId("clear_password_iv");
        accountIv=findId("account_iv");
        accountBottomLine=findId("account_bottom_line");
        pwdIv=findId("pwd_iv");
        pwdBottomLine=findId("pwd_bottom_line");
        nextVerifyTv=findId("next_verify_tv");
        completeVerifyTv=findId("complete_verify_tv");
        redTipsTv=findId("dy_register_red_tips_tv");
        // Notice that national rules require real-name verification for the account, and that
        // minors face top-up and login limits.
        redTipsTv.setText(Html.fromHtml("根据国家相关法规，您的账号需要进行实名认证，未成年人将会受到充值与登录限制"));
        completeVerifyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed values are checked in order, name first, so with both fields empty only
                // the name prompt appears.
                String name=nameEt.getText().toString().trim();
                String id=idCardEt.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    ToastUtil.showShortToast("请输入您的真实姓名");
                    return;
                }
                if(TextUtils.isEmpty(id)){
                    ToastUtil.showShortToast("请输入您的身份证号");
                    return;
                }
                // Both the success and the error path dismiss this loading dialog before doing
                // anything else.
                LoadingDialog.show(getActivity());
                ApiClient client=new ApiClient();
                client.certifyRealName(name, id, new HttpCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        LoadingDialog.dismiss();
                        // Success is decided from the response body, so a reply delivered to
                        // onSuccess can still be a rejection. In that case the server's message is
                        // toasted and the dialog stays open for another attempt.
                        if(ResponseParser.isSuccess(data)){
                            // optInt gives 0 for a missing key, so an absent real or age reaches
                            // the session and the callback as 0.
                            int real=ResponseParser.getData(data).optInt("real");
                            int age=ResponseParser.getData(data).optInt("age");
                            UserSession.getInstance().setRealNameStatus(real);
                            UserSession.getInstance().setAge(age);
                            ToastUtil.showShortToast("实名认证成功");
                            // The dialog is dismissed before the callback runs, so the callback
                            // may show the next screen.
                            dismiss();
                            if(null!=certificationCallback){
                                certificationCallback.onCertificationSuccess(real,age);
                            }
                        }else{
                            ToastUtil.showShortToast(ResponseParser.getMessage(data));
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isOnCallback) {
                        LoadingDialog.dismiss();
                        ToastUtil.showShortToast(ErrorParser.getErrorMessage(error));
                    }
                });
            }
        });
        // Skipping calls no server endpoint; only DyApiImpl is told.
        nextVerifyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                DyApiImpl.getInstance().skipCertification();
            }
        });
        clearNameIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEt.setText("");
            }
        });
        clearIdIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idCardEt.setText("");
            }
        });
        nameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearNameIv.setVisibility(View.GONE);
                } else if (nameEt.getText().length() > 0) {
                    clearNameIv.setVisibility(View.VISIBLE);
                }
                if (hasFocus) {
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_sel"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    accountIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_account_nor"));
                    accountBottomLine.setBackgroundColor(getContext().getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        idCardEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearIdIv.setVisibility(View.GONE);
                } else if (idCardEt.getText().length() > 0) {
                    clearIdIv.setVisibility(View.VISIBLE);
                }
                if (hasFocus) {
                    // The ID field uses the verify-code icon pair rather than a password icon.
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_sel"));
                    pwdBottomLine.setBackgroundColor(getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_blue")));
                } else {
                    pwdIv.setImageResource(ResourceIds.getDrawableId(getActivity(), "dy_sdk_verify_code_nor"));
                    pwdBottomLine.setBackgroundColor(getResources().getColor(ResourceIds.getColorId(getActivity(), "dy_theme_line_grey")));
                }
            }
        });
        // Unlike the register form, these watchers only toggle the clear icons; this dialog has no
        // red tips view that hides on edit.
        nameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    clearNameIv.setVisibility(View.VISIBLE);
                } else {
                    clearNameIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        idCardEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    clearIdIv.setVisibility(View.VISIBLE);
                } else {
                    clearIdIv.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void initData() {

    }

    public void setCertificationCallback(OnCertificationCallback certificationCallback) {
        this.certificationCallback = certificationCallback;
    }

    /**
     * mode goes to the constructor, and the callback is attached before the dialog is shown.
     */
    public static void show(Activity activity, int mode, OnCertificationCallback certificationCallback) {
        RealNameDialog dialog = new RealNameDialog(activity, mode);
        dialog.setCertificationCallback(certificationCallback);
        DialogUtil.showDialog(activity, dialog);
    }

}
