/*
 * Shows the newly registered username and password with the app's icon and name, and lets the user
 * save a picture of that screen to the album. The constructor keeps the credentials, and fillData
 * writes them into the views after initViews has looked those views up. Both buttons render
 * parentLayout through its drawing cache, pass the bitmap to BitmapSaver.saveToAlbum and toast the
 * result. The play button then dismisses and passes the stored login data to notifyLoginSuccess,
 * so the login is reported only when the user leaves this screen.
 */
package com.melvilia.gamesdk.pro.register;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.BitmapSaver;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ToastUtil;

public class RegisterSuccessDialog extends BaseDialog {

    private TextView usernameTv, passwordTv, tipsTv, playGameTv, savePhotoTv, dyTitleTv;

    private ImageView dyIconIv;

    private String username, password;

    private View parentLayout;

    public RegisterSuccessDialog(Activity context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    private void initViews() {
        parentLayout = findId("parent_layout");
        usernameTv = findId("username_tv");
        passwordTv = findId("password_tv");
        tipsTv = findId("tips_tv");
        playGameTv = findId("play_game_tv");
        savePhotoTv = findId("save_photo_tv");
        dyIconIv = findId("dy_icon_iv");
        dyTitleTv = findId("dy_title_tv");
        playGameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while saving is caught and printed, so the dialog still closes and
                // the login is still reported.
                try {
                    parentLayout.setDrawingCacheEnabled(true);
                    parentLayout.buildDrawingCache();
                    parentLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    final Bitmap saveImg = parentLayout.getDrawingCache();
                    boolean saved = BitmapSaver.saveToAlbum(getApplicationContext(), saveImg);
                    ToastUtil.showShortToast(saved ? "账号密码已保存到相册" : "保存失败，请截图保存账号密码");
                    parentLayout.destroyDrawingCache();// 删除对应缓存
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
                // Reads back the data that QuickRegisterDialog stored with saveLoginData on
                // registration success.
                String loginData = DyApiImpl.getInstance().getLoginData();
                DyApiImpl.getInstance().notifyLoginSuccess(loginData);
            }
        });
        savePhotoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentLayout.setDrawingCacheEnabled(true);
                parentLayout.buildDrawingCache();
                parentLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                final Bitmap saveImg = parentLayout.getDrawingCache();
                boolean saved = BitmapSaver.saveToAlbum(getApplicationContext(), saveImg);
                ToastUtil.showShortToast(saved ? "账号密码已保存到相册" : "保存失败，请截图保存账号密码");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getApplicationContext(), "dy_register_success_layout"));
        // Not cancelable, so within this class the play button is the only way the dialog closes.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initViews();
        fillData();
    }

    private void fillData() {
        dyIconIv.setBackground(CommonUtils.getAppIcon(getApplicationContext()));
        dyTitleTv.setText(CommonUtils.getAppName());
        usernameTv.setText(username);
        passwordTv.setText(password);
        // Tip suggesting the user save the account or bind a phone number, with that phrase shown
        // blue and underlined. It also says the account has been saved to the album.
        tipsTv.setText(Html.fromHtml("您使用的是快速账号，建议保存账号或<font color='#00B9FF'><u>绑定手机号码</u></font>，避免游戏账号丢失造成损失(当前账号已保存到相册)"));
    }

    public static void show(Activity context, String username, String password) {
        DialogUtil.showDialog(context, new RegisterSuccessDialog(context, username, password));
    }

}
