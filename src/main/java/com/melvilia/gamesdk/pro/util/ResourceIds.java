/*
 * Looks up resource ids by name at run time in the calling app's package, one method per resource
 * type. Each call asks Resources.getIdentifier for the given name and type, which returns 0 when
 * nothing matches, so callers must check for 0.
 */
package com.melvilia.gamesdk.pro.util;

import android.content.Context;

/**
 * desc: 资源id管理工具类。
 */
public class ResourceIds {
    public static int getAnimId(Context context, String resName) {
        // For example, getAnimId(context, "fade") returns the same id as R.anim.fade would in that
        // package, or 0 if there is none.
        return context.getResources().getIdentifier(resName, "anim", context.getPackageName());
    }

    public static int getColorId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "color", context.getPackageName());
    }

    public static int getDimenId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "dimen", context.getPackageName());
    }

    public static int getDrawableId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    public static int getViewId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "layout", context.getPackageName());
    }

    public static int getMenuId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "menu", context.getPackageName());
    }

    public static String getStringById(Context context, String resName) {
        // A missing string resource gives id 0 here, and getString(0) then throws
        // Resources.NotFoundException instead of returning a value.
        return context.getResources().getString(
                context.getResources().getIdentifier(resName, "string", context.getPackageName())
        );
    }

    public static int getStyleId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "style", context.getPackageName());
    }
}
