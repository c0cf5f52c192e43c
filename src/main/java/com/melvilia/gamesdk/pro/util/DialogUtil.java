package com.melvilia.gamesdk.pro.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * desc: 弹窗显示与关闭工具类。
 */
public class DialogUtil {

    /**
     * Shows the dialog on the UI thread unless the activity is null or finishing. Other open
     * dialogs are left alone; callers close themselves.
     */
    public static void showDialog(final Activity activity, final Dialog dialog) {
        // This is checked on the calling thread. The activity may still finish before the posted
        // show runs, so the show is wrapped in a catch.
        if (activity == null || activity.isFinishing() || dialog == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A window whose activity has just gone throws BadTokenException.
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Null-safe; only a showing dialog is dismissed, and a failure (such as a finishing owner
     * activity) is only logged.
     */
    public static void dismissDialog(Context context, Dialog dialog) {
        try {
            // A dialog that is not showing is skipped, so calling this twice does no harm.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 确认框。Back and outside taps do not close it, so one of the two buttons always runs. Each
     * button dismisses the dialog first, then calls its listener if there is one.
     */
    public static void showConfirmDialog(Activity activity, String msg, String okText, String cancelText,
                                         final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The layout must hold message_tv, ok_tv and cancel_tv; the views are found by these names
        // and filled right after.
        final Dialog dialog = new Dialog(activity, ResourceIds.getStyleId(activity, "DyDialogStyle"));
        dialog.setContentView(ResourceIds.getLayoutId(activity, "dy_confirm_layout"));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView messageTv = dialog.findViewById(ResourceIds.getViewId(activity, "message_tv"));
        TextView okTv = dialog.findViewById(ResourceIds.getViewId(activity, "ok_tv"));
        TextView cancelTv = dialog.findViewById(ResourceIds.getViewId(activity, "cancel_tv"));
        messageTv.setText(msg);
        okTv.setText(okText);
        cancelTv.setText(cancelText);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means a listener that opens another dialog opens it after this
                // one has closed.
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        // showDialog checks the activity again and catches a failed show.
        showDialog(activity, dialog);
    }

    /**
     * Builds and shows the "welcome back" dialog with HTML text and no button. The caller closes
     * it with dismissDialog.
     */
    public static Dialog createDialog(Context context, String html) {
        // The text is parsed as HTML, so any player text in it must be escaped first, as
        // maskPhoneNumber does.
        return showWelcomeDialog(context, Html.fromHtml(html), null);
    }

    /**
     * Builds and shows the welcome dialog with the switch-account button wired to the listener.
     * It stays open until the listener or the caller dismisses it.
     */
    public static Dialog createDialog(Context context, String text, View.OnClickListener listener) {
        return showWelcomeDialog(context, text, listener);
    }

    // Both welcome forms share the dy_welcome_layout; switch_tv shows only with a listener.
    private static Dialog showWelcomeDialog(Context context, CharSequence text, View.OnClickListener listener) {
        Dialog dialog = new Dialog(context, ResourceIds.getStyleId(context, "DyDialogStyle"));
        dialog.setContentView(ResourceIds.getLayoutId(context, "dy_welcome_layout"));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView welcomeTv = dialog.findViewById(ResourceIds.getViewId(context, "welcome_tv"));
        TextView switchTv = dialog.findViewById(ResourceIds.getViewId(context, "switch_tv"));
        welcomeTv.setText(text);
        // Without a listener the button is hidden, and the dialog has no way to close itself.
        if (listener == null) {
            switchTv.setVisibility(View.GONE);
        } else {
            switchTv.setVisibility(View.VISIBLE);
            switchTv.setOnClickListener(listener);
        }
        // Unlike showDialog, this shows on the calling thread. A failed show is only logged, and
        // the dialog is still returned; dismissDialog then skips it because it is not showing.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
