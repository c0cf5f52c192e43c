package com.melvilia.gamesdk.pro.bind;

import android.app.Activity;

import com.melvilia.gamesdk.pro.register.BindPhoneDialog;
import com.melvilia.gamesdk.pro.util.ToastUtil;

/**
 * 支付限额或实名检查未通过时，提示服务器的消息并引导绑定手机。
 */
public class PhoneBindHelper {

    /**
     * @param type    callers always pass 0; kept for their signature
     * @param message the server's reason, shown as a toast
     */
    public static void show(Activity activity, int type, String message) {
        // type is ignored. Every call shows the toast, then opens the binding dialog.
        ToastUtil.showShortToast(message);
        BindPhoneDialog.show(activity, null);
    }
}
