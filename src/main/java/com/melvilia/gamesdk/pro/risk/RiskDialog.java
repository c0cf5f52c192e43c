/*
 * Shows a blocking message about a risky device or network state and lets the user retry or
 * contact customer service. Retry re-runs the VPN, Wi-Fi proxy and ADB checks from DyIdApi. If any
 * check is still true, the message is updated and also shown as a toast; otherwise the dialog
 * closes. Before showing a new instance, the static show() dismisses the one it showed last if it
 * is still visible.
 */
package com.melvilia.gamesdk.pro.risk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvilia.dyid.sdk.openapi.DyIdApi;
import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.ToastUtil;

public class RiskDialog extends BaseDialog {

    private TextView messageTv;

    private TextView kefuTv;
    private TextView retryTv;

    /**
     * Tracks the dialog being shown so that the next show can dismiss it first.
     */
    private static RiskDialog currentDialog;

    private String message;

    public RiskDialog(Activity activity, String message) {
        super(activity);
        this.message = message;
    }

    private void bindClickListeners() {
        retryTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean isVpn = DyIdApi.getApi().checkVPN(getActivity());
                boolean isProxy = DyIdApi.getApi().isWifiProxy(getActivity());
                boolean isAdb = DyIdApi.getApi().enableAdb(getActivity());
                boolean isRisk = isVpn || isProxy || isAdb;
                if (isRisk) {
                    String message = "";
                    // Only one message is shown, checked in the order VPN, proxy, ADB; with both a
                    // VPN and ADB on, the VPN text wins.
                    if (isVpn) {
                        message = "您当前的网络环境存在安全风险,\n请更换网络后在打开游戏。";
                    } else if (isProxy) {
                        message = "您当前的无线网络存在风险,\n请更换网络后在打开游戏。";
                    } else if (isAdb) {
                        message = "您当前的手机开启了开发者模式,\n请关闭后重新打开游戏。";
                    }
                    ToastUtil.showShortToast(message);
                    messageTv.setText(message);
                } else {
                    dismiss();
                }
            }
        });
        kefuTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                CommonUtils.openCustomerService(getActivity());
            }
        });
    }

    private void bindViews() {
        messageTv = (TextView) findId("message_tv");
        kefuTv = (TextView) findId("kefu_tv");
        retryTv = (TextView) findId("retry_tv");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findLayoutId("dy_risk_layout"));
        // Neither back nor an outside tap closes it; it closes on a retry with all checks clear or
        // when a later show() replaces it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Views must be bound first, since fillMessage and the listeners use them.
        bindViews();
        fillMessage();
        bindClickListeners();
    }

    private void fillMessage() {
        messageTv.setText(message);
    }

    public static void show(Activity activity, String message) {
        try {
            // A still-visible earlier dialog is dismissed before the static reference moves to the
            // new one.
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = new RiskDialog(activity, message);
            currentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
