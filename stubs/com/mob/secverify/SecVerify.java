/*
 * Stand-in for Mob SecVerify (carrier one-tap login). Support is decided from the device: MobSDK
 * initialised with an app key, the privacy policy granted, a ready SIM of China Mobile, Unicom or
 * Telecom, and mobile data connected. verify reads the SIM's number and opens OAuthPageActivity,
 * which confirms it and answers the callback.
 */
package com.mob.secverify;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.LandUiSettings;
import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.ui.component.LoginAdapter;

public class SecVerify {

    // 环境不支持一键登录
    public static final int CODE_UNSUPPORTED = 6119140;
    // 无法读取本机号码
    public static final int CODE_NO_NUMBER = 6119141;
    // 授权页已打开
    public static final int CODE_PAGE_SHOWN = 6119142;

    static UiSettings uiSettings;
    static LandUiSettings landUiSettings;
    static boolean otherLoginAutoFinish;
    static Class<? extends LoginAdapter> adapterClass;
    // The verify call the next page answers, and the number and operator it confirms.
    static VerifyCallback pendingCallback;
    static String pendingPhone;
    static String pendingOperator;

    public static boolean isVerifySupport() {
        return unsupportedReason() == null;
    }

    private static String unsupportedReason() {
        Context context = MobSDK.getContext();
        if (context == null || TextUtils.isEmpty(MobSDK.getAppkey())) {
            return "MobSDK未初始化或缺少Mob-AppKey";
        }
        if (!MobSDK.isPolicyGranted()) {
            return "未同意隐私政策";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return "SIM卡不可用";
        }
        if (operatorOf(tm.getSimOperator()) == null) {
            return "不支持的运营商:" + tm.getSimOperator();
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile == null || !mobile.isConnected()) {
            return "未开启移动数据";
        }
        return null;
    }

    /**
     * "CMCC", "CUCC" or "CTCC" for a SIM's MCC-MNC, null for any other.
     */
    static String operatorOf(String mccMnc) {
        if (mccMnc == null) {
            return null;
        }
        switch (mccMnc) {
            case "46000": case "46002": case "46004": case "46007":
                return "CMCC";
            case "46001": case "46006": case "46009":
                return "CUCC";
            case "46003": case "46005": case "46011":
                return "CTCC";
            default:
                return null;
        }
    }

    /**
     * Answers on the main thread: onFailure when one-tap login is unsupported or the SIM's number
     * cannot be read (READ_PHONE_STATE), otherwise the authorisation page opens and answers.
     */
    public static void verify(final VerifyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String reason = unsupportedReason();
                if (reason != null) {
                    callback.onFailure(new VerifyException(CODE_UNSUPPORTED, "当前环境不支持一键登录", reason, null));
                    return;
                }
                if (OAuthPageActivity.current != null) {
                    callback.onFailure(new VerifyException(CODE_PAGE_SHOWN, "授权页已打开", null, null));
                    return;
                }
                Context context = MobSDK.getContext();
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String line1Number;
                try {
                    // This stub reads the number from the SIM's line1Number; Mob's SecVerify gets
                    // it from the operator over mobile data instead.
                    line1Number = tm.getLine1Number();
                } catch (SecurityException e) {
                    callback.onFailure(new VerifyException(CODE_NO_NUMBER, "无法获取本机号码", "缺少READ_PHONE_STATE权限", e));
                    return;
                }
                // Keeps the 11-digit national number of a "+86..." line number.
                String phone = line1Number == null ? "" : line1Number.replaceAll("\\D", "");
                if (phone.length() == 13 && phone.startsWith("86")) {
                    phone = phone.substring(2);
                }
                if (!phone.matches("1\\d{10}")) {
                    callback.onFailure(new VerifyException(CODE_NO_NUMBER, "无法获取本机号码", "line1Number=" + line1Number, null));
                    return;
                }
                pendingCallback = callback;
                pendingPhone = phone;
                pendingOperator = operatorOf(tm.getSimOperator());
                Intent intent = new Intent(context, OAuthPageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Closes the authorisation page without answering the verify call.
     */
    public static void finishOAuthPage() {
        if (OAuthPageActivity.current != null) {
            OAuthPageActivity.current.close();
        }
    }

    public static void setUiSettings(UiSettings settings) {
        uiSettings = settings;
    }

    public static void setLandUiSettings(LandUiSettings settings) {
        landUiSettings = settings;
    }

    /**
     * With true, "other login" closes the page before onOtherLogin; with false the page stays
     * open until finishOAuthPage.
     */
    public static void otherLoginAutoFinishOAuthPage(boolean autoFinish) {
        otherLoginAutoFinish = autoFinish;
    }

    /**
     * Stays in force for every later page.
     */
    public static void setAdapterClass(Class<? extends LoginAdapter> clazz) {
        adapterClass = clazz;
    }

    // The page takes its settings when it is created and does not follow rotation, so there is
    // nothing to refresh or detect.
    public static void refreshOAuthPage() {
    }

    public static void closeOrientationDetector(boolean close) {
    }

    /**
     * The flag is ignored in this stub, whereas Mob's SecVerify turns on its debug logging with
     * it.
     */
    public static void setDebugMode(boolean debug) {
    }
}
