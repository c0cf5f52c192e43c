package com.melvilia.gamesdk.pro.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.app.AppHolder;

import java.util.Random;

/**
 * desc: 账号页面用到的通用工具：链接、应用信息、手机号显示、快速注册账号。
 */
public class CommonUtils {

    private static final Random RANDOM = new Random();
    /**
     * LETTERS has no l or o and DIGITS has no 0 or 1, so no character of a generated name or
     * password can be misread as another of them.
     */
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";

    /**
     * Opens the URL in an outside browser. The context may be the application, hence the new
     * task flag; no browser only logs.
     */
    public static void openInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setFlags replaces any flags the intent had, leaving NEW_TASK as the only one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 联系客服。
     */
    public static void openCustomerService(Activity activity) {
        WebViewActivity.launch(activity, UrlConfig.getInstance().getKefuUrl());
    }

    /**
     * An 11-digit number in groups, for example "138 1234 5678"; anything else as given.
     */
    public static String formatPhone(String phone) {
        // Only the length is checked, so any 11 characters are grouped 3-4-4.
        if (phone == null || phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }

    /**
     * The middle four digits hidden, for example "138****5678". The result goes into HTML, so it
     * is escaped.
     */
    public static String maskPhoneNumber(String phone) {
        if (phone == null || phone.length() != 11) {
            // Unlike formatPhone, null gives "" here, because the result always goes into HTML.
            return TextUtils.htmlEncode(phone == null ? "" : phone);
        }
        return TextUtils.htmlEncode(phone.substring(0, 3) + "****" + phone.substring(7));
    }

    /**
     * A manifest meta-data value as text; "" when absent. Numbers and booleans are turned into
     * text too.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // get returns the typed value, so String.valueOf turns an integer 123 into "123" and
            // true into "true".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts the installed app; may be called off the UI thread. A missing app shows a toast.
     */
    public static void launchApp(Activity activity, String packageName) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // Null when the package is absent or has no launch activity; the toast is posted to
            // the UI thread.
            if (intent == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortToast("应用未安装");
                    }
                });
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the text on the clipboard from the UI thread; may be called off it.
     */
    public static void copyToClipboard(final Activity activity, final String text) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    manager.setPrimaryClip(ClipData.newPlainText("text", text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The host app's icon.
     */
    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * The host app's label.
     */
    public static CharSequence getAppName() {
        // The label comes from AppHolder's application, so no context parameter is needed.
        Context context = AppHolder.getApp();
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /**
     * Product text for orders that give none.
     */
    public static String getDefaultProductIntro() {
        return "游戏充值";
    }

    /**
     * A suggested quick-register account name: a letter and nine more letters or digits. The
     * player may edit it.
     */
    public static String randomUsername() {
        // The first character comes from LETTERS only, so the name never starts with a digit; ten
        // characters in all.
        return randomText(LETTERS, 1) + randomText(LETTERS + DIGITS, 9);
    }

    /**
     * A suggested quick-register password of eight letters and digits.
     */
    public static String randomPassword() {
        return randomText(LETTERS + DIGITS, 8);
    }

    private static String randomText(String chars, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // The index runs from 0 to chars.length() - 1, which is 24 choices for LETTERS and 32
            // for LETTERS + DIGITS. A length of 0 gives "".
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * Shows or hides the password, swaps the eye icon and keeps the cursor at the end.
     */
    public static void togglePasswordVisibility(EditText editText, ImageView eyeIv, int openIcon, int closeIcon) {
        // Any other method, including none, counts as visible, so the next tap hides the text.
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            eyeIv.setImageResource(openIcon);
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            eyeIv.setImageResource(closeIcon);
        }
        // Set after the swap, so the cursor ends after the last character either way.
        editText.setSelection(editText.getText().length());
    }
}
