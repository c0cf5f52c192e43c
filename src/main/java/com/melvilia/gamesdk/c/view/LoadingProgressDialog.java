/*
 * Modal loading dialog whose message can be set before or after the dialog is shown: setMessage
 * stores non-empty text and writes it to the view once the view exists, and onCreate applies any
 * stored text after it finds the view.
 */
package com.melvilia.gamesdk.c.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.melvilia.gamesdk.pro.util.ResourceIds;

public class LoadingProgressDialog extends Dialog {

    private TextView messageTv;
    private String messageStr;

    public LoadingProgressDialog(Context context) {
        super(context, ResourceIds.getStyleId(context, "DyDialogStyle"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getContext(),"dy_loaing_progress_bar_layout"));
        setCanceledOnTouchOutside(false);
        initView();
        initData();
    }

    private void initData() {

        if(messageStr != null && messageTv != null) {
            messageTv.setText(messageStr);
        }
    }

    private void initView() {

        messageTv = findViewById(ResourceIds.getViewId(getContext(), "message_tv"));
    }

    /**
     * A null or empty message is ignored, so the previous text, or the layout's default text,
     * stays.
     */
    public void setMessage(String message) {

        if(!TextUtils.isEmpty(message)) {
            this.messageStr = message;
            if(messageTv != null) {
                messageTv.setText(message);
            }
        }
    }
}
