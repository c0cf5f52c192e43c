/*
 * Consent dialog: both "agree" and "disagree" store the choice under
 * PrefsHelper.AGREE_USER_PROTOCOL and then dismiss. UserProtocolActivity reads that flag in its
 * dismiss listener, so the flag must be written before dismiss. The two links open the service
 * protocol and privacy protocol URLs from DyApiImpl in WebViewActivity and leave the dialog open.
 * The dialog cannot be cancelled, so the user has to pick one of the two buttons.
 */
package com.melvilia.gamesdk.c.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.util.PrefsHelper;

public class UserProtocolDialog extends BaseDialog {

    private TextView noAgreeTv;
    private TextView agreeTv;
    private TextView userServiceTv;
    private TextView userPrivateServiceTv;
    public Context context;

    public UserProtocolDialog(Activity activity) {

        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        onCreate();
    }

    protected void onCreate() {

        setContentView(findLayoutId("dy_dialog_user_protocal_layout"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initViews();
        afterViews();
    }

    private void initViews() {

        noAgreeTv = (TextView) findId("not_agree_tv");
        agreeTv = (TextView) findId("agree_tv");
        userServiceTv = (TextView) findId("user_service_tv");
        userPrivateServiceTv = (TextView) findId("user_private_service_tv");
    }

    private void afterViews() {

        noAgreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writing false, not just skipping the write, makes an earlier agreement get
                // overwritten when the user now declines.
                PrefsHelper.putBoolean(getContext(),PrefsHelper.AGREE_USER_PROTOCOL, false);
                dismiss();
            }
        });

        agreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PrefsHelper.putBoolean(getContext(),PrefsHelper.AGREE_USER_PROTOCOL, true);
                dismiss();
            }
        });

        userServiceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The WebViewActivity opens above the dialog and this page returns to the dialog
                // when closed.
                WebViewActivity.launch(getContext(), DyApiImpl.getInstance().getServiceProtocol());
            }
        });

        userPrivateServiceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebViewActivity.launch(getContext(), DyApiImpl.getInstance().getPrivateProtocol());
            }
        });
    }
}
