/*
 * Collects a real name and an ID-card number in a dialog that cannot be cancelled, and submits
 * them for real-name certification. When the response reports success, it stores the returned real
 * and age values in UserSession, closes itself, and passes both values to the optional
 * OnCertificationCallback. When the response reports failure, the dialog stays open and shows the
 * error. The other button closes the dialog and exits the game, so the user either certifies or
 * leaves.
 */
package com.melvilia.gamesdk.pro.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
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
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

import org.json.JSONObject;

/**
 * 实名认证弹窗
 */
public class RealNameDialog extends BaseDialog {

  private EditText nameEdit;
  private EditText idEdit;

  private ImageView clearNameView;
  private ImageView clearIdView;

  private TextView nextView;
  private TextView completeView;

  /**
   * May be null. onCertificationSuccess is called only after a successful certification, never on
   * failure or on exit.
   */
  private OnCertificationCallback callback;

  public RealNameDialog(Activity context, OnCertificationCallback callback) {
    super(context);
    this.callback = callback;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The back key and outside taps cannot close the dialog; only a successful certification or
    // the exit button dismisses it.
    setCancelable(false);
    setContentView(findLayoutId("dy_self_real_name_dialog"));
    findViews();
    bindListeners();
  }

  private void bindListeners() {
    completeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Both are trimmed, so whitespace-only input counts as empty.
        final String realName = nameEdit.getText().toString().trim();
        final String idCard = idEdit.getText().toString().trim();
        if (TextUtils.isEmpty(realName)) {
          ToastUtil.showShortToast("请输入您的真实姓名");
          return;
        }
        if (TextUtils.isEmpty(idCard)) {
          ToastUtil.showShortToast("请输入您的身份证号");
          return;
        }
        // The loading dialog is shown before the request, and both callback paths dismiss it
        // before doing anything else.
        LoadingDialog.show(getActivity());
        ApiClient apiClient = new ApiClient();
        apiClient.certifyRealName(realName, idCard, new HttpCallback<String>() {
          @Override public void onSuccess(String response) {
            LoadingDialog.dismiss();
            if (ResponseParser.isSuccess(response)) {
              JSONObject data = ResponseParser.getData(response);
              // optInt returns 0 when a key is absent or not a number, so a success body without
              // these fields stores 0 for both values.
              int real = data.optInt("real");
              int age = data.optInt("age");
              // The session is updated before dismiss and the callback, so a callback that reads
              // UserSession sees the new values.
              UserSession.getInstance().setRealNameStatus(real);
              UserSession.getInstance().setAge(age);
              ToastUtil.showShortToast("实名认证成功");
              dismiss();
              if (callback != null) {
                callback.onCertificationSuccess(real, age);
              }
            } else {
              ToastUtil.showShortToast(ResponseParser.getErrorMessage(response));
            }
          }

          @Override public void onError(Throwable error, boolean cancel) {
            LoadingDialog.dismiss();
            ToastUtil.showShortToast(ErrorParser.getErrorMessage(error));
          }
        });
      }
    });

    // Leaving without certifying closes the dialog and then exits the game through DyApiImpl.
    nextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        DyApiImpl.getInstance().exitGame();
      }
    });

    clearNameView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        nameEdit.setText("");
      }
    });

    clearIdView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        idEdit.setText("");
      }
    });

    // Losing focus hides the clear icon; gaining focus shows it only if the field already has
    // text.
    nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          clearNameView.setVisibility(View.GONE);
        } else {
          if (nameEdit.getText().length() > 0) {
            clearNameView.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    idEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          clearIdView.setVisibility(View.GONE);
        } else {
          if (idEdit.getText().length() > 0) {
            clearIdView.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    nameEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      // Focus is not checked here, so any non-empty text shows the icon, even text set while the
      // field is unfocused. Clearing the field hides it.
      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence != null && charSequence.length() > 0) {
          clearNameView.setVisibility(View.VISIBLE);
        } else {
          clearNameView.setVisibility(View.GONE);
        }
      }

      @Override public void afterTextChanged(Editable editable) {

      }
    });

    idEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence != null && charSequence.length() > 0) {
          clearIdView.setVisibility(View.VISIBLE);
        } else {
          clearIdView.setVisibility(View.GONE);
        }
      }

      @Override public void afterTextChanged(Editable editable) {

      }
    });
  }

  private void findViews() {
    nameEdit = (EditText) findId("username_et");
    idEdit = (EditText) findId("password_et");
    clearNameView = (ImageView) findId("clear_username_iv");
    clearIdView = (ImageView) findId("clear_password_iv");
    nextView = (TextView) findId("next_verify_tv");
    completeView = (TextView) findId("complete_verify_tv");
  }

  /**
   * The callback may be null, since the success path checks it before calling.
   */
  public static void show(Activity activity, OnCertificationCallback callback) {
    DialogUtil.showDialog(activity, new RealNameDialog(activity, callback));
  }
}
