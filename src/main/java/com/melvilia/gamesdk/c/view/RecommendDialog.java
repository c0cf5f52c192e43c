/*
 * Shows a poster image fetched from posterUrl through the xutils image loader. Tapping the poster
 * opens webUrl and closes the dialog, and the close icon only closes it. Both URLs are fixed at
 * construction, and the views are bound in onCreate, so the image loads when the dialog is first
 * shown.
 */
package com.melvilia.gamesdk.c.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melvilia.gamesdk.c.http.xutils.x;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.UrlOpener;

public class RecommendDialog extends Dialog {

    private String posterUrl;
    private String webUrl;
    private ImageView posterIv;
    private ImageView closeRightIv;
    /**
     * Kept for UrlOpener and DialogUtil, which take the context together with the dialog.
     */
    private Context context;

    public RecommendDialog(Context context, String posterUrl, String webUrl) {

        super(context, ResourceIds.getStyleId(context, "DyDialogStyle"));
        this.context = context;
        this.posterUrl = posterUrl;
        this.webUrl = webUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getContext(), "dy_recommend_dialog"));
        // The dialog closes only through the close icon or the poster; touching outside it does
        // nothing.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
    }

    private void initData() {

        x.image().bind(posterIv,posterUrl);
    }

    private void initView() {
        posterIv = findViewById(ResourceIds.getViewId(getContext(), "poster_iv"));
        closeRightIv = findViewById(ResourceIds.getViewId(getContext(), "close_right_iv"));
        closeRightIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogUtil.dismissDialog(context,RecommendDialog.this);
            }
        });
        posterIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UrlOpener.openUrl(context,webUrl);
                DialogUtil.dismissDialog(context,RecommendDialog.this);
            }
        });
    }

}
