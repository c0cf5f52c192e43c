/*
 * Base dialog bound to an Activity and themed with DyDialogStyle, which is resolved by name at
 * runtime. It adds helpers that find layout, view and drawable ids by name through ResourceIds,
 * plus Activity-like methods such as finish and getActivity, so dialog code can be written like
 * activity code. Both constructors turn off closing on an outside touch.
 */
package com.melvilia.gamesdk.component.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.melvilia.gamesdk.pro.util.ResourceIds;

public class BaseDialog extends Dialog {

    public static final long MILLIS_IN_FUTURE = 90000L;
    public static final long COUNT_DOWN_INTERVAL = 1000L;

    private Activity activity;

    public int findDrawableId(String name) {
        return ResourceIds.getDrawableId(getContext(), name);
    }

    /**
     * The cast is unchecked, so a wrong view type only fails with ClassCastException where the
     * caller assigns the result.
     */
    public <T extends View> T findId(String idName) {
        return (T) findViewById(ResourceIds.getViewId(getContext(), idName));
    }

    public BaseDialog(Activity activity) {
        super(activity, ResourceIds.getStyleId(activity, "DyDialogStyle"));
        this.activity = activity;
        setCanceledOnTouchOutside(false);
    }

    public int findLayoutId(String name) {
        return ResourceIds.getLayoutId(getContext(), name);
    }

    public Context getApplicationContext() {
        // Returns the dialog's own context, not the application context.
        return getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public void finish(){
        dismiss();
    }

    public Activity getActivity() {
        return activity;
    }

    public BaseDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        setCanceledOnTouchOutside(false);
    }

}
