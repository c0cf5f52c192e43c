package com.melvilia.gamesdk.pro.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.melvilia.gamesdk.c.view.LoadingProgressDialog;

/**
 * desc: 全局加载框。Static calls over one shared LoadingProgressDialog, so a spinner opened by one
 * screen can be closed by another (for example LoginResultCallback). Not a Dialog itself.
 */
public class LoadingDialog {

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posted it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static LoadingProgressDialog dialog;
    /**
     * The spinner's activity; a show from another activity replaces the spinner instead of reusing
     * it.
     */
    private static Activity owner;

    public static void show(Context context) {
        show(context, null);
    }

    /**
     * May be called from any thread. A null or empty message keeps the layout's text (or the
     * text already shown when the open spinner is reused).
     */
    public static void show(final Context context, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = findActivity(context);
                // A context with no activity behind it, such as the application, shows nothing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    // The open spinner of the same activity is reused with the new message.
                    if (dialog != null && dialog.isShowing() && owner == activity) {
                        dialog.setMessage(message);
                        return;
                    }
                    // Closes a spinner of another activity, or one no longer showing, so only one
                    // exists at a time.
                    closeDialog();
                    dialog = new LoadingProgressDialog(activity);
                    owner = activity;
                    dialog.show();
                    dialog.setMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Safe to call when nothing is showing and from any thread.
     */
    public static void dismiss() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    private static void closeDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when dismiss threw, so the next show starts a new spinner.
        dialog = null;
        owner = null;
    }

    // Dialog contexts are ContextThemeWrappers around the activity.
    private static Activity findActivity(Context context) {
        // Stops at the first context that is not a wrapper, such as the application's base
        // context, and returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void runOnMain(Runnable task) {
        // On the main thread the task runs at once; tasks from other threads run in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
