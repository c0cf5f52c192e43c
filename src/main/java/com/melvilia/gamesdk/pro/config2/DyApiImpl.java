/*
 * Singleton entry point through which the game drives the SDK. init must run first: it stores the
 * Application, starts tracking resumed activities, and reads the manifest meta-data. It also
 * submits the privacy grant once the agreement is known to be accepted. Login results from every
 * flow meet in verifyAndLogin. It keeps the response in loginData and reports success to
 * OnLoginListener, after real-name verification when that is required. Pay results reach
 * OnPayListener through notifyPaySuccess and notifyPayFail, and a listener left null simply drops
 * its result.
 */
package com.melvilia.gamesdk.pro.config2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvilia.dyid.sdk.openapi.DyIdApi;
import com.melvilia.gamesdk.BuildConfig;
import com.melvilia.gamesdk.c.view.UserProtocolActivity;
import com.melvilia.gamesdk.openapi.OnCertificationCallback;
import com.melvilia.gamesdk.openapi.OnLoginListener;
import com.melvilia.gamesdk.openapi.OnLogoutListener;
import com.melvilia.gamesdk.openapi.OnPayListener;
import com.melvilia.gamesdk.openapi.OnProtocolCallback;
import com.melvilia.gamesdk.openapi.PAY_TYPE;
import com.melvilia.gamesdk.pro.analytics.AnalyticsEvents;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.app.AppHolder;
import com.melvilia.gamesdk.pro.callback.RdidCallback;
import com.melvilia.gamesdk.pro.config.GameConfigKeys;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.floating.FloatingPanelDialog;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpConfig;
import com.melvilia.gamesdk.pro.login.LoginChooseDialog;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.login2.MobLoginHelper;
import com.melvilia.gamesdk.pro.order.OrderInfo;
import com.melvilia.gamesdk.pro.pay.PayDialog;
import com.melvilia.gamesdk.pro.reporting.DeviceInfoUploader;
import com.melvilia.gamesdk.pro.request.PayRequest;
import com.melvilia.gamesdk.pro.risk.RiskDialog;
import com.melvilia.gamesdk.pro.risk.RiskReporter;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.NumberParser;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.LoginWelcome;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.StoragePaths;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;
import com.melvilia.gamesdk.pro.wechat.WxLoginManager;
import com.melvilia.gamesdk.pro.wechat.WxUserInfo;
import com.reyun.mobdna.MobDNA;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 对外入口：初始化、登录、支付、用户中心、退出登录，并把结果回调给游戏。
 */
public class DyApiImpl {

    /**
     * Created on the first getInstance and kept for the process; all the state below lives on this
     * one object.
     */
    private static DyApiImpl instance;

    /**
     * Set by init and null before it. logout, notifyLoginSuccess and submitUserProtocol pass it
     * on.
     */
    private Application app;
    // Resumed activities, the last resumed at the end.
    private final List<Activity> activities = new ArrayList<>();

    // 游戏设置
    private String serviceProtocol = "";
    /**
     * Empty means getPrivateProtocol falls back to the platform agreement URL.
     */
    private String privateProtocol = "";
    /**
     * Off by default, so login succeeds without real-name verification unless the game turns it
     * on.
     */
    private boolean certificationRequired = false;
    private boolean showPlatformLogo = true;
    private int kefuHideFlag = 0;

    // manifest meta-data
    private String appId;
    /**
     * These meta-data values stay null until init reads them.
     */
    private String appKey;
    private String channel;
    private String weiXinAppId;
    private String weiXinAppKey;
    /**
     * Parsed with NumberParser.toInt. A value of 1 switches login and real-name verification to
     * the custom dialogs.
     */
    private int selfCustomType;

    /**
     * Each listener stays null until the game sets it, and every notify method checks for null
     * before calling.
     */
    private OnLoginListener loginListener;
    private OnPayListener payListener;
    private OnLogoutListener logoutListener;
    /**
     * Kept so that UserProtocolActivity can fetch it through getProtocolCallback after the user
     * agrees.
     */
    private OnProtocolCallback protocolCallback;

    /**
     * 等待上报给游戏的登录数据
     */
    private String loginData;
    /**
     * Set to true in submitUserProtocol; this class never resets it.
     */
    private boolean submitUserProtocol;

    /**
     * Keeps the resumed activities for getCurrentActivity; each leaves the list when destroyed.
     */
    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityResumed(Activity activity) {
            // Removing first keeps one entry per activity and moves a re-resumed one to the end:
            // [A, B] with A resumed again becomes [B, A].
            activities.remove(activity);
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroyed activities leave the list here, so getCurrentActivity never returns one of
            // them.
            activities.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    };

    private DyApiImpl() {
    }

    public static DyApiImpl getInstance() {
        if (instance == null) {
            instance = new DyApiImpl();
        }
        return instance;
    }

    /**
     * 初始化，在游戏主 Activity 的 onCreate 中调用。首次启动先展示用户协议，同意后回调 callback。
     */
    public void init(Activity activity, OnProtocolCallback callback) {
        app = activity.getApplication();
        AppHolder.init(app);
        // Added directly so getCurrentActivity can find it before its first onActivityResumed. The
        // tracker's remove-then-add keeps it from appearing twice.
        activities.add(activity);
        app.registerActivityLifecycleCallbacks(activityTracker);
        HttpConfig.init(app);
        // Must run before the system account database is opened.
        StoragePaths.initPaths(app);
        appId = CommonUtils.getMetaData(app, GameConfigKeys.appIdKey);
        appKey = CommonUtils.getMetaData(app, GameConfigKeys.appKeyKey);
        channel = CommonUtils.getMetaData(app, GameConfigKeys.channelKey);
        weiXinAppId = CommonUtils.getMetaData(app, GameConfigKeys.weixinAppIdKey);
        weiXinAppKey = CommonUtils.getMetaData(app, GameConfigKeys.weixinAppKeyKey);
        // Example: game-type meta-data "1" gives selfCustomType 1, which selects the custom login
        // and real-name dialogs.
        selfCustomType = NumberParser.toInt(CommonUtils.getMetaData(app, GameConfigKeys.gameTypeKey));
        AnalyticsEvents.onEventInit(app);
        MobLoginHelper.initMobSdk(app);
        MobLoginHelper.initDyMobApi(app);
        // Runs on every init, before the agreement check, so a risky environment is flagged even
        // on the first launch.
        checkRisk(activity);
        protocolCallback = callback;
        // The flag defaults to false, so a first launch, or one after preferences are cleared,
        // opens the agreement page.
        if (!PrefsHelper.getBoolean(activity, PrefsHelper.AGREE_USER_PROTOCOL, false)) {
            // UserProtocolActivity calls submitUserProtocol and the callback once the user agrees.
            UserProtocolActivity.launch(activity);
        } else {
            // Passes true for the permission flag on this path, because the agreement was accepted
            // on an earlier launch.
            submitUserProtocol(true);
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Same checks and messages as RiskDialog's retry; only the first risk found is shown.
     */
    private void checkRisk(Activity activity) {
        // All three checks run even though only one message can be shown.
        boolean isVpn = DyIdApi.getApi().checkVPN(activity);
        boolean isProxy = DyIdApi.getApi().isWifiProxy(activity);
        boolean isAdb = DyIdApi.getApi().enableAdb(activity);
        // Priority is VPN, then Wi-Fi proxy, then ADB. With a VPN and ADB both on, only the
        // network message appears.
        if (isVpn) {
            RiskDialog.show(activity, "您当前的网络环境存在安全风险,\n请更换网络后在打开游戏。");
        } else if (isProxy) {
            RiskDialog.show(activity, "您当前的无线网络存在风险,\n请更换网络后在打开游戏。");
        } else if (isAdb) {
            RiskDialog.show(activity, "您当前的手机开启了开发者模式,\n请关闭后重新打开游戏。");
        }
    }

    /**
     * 登录：有上次的登录令牌则自动登录，否则打开登录页。
     */
    public void login(Activity activity) {
        LoginWelcome loginWelcome = new LoginWelcome();
        // A saved token wins over the custom login type.
        if (loginWelcome.hasLastToken(activity)) {
            loginWelcome.showWelcome(activity);
        } else if (getSelfCustomType() == 1) {
            // Fully qualified because this MobLoginHelper is a different class from the imported
            // login2 one.
            com.melvilia.gamesdk.pro.dialog.MobLoginHelper.startLogin(activity);
        } else {
            LoginChooseDialog.show(activity);
        }
    }

    /**
     * Every login result ends here: a failure goes to the game's login listener; a success is
     * kept in loginData and reported, after real-name verification when that is required.
     */
    public void verifyAndLogin(String response) {
        // A failed response is not stored, so loginData keeps whatever value it had before.
        if (!ResponseParser.isSuccess(response)) {
            if (loginListener != null) {
                loginListener.onLoginFailed(ResponseParser.getCode(response), ResponseParser.getMessage(response));
            }
            return;
        }
        // Stored before verification so showCertification can rebuild the response from loginData.
        saveLoginData(response);
        // If verification is required but the user is already verified, success is reported at
        // once.
        if (certificationRequired && !UserSession.getInstance().isVerified()) {
            showCertification();
        } else {
            notifyLoginSuccess(response);
        }
    }

    private void showCertification() {
        OnCertificationCallback callback = new OnCertificationCallback() {
            @Override
            public void onCertificationSuccess(int real, int age) {
                // Adds real and age to the stored response's data object. For example, real 1 and
                // age 20 become data.real and data.age, and the updated string is both stored and
                // reported.
                try {
                    JSONObject response = new JSONObject(getLoginData());
                    response.getJSONObject("data").put("real", real).put("age", age);
                    saveLoginData(response.toString());
                } catch (JSONException e) {
                    // If the stored text is not JSON or has no data object, the unchanged login
                    // data is still reported below.
                    e.printStackTrace();
                }
                notifyLoginSuccess(getLoginData());
            }
        };
        if (getSelfCustomType() == 1) {
            // Opens on the top live activity, since the page that started login may already be
            // finishing.
            com.melvilia.gamesdk.pro.dialog.RealNameDialog.show(getCurrentActivity(), callback);
        } else {
            com.melvilia.gamesdk.pro.register.RealNameDialog.show(getCurrentActivity(),
                    com.melvilia.gamesdk.pro.register.RealNameDialog.MODE_PRIMARY, callback);
        }
    }

    /**
     * 跳过实名认证，继续完成登录
     */
    public void skipCertification() {
        // Reports the stored response unchanged, without real or age.
        notifyLoginSuccess(getLoginData());
    }

    /**
     * Analytics, the risk report and the device-info upload run on every success, whether or not a
     * listener is set.
     */
    public void notifyLoginSuccess(String loginData) {
        AnalyticsEvents.trackLoginEvent(app);
        new RiskReporter().reportRisk(app);
        new DeviceInfoUploader().uploadDeviceInfo();
        if (loginListener != null) {
            loginListener.onLoginSuccess(loginData);
        }
    }

    public void onLoginCancelled() {
        if (loginListener != null) {
            loginListener.onLoginCancel();
        }
    }

    /**
     * 退出登录（切换账号）：清空会话和自动登录信息，再回调。
     */
    public void logout(OnLogoutListener callback) {
        // Clears the session and the in-memory login data, and overwrites the saved username and
        // token with empty strings.
        UserSession.getInstance().clear();
        loginData = null;
        PrefsHelper.putString(app, PrefsHelper.LAST_USERNAME, "");
        PrefsHelper.putString(app, PrefsHelper.LAST_LOGIN_TOKEN, "");
        WxLoginManager.getInstance().clearLoginCache(app);
        AnalyticsEvents.trackLogoutEvent(app);
        // The per-call callback runs before the registered logout listener, and both run when both
        // are set.
        if (callback != null) {
            callback.onLogout();
        }
        if (logoutListener != null) {
            logoutListener.onLogout();
        }
    }

    /**
     * 退出游戏
     */
    public void exitGame() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
        // Ends the process even when no live activity was found to finish.
        System.exit(0);
    }

    /**
     * 支付：先向服务器预下单补全订单信息，再打开支付弹窗。
     */
    public void pay(final Activity activity, final OrderInfo order) {
        // The pay dialog refuses these orders with its own message, so no pre-order is sent.
        if (order == null || order.getAmount() <= 0 || !UserSession.getInstance().isLoggedIn()) {
            // Example: a null order, an amount of 0 from an empty field, or no session sends the
            // order straight to the dialog without a request.
            PayDialog.showPayDialog(activity, order);
            return;
        }
        // Dismissed in both the success and the error branch below.
        LoadingDialog.show(activity);
        new PayRequest().preOrder(order, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss();
                if (ResponseParser.isSuccess(result)) {
                    // The pre-order data is merged into this same OrderInfo before the dialog
                    // receives it.
                    PayRequest.fillOrder(order, ResponseParser.getData(result));
                    PayDialog.showPayDialog(activity, order);
                } else {
                    ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                    // A server refusal is shown as a toast and also reported to the pay listener.
                    notifyPayFail(ResponseParser.getCode(result), ResponseParser.getMessage(result));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                LoadingDialog.dismiss();
                ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
                notifyPayFail(ErrorParser.getCode(throwable), ErrorParser.getMessage(throwable));
            }
        });
    }

    /**
     * 打开用户中心
     */
    public void showUserCenter(int tab) {
        FloatingPanelDialog.showPanel(tab);
    }

    /**
     * 微信登录：拿到微信用户信息后用它登录平台。
     */
    public void loginWithWeiXin(final Activity activity) {
        WxLoginManager.getInstance().login(activity, new WxLoginManager.LoginCallback() {
            @Override
            public void onSuccess(WxUserInfo wxUserInfo) {
                LoadingDialog.show(activity);
                // The platform login request is sent only after WeChat has returned the user info.
                new ApiClient().loginByWeiXin(wxUserInfo, new LoginResultCallback(activity, "", "4", null));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // WeChat errors are shown and reported as login failures, with the numeric code
                // turned into a string.
                ToastUtil.showCodeToast(errorCode, errorMessage);
                if (loginListener != null) {
                    loginListener.onLoginFailed(String.valueOf(errorCode), errorMessage);
                }
            }
        });
    }

    /**
     * 用户同意协议后调用；同意后才提交 Mob 隐私授权并同步系统库中的账号。
     *
     * @param phoneStateGranted whether the phone-state permission was granted
     */
    public void submitUserProtocol(boolean phoneStateGranted) {
        submitUserProtocol = true;
        MobLoginHelper.submitPolicyGrant();
        // The device-identity init and the account sync run only from here, never from init's
        // first-launch path.
        MobDNA.init(app, new RdidCallback(app));
        UserInfoDao.getInstance(app).syncFromSystemStore();
    }

    public boolean isSubmitUserProtocol() {
        return submitUserProtocol;
    }

    public OnProtocolCallback getProtocolCallback() {
        return protocolCallback;
    }

    public void notifyPaySuccess(PAY_TYPE payType, String orderId) {
        if (payListener != null) {
            payListener.onPaySuccess(payType, orderId);
        }
    }

    /**
     * @param code "-1" when the user cancelled
     */
    public void notifyPayFail(String code, String msg) {
        if (payListener != null) {
            payListener.onPayFailed(code, msg);
        }
    }

    /**
     * The last resumed activity that is not finishing: a page that has just been closed (the
     * one-tap page, WeChat's entry) hands on to the activity below it, which is where the next
     * dialog has to open.
     */
    public Activity getCurrentActivity() {
        // Scans from the end. [Game, WxEntry] with WxEntry finishing returns Game; an empty list
        // or all-finishing activities return null.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    public void saveLoginData(String loginData) {
        this.loginData = loginData;
    }

    public String getLoginData() {
        return loginData;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public String getWeiXinAppId() {
        return weiXinAppId;
    }

    public String getWeiXinAppKey() {
        return weiXinAppKey;
    }

    /**
     * 1 表示使用游戏自定义（self）的登录界面，并隐藏支付中的余额和代金券
     */
    public int getSelfCustomType() {
        return selfCustomType;
    }

    public boolean isShowPlatformLogo() {
        return showPlatformLogo;
    }

    public boolean isCertificationRequired() {
        return certificationRequired;
    }

    /**
     * The host's page when set, else the platform's agreement page.
     */
    public String getServiceProtocol() {
        // TextUtils.isEmpty treats null and "" alike, so an unset page falls back to the platform
        // URL.
        return TextUtils.isEmpty(serviceProtocol) ? UrlConfig.getInstance().getProtocolUrl() : serviceProtocol;
    }

    public String getPrivateProtocol() {
        // Falls back to the same platform URL as getServiceProtocol.
        return TextUtils.isEmpty(privateProtocol) ? UrlConfig.getInstance().getProtocolUrl() : privateProtocol;
    }

    public int getKefuHideFlag() {
        return kefuHideFlag;
    }

    public void setLoginListener(OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void setPayListener(OnPayListener payListener) {
        this.payListener = payListener;
    }

    public void setLogoutListener(OnLogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    public void setServiceProtocol(String serviceProtocol) {
        this.serviceProtocol = serviceProtocol;
    }

    public void setPrivateProtocol(String privateProtocol) {
        this.privateProtocol = privateProtocol;
    }

    /**
     * 登录成功后未实名的用户是否必须先实名认证
     */
    public void setCertificationRequired(boolean certificationRequired) {
        this.certificationRequired = certificationRequired;
    }

    /**
     * 是否显示平台 LOGO；显示时平台用户协议也必须勾选
     */
    public void setShowPlatformLogo(boolean showPlatformLogo) {
        this.showPlatformLogo = showPlatformLogo;
    }

    /**
     * 1 隐藏网页中的客服入口
     */
    public void setKefuHideFlag(int kefuHideFlag) {
        this.kefuHideFlag = kefuHideFlag;
    }
}
