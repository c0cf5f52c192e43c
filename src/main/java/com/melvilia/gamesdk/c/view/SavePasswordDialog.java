/*
 * Shows the user's account and password with a request to keep a screenshot. On button tap it
 * renders the dialog layout to a bitmap, saves it to the album, toasts the result, dismisses
 * itself, then calls the listener. show is the entry point that attaches the listener before
 * display. The dialog cannot be cancelled, so the button is its only way out.
 */
package com.melvilia.gamesdk.c.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.util.BitmapSaver;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.ToastUtil;

public class SavePasswordDialog extends BaseDialog {

    private RelativeLayout parentLayout;
    private TextView contentTv;
    private TextView accountTv;
    private TextView passwordTv;
    private Button loginBtn;
    private String account;
    private String password;
    private View.OnClickListener onSaveClickListener;

    public SavePasswordDialog(Activity activity, String account, String password) {

        super(activity);
        this.account = account;
        this.password = password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Setup happens in the no-argument onCreate after the framework call, the same pattern as
        // UserProtocolDialog.
        onCreate();
    }

    public void setOnSaveClickListener(View.OnClickListener onClickListener) {
        onSaveClickListener = onClickListener;
    }

    protected void onCreate() {
        setContentView(findLayoutId("dy_save_password_layout"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initViews();
        afterViews();
    }

    private void initViews() {
        parentLayout = (RelativeLayout) findId("dy_parent_layout");
        contentTv = (TextView) findId("dy_sdk_content_tv");
        accountTv = (TextView) findId("dy_sdk_account_tv");
        passwordTv = (TextView) findId("dy_sdk_password_tv");
        loginBtn = (Button) findId("dy_login_tv");
    }

    private void afterViews() {
        contentTv.setText(Html.fromHtml("目前平台正在维护中，为了能继续登录之前的游戏，请点击下方登录按钮重新登录。为了防止遗忘，请<font color='#FF007EFF'>截图保存</font>，并在登录后尽快<font color='#FF007EFF'>绑定手机号</font>"));
        accountTv.setText("账号:" + account);
        passwordTv.setText("密码:" + password);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The drawing cache of parentLayout gives a bitmap of the visible dialog,
                    // including the account and password text, and it is destroyed after saving.
                    // If any step throws, the exception is only logged, and the dismiss and
                    // listener call below still run.
                    parentLayout.setDrawingCacheEnabled(true);
                    parentLayout.buildDrawingCache();
                    parentLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap bitmap = parentLayout.getDrawingCache();
                    boolean saved = BitmapSaver.saveToAlbum(getContext(), bitmap);
                    ToastUtil.showShortToast(saved ? "账号密码已保存到相册" : "保存失败，请截图保存账号密码");
                    parentLayout.destroyDrawingCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
                if (onSaveClickListener != null) {
                    // The listener receives null instead of a View, so it must not use its
                    // argument.
                    onSaveClickListener.onClick(null);
                }
            }
        });
    }

    public static void show(Activity activity, String account, String password, View.OnClickListener listener) {
        SavePasswordDialog savePasswordDialog = new SavePasswordDialog(activity, account, password);
        savePasswordDialog.setOnSaveClickListener(listener);
        DialogUtil.showDialog(activity, savePasswordDialog);
    }
}
