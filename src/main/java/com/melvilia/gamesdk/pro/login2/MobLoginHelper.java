/*
 * Runs a one-tap phone-number login built on SecVerify and falls back to the SDK's other login and
 * register dialogs. An entry method either reopens a local history dialog or builds one of two
 * custom auth pages. Each page method registers extra views with CustomUIRegister, pushes portrait
 * and landscape settings into SecVerify, then calls SecVerify.verify. On success the operator,
 * opToken and token go through DyMobApi.getPhoneNum, and the number is sent to
 * ApiClient.mobileLogin; failures and cancels dismiss the shared LoadingDialog and open another
 * dialog. initMobSdk and checkAndStartVerify both test the same Mob-AppKey meta-data entry.
 */
package com.melvilia.gamesdk.pro.login2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.login.LoginWithPhoneDialog;
import com.melvilia.gamesdk.pro.login.OneKeyLoginDialog;
import com.melvilia.gamesdk.pro.login.WeChatLoginDialog;
import com.melvilia.gamesdk.pro.register.PhoneRegisterDialog;
import com.melvilia.gamesdk.pro.register.QuickRegisterDialog;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.DensityUtils;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ToastUtil;
import com.melvilia.gamesdk.pro.util.UrlConfig;
import com.melvilia.mobhelper.openapi.DyMobApi;
import com.melvilia.mobhelper.openapi.DyMobVerifyResult;
import com.melvilia.mobhelper.openapi.OnPhoneCallback;
import com.melvilia.mobhelper.openapi.OnUseMobCallback;
import com.mob.MobSDK;
import com.mob.secverify.CustomUIRegister;
import com.mob.secverify.CustomViewClickListener;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.LandUiSettings;
import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.datatype.VerifyResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A static-only helper with no fields: any state it relies on is held by SecVerify, MobSDK,
 * DyMobApi and LoadingDialog through their static calls.
 */
public class MobLoginHelper {

    /**
     * Entry point that does not check the app key or whether verify is usable. With a stored
     * history it opens LocalLoginDialog with true; otherwise it goes straight to the page built by
     * showPhoneLoginPage. checkAndStartVerify passes false instead and opens the other page.
     */
    public static void launchMobLogin(Activity activity) {
        //是否有历史登录记录
        if (DyMobApi.hasMobHistory(activity)) {
            // The true flag is the only difference from the history branch in checkAndStartVerify,
            // which passes false.
            LocalLoginDialog.show(activity, true);
        } else {
            showPhoneLoginPage(activity);
        }
    }

    /**
     * Always reports the policy grant as accepted (true) to MobSDK; the caller decides when the
     * user has agreed.
     */
    public static void submitPolicyGrant() {
        MobSDK.submitPolicyGrantResult(true);
    }

    /**
     * Skips MobSDK.init when the Mob-AppKey meta-data is null or empty (TextUtils.isEmpty covers
     * both), so the app still runs without the Mob setup. The key is read from the manifest twice,
     * once for the test and once for the log line.
     */
    public static void initMobSdk(Context application) {
        if (!TextUtils.isEmpty(getMobAppKey(application))) {
            Log.i("json","mobAppKey ="+getMobAppKey(application));
            // Initialises with the context passed in; callers hand in the application context, as
            // the parameter name shows.
            MobSDK.init(application);
        }
    }

    /**
     * Only forwards to DyMobApi.init; it does not check the app key the way initMobSdk does.
     */
    public static void initDyMobApi(Context context) {
        DyMobApi.init(context);
    }

    /**
     * Chooses between one-tap verify and the SMS code dialog. A missing key skips the check
     * entirely. Otherwise a loading dialog covers the asynchronous canUseMobVerify call, and the
     * callback dismisses it before taking any branch.
     */
    public static void checkAndStartVerify(Activity activity) {
        // Without an app key SecVerify was never initialised by initMobSdk, so this falls back at
        // once, without showing a loading dialog.
        if (TextUtils.isEmpty(getMobAppKey(activity))) {
            LoginWithPhoneDialog.show(activity);
            return;
        }
        LoadingDialog.show(activity);
        DyMobApi.canUseMobVerify(activity, new OnUseMobCallback() {
            @Override
            public void onUseCallback(int type) {
                // Dismissed first so that each branch below starts with no loading overlay,
                // whichever dialog it opens.
                LoadingDialog.dismiss();
                // Only type 1 leads to verify. Every other value, including an unexpected one,
                // falls through to LoginWithPhoneDialog.
                if (type == 1) {
                    //是否有历史登录记录
                    if (DyMobApi.hasMobHistory(activity)) {
                        // Passes false here, while launchMobLogin passes true, for the same
                        // history case.
                        LocalLoginDialog.show(activity, false);
                    } else {
                        showVerifyPageWithOptions(activity);
                    }
                } else {
                    LoginWithPhoneDialog.show(activity);
                }
            }
        });
    }
    /**
     * Builds the one-tap page offered from launchMobLogin. Its bottom row shows either customer
     * service and WeChat, or the version and account login, depending on whether a WeChat app id
     * is set. The steps run in this order: custom views, then portrait and landscape settings,
     * then verify, then refreshOAuthPage. A failed verify falls back to OneKeyLoginDialog and a
     * cancel to AccountLoginDialog.
     */
    public static void showPhoneLoginPage(final Activity activity) {
        View headView = new View(activity);
        headView.setBackgroundResource(ResourceIds.getDrawableId(activity,"dy_grey_c_6_top_bg"));
        // Height is overridden below. headView is built but not added to
        // mViews, so it does not appear on the page.
        RelativeLayout.LayoutParams headVp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headVp.height = DensityUtils.dp(40);
        headView.setLayoutParams(headVp);

        TextView titleText = new TextView(activity);
        titleText.setText("手机号快速登录");
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText.setTextSize(16f);
        titleText.setLayoutParams(titleTextParams);

        // Divider line: 160dp wide and centred, 50dp from the top. Its height of 1 is set in raw
        // pixels, not run through DensityUtils.dp.
        View lView = new View(activity);
        RelativeLayout.LayoutParams lVp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lVp.topMargin = DensityUtils.dp(50);
        lVp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lVp.width = DensityUtils.dp(160);
        lVp.height = 1;
        lView.setLayoutParams(lVp);
        // The views are collected here and handed to CustomUIRegister below; views left out of
        // this list are built but never shown.
        List<View> mViews = new ArrayList<>();

        ImageView kIcon = new ImageView(activity);
        kIcon.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_bottom_kefu"));
        RelativeLayout.LayoutParams kIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // kIcon sits at 16dp from the left and kTextView at 33dp, so the label starts just to the
        // right of the icon on the same bottom line (12dp up).
        kIconParams.bottomMargin = DensityUtils.dp(12);
        kIconParams.leftMargin = DensityUtils.dp(16);
        kIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        kIcon.setLayoutParams(kIconParams);


        TextView kTextView = new TextView(activity);
        kTextView.setText("联系客服");
        kTextView.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_blue")));
        kTextView.setTextSize(12f);
        RelativeLayout.LayoutParams kTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        kTextViewParams.bottomMargin = DensityUtils.dp(12);
        kTextViewParams.leftMargin = DensityUtils.dp(33);
        kTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        kTextView.setLayoutParams(kTextViewParams);

        TextView ver = new TextView(activity);
        // If getSdkVersion returns null, string concatenation makes the label read "vnull" rather
        // than throwing.
        String versionName = DyApiImpl.getInstance().getSdkVersion();
        ver.setText("v" + versionName);
        ver.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_grey_light")));
        ver.setTextSize(12f);
        RelativeLayout.LayoutParams verParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        verParams.bottomMargin = DensityUtils.dp(11);
        verParams.leftMargin = DensityUtils.dp(16);
        verParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // ver uses the same 16dp left inset as kIcon. That never clashes, because ver is added
        // only in the branch where kIcon and kTextView are left out.
        verParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ver.setLayoutParams(verParams);

        ImageView wIcon = new ImageView(activity);
        wIcon.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_bottom_wx_icon"));
        // The icon is fixed at 15dp square and placed 67dp from the right edge, leaving room for
        // wTextView, whose label ends 16dp from the right.
        RelativeLayout.LayoutParams chIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        chIconParams.bottomMargin = DensityUtils.dp(12);
        chIconParams.rightMargin = DensityUtils.dp(67);
        chIconParams.width = DensityUtils.dp(15);
        chIconParams.height = DensityUtils.dp(15);
        chIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        chIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wIcon.setLayoutParams(chIconParams);

        // Declared final because the click listener compares the clicked view against it by
        // identity.
        final TextView wTextView = new TextView(activity);
        wTextView.setText("微信登录");
        wTextView.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_blue")));
        wTextView.setTextSize(12f);
        RelativeLayout.LayoutParams wTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wTextViewParams.bottomMargin = DensityUtils.dp(12);
        wTextViewParams.rightMargin = DensityUtils.dp(16);
        wTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wTextView.setLayoutParams(wTextViewParams);

        // lView is added in both branches. The WeChat branch adds five views in total; the other
        // adds four: lView, ver, and the relabelled icon and text.
        mViews.add(lView);
        // A non-empty WeChat app id shows customer service plus WeChat login. An empty or null one
        // shows the version plus account login in the same right-hand slot.
        if (!TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppId())){

                mViews.add(kIcon);
                mViews.add(kTextView);
                mViews.add(wIcon);
                mViews.add(wTextView);
        }else {
            mViews.add(ver);
            // wIcon and wTextView are relabelled rather than replaced, so the click listener's
            // view == wTextView test still matches in this branch.
            wIcon.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_bottom_account"));
            wTextView.setText("账号登录");
            mViews.add(wIcon);
            mViews.add(wTextView);
        }


        // Clicks are matched by reference against the views captured above. kIcon, wIcon, ver and
        // lView have no branch, so tapping them only dismisses the loading dialog. kTextView is
        // matched only when the WeChat branch added it.
        CustomUIRegister.addCustomizedUi(mViews, new CustomViewClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the view test, so any tap on a custom view clears the loading
                // overlay, even a tap with no branch.
                LoadingDialog.dismiss();
                if (view == wTextView) {//微信登录
                    // The auth page is closed before the next dialog opens, so that dialog is not
                    // left underneath it.
                    SecVerify.finishOAuthPage();
                    // The WeChat app id is checked again at click time. It picks the dialog that
                    // matches the label chosen when the page was built, as long as the id has not
                    // changed since.
                    if (!TextUtils.isEmpty(DyApiImpl.getInstance().getWeiXinAppId())) {
                        WeChatLoginDialog.show(activity);
                    } else {
                        AccountLoginDialog.show(activity);
                    }
                } else if (view == kTextView) {//客服
                    // Uses the activity held by DyApiImpl rather than the captured one, and does
                    // nothing if that activity is null or already finishing.
                    Activity currentActivity = DyApiImpl.getInstance().getCurrentActivity();
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        CommonUtils.openCustomerService(currentActivity);
                    }
                }
            }
        });
        // Portrait settings. The landscape builder below repeats most values but sets
        // setNumberOffsetX(55) in place of setNumberOffsetY(30). Both builders must be changed
        // together to keep the two orientations in step.
        UiSettings.Builder builder = new UiSettings.Builder();

                builder.setDialogMaskBackgroundClickClose(false)//设置遮罩层点击后dialog是否消失
                        .setLogoHidden(true)//设置Logo的隐藏，防止默认的Logo出现在弹窗中
                        .setNavCloseImgHidden(true)//设置标题栏是否隐藏，防止默认的导航栏出现在弹窗中
                        .setDialogTheme(true)//设置是否开启弹窗模式
                        .setFullScreen(true)//设置是否全屏，防止部分机型出现背景透明现象
                        .setDialogAlignBottom(false)//设置弹窗时是否底部展示
                        .setLoginBtnTextId("本机号码一键登录")//设置弹窗内按钮的文字
                        .setLoginBtnOffsetY(120)//设置登录按钮位置偏移
                        .setLoginBtnHeight(40)//设置登录按钮的高
                        .setLoginBtnWidth(220)//设置登录按钮的宽
                        .setLoginBtnImgId(ResourceIds.getDrawableId(activity,"dy_sdk_blue_c_22_bg"))//设置登录按钮背景图片
                        .setNumberSizeId(30)//设置手机号码的大小
                        .setNumberColorId(ResourceIds.getColorId(activity, "dy_theme_blue"))//设置手机号码的颜色
                        .setNumberOffsetY(30)//设置{%手机号%}本机号码Textview位置偏移
                        .setSloganOffsetY(75)//设置{%slogan%}slogan位置偏移
                        .setSloganTextSize(14)//设置{%slogan%}slogan的大小
                        .setSloganTextColor(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置{%slogan%}slogan的颜色
                        .setSwitchAccHidden(true)//隐藏切换其他方式
                        .setDialogWidth(280)//设置dialog的宽度
                        .setDialogHeight(300)//设置dialog的高度
                        .setFinishActivityTransitionAnim(0,0)//设置activity结束时动画
                        .setTranslateAnim(false)//隐藏动画效果，防止动画与Dialog时间不匹配引起的黑屏
                        .setAgreementBaseTextColorId(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置协议描述文字颜色
                        .setAgreementColorId(ResourceIds.getColorId(activity, "dy_theme_grey_dark"))//设置开发者的协议文字颜色
                        .setCusAgreementNameId1("示例用户服务协议")//设置开发者的协议名称
                        .setCusAgreementUrl1(UrlConfig.getInstance().getProtocolUrl())//设置开发者的协议地址
                        .setAgreementGravityLeft(true)//设置协议描述文字Gravity
                        .setCheckboxImgId(ResourceIds.getDrawableId(activity,"dy_protocol_checkbox"))//设置协议勾选样式
                        .setBackgroundImgId(ResourceIds.getDrawableId(activity,"dy_white_c_6_bg"))
                        .setAgreementTextSize(11)//协议字体大小
                        .setAgreementOffsetY(180);//协议描述文字Offsety
                // With the platform logo shown, the agreement is visible and its checkbox starts
                // unticked. Otherwise the agreement is hidden and its checkbox starts ticked.
                if(DyApiImpl.getInstance().isShowPlatformLogo()){
                    builder.setAgreementHidden(false);//设置是否隐藏协议
                    builder.setCheckboxDefaultState(false);//设置协议默认勾选状态
                }else{
                    builder.setAgreementHidden(true);//设置是否隐藏协议
                    builder.setCheckboxDefaultState(true);//设置协议默认勾选状态

                }

        LandUiSettings.Builder landBuilder = new LandUiSettings.Builder();


                landBuilder.setDialogMaskBackgroundClickClose(false)//设置弹窗模式下遮罩层点击是否关闭dialog
                        .setLogoHidden(true)//设置logo的隐藏，防止默认的logo出现在弹窗中
                        .setNavCloseImgHidden(true)//设置标题栏是否隐藏，防止默认的导航栏出现在弹窗中
                        .setDialogTheme(true)//设置是否开启弹窗模式
                        .setDialogAlignBottom(false)//设置弹窗时是否底部展示
                        .setFullScreen(true)//设置是否全屏，防止部分机型出现背景透明现象
                        .setLoginBtnTextId("本机号码一键登录")//设置弹窗按钮的文字
                        .setLoginBtnOffsetY(120)//设置登录按钮位置偏移
                        .setLoginBtnHeight(40)//设置登录按钮的高
                        .setLoginBtnWidth(220)//设置登录按钮的宽
                        .setLoginBtnImgId(ResourceIds.getDrawableId(activity,"dy_sdk_blue_c_22_bg"))//设置登录按钮背景图片
                        .setNumberSizeId(30)//设置手机号码的大小
                        .setNumberColorId(ResourceIds.getColorId(activity, "dy_theme_blue"))//设置手机号码的颜色
                        .setNumberOffsetX(55)//设置本机号码Textview位置偏移
                        .setSloganOffsetY(75)//设置slogan位置偏移
                        .setSloganTextSize(14)//设置slogan的大小
                        .setSloganTextColor(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置slogan的颜色
                        .setSwitchAccHidden(true)//隐藏切换其他方式
                        .setDialogWidth(280)//设置dialog的宽度
                        .setDialogHeight(300)//设置dialog的高度
                        .setAgreementTextSize(11)//设置协议字体大小
                        .setAgreementOffsetY(180)//协议描述文字Offsety
                        .setFinishActivityTransitionAnim(0,0)//设置activity结束时动画
                        .setTranslateAnim(false)//隐藏动画效果，防止动画与Dialog时间不匹配引起的黑屏
                        .setAgreementBaseTextColorId(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置协议描述文字颜色
                        .setAgreementColorId(ResourceIds.getColorId(activity, "dy_theme_grey_dark"))//设置开发者的协议文字颜色
                        .setCusAgreementNameId1("示例用户服务协议")//设置开发者的协议名称
                        .setCusAgreementUrl1(UrlConfig.getInstance().getProtocolUrl())//设置开发者的协议地址
                        .setAgreementGravityLeft(true)//设置协议描述文字Gravity
                        .setCheckboxImgId(ResourceIds.getDrawableId(activity,"dy_protocol_checkbox"))//设置协议勾选样式
                        .setBackgroundImgId(ResourceIds.getDrawableId(activity,"dy_white_c_6_bg"))
                        .setAgreementTextSize(11)//协议字体大小
                        .setAgreementOffsetY(180);//协议描述文字Offsety
        // Same agreement rule as the portrait block above; the two must match or rotating the page
        // would change the agreement state.
        if(DyApiImpl.getInstance().isShowPlatformLogo()){
            landBuilder.setAgreementHidden(false);//设置是否隐藏协议
            landBuilder.setCheckboxDefaultState(false);//设置协议默认勾选状态
        }else{
            landBuilder.setAgreementHidden(true);//设置是否隐藏协议
            landBuilder.setCheckboxDefaultState(true);//设置协议默认勾选状态
        }
        // SecVerify keeps these settings through static setters, so each page method sets them all
        // again. Whichever page ran last decides the look of the next auth page.
        SecVerify.setUiSettings(builder.build());
        SecVerify.setLandUiSettings(landBuilder.build());

        // These two flags are global too, and are set the same way by both page methods.
        SecVerify.otherLoginAutoFinishOAuthPage(true);
        SecVerify.closeOrientationDetector(true);

        // Shown before verify starts. onComplete replaces its text, onFailure, onOtherLogin and
        // onUserCanceled dismiss it, and getPhoneNum's failure path dismisses it as well.
        LoadingDialog.show(activity, "正在识别手机号中...");
        // The callback runs asynchronously. Activity is captured as a final parameter, so every
        // dialog below opens on the activity that started the page, even if it has since finished.
        SecVerify.verify(new VerifyCallback() {
            @Override
            public void onComplete(VerifyResult data) {
                LoadingDialog.show(activity, "正在登陆");
                // Copies only the operator, opToken and token from the verify result into the type
                // that DyMobApi.getPhoneNum expects.
                DyMobVerifyResult dyDetailResult = new DyMobVerifyResult();
                dyDetailResult.setOperator(data.getOperator());
                dyDetailResult.setOpToken(data.getOpToken());
                dyDetailResult.setToken(data.getToken());
                DyMobApi.getPhoneNum(activity, dyDetailResult, new OnPhoneCallback() {
                    @Override
                    public void onSuccess(String phoneNumber) {
                        // The empty string, "3" and null are passed as they stand;
                        // LoginResultCallback owns dismissing the loading dialog on this path,
                        // since nothing here dismisses it after mobileLogin.
                        LoginResultCallback resultCallback = new LoginResultCallback(activity, "", "3", null);
                        // "1" is the second argument to mobileLogin on both verify pages; keep
                        // the two in step if it changes.
                        new ApiClient().mobileLogin(phoneNumber, "1", resultCallback);
                    }
                    @Override
                    public void onFailure(int error, String msg) {
                        // On this page a failed number lookup only shows the error toast; unlike
                        // showVerifyPageWithOptions, no fallback dialog is opened.
                        ToastUtil.showCodeToast(error,msg);
                        LoadingDialog.dismiss();
                    }
                });
            }
            @Override
            public void onFailure(VerifyException ex) {
                LoadingDialog.dismiss();

                // The cause is checked first because getCause().getMessage() would throw on a null
                // cause. The int code is joined to the text by string concatenation: code 5 with
                // message "x" gives "5x".
                if(ex.getCause() != null){
                    ToastUtil.showLongToast(ex.getCode() + ex.getMessage() +ex.getCause().getMessage());
                }else{
                    ToastUtil.showLongToast(ex.getCode() + ex.getMessage());
                }
                // Opened after the toast, so the user is moved to the OneKeyLoginDialog flow
                // instead of being left with no dialog.
                OneKeyLoginDialog.show(activity);
            }
            @Override
            public void onOtherLogin() {
                // No follow-up dialog is opened here; the loading overlay is the only thing
                // cleaned up.
                LoadingDialog.dismiss();
            }
            @Override
            public void onUserCanceled() {
                LoadingDialog.dismiss();
                ToastUtil.showLongToast("一键登录取消");
               // A cancelled one-tap login goes on to the account login dialog, after the cancel
               // toast.
               AccountLoginDialog.show(activity);

            }
        });
        // Called right after verify is started, not from a callback; showVerifyPageWithOptions
        // does not make this call.
        SecVerify.refreshOAuthPage();
    }
    /**
     * Builds the one-tap page used by checkAndStartVerify once verify is known to be usable and
     * there is no history. It offers quick registration, password registration and SMS code login.
     * Failures here fall back to LoginWithPhoneDialog, and a cancel to AccountLoginDialog. The
     * order matches showPhoneLoginPage, without the refreshOAuthPage call at the end.
     */
    public static void showVerifyPageWithOptions(final Activity activity) {
        View headView = new View(activity);
        headView.setBackgroundResource(ResourceIds.getDrawableId(activity,"dy_grey_c_6_top_bg"));
        RelativeLayout.LayoutParams headVp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headVp.height = DensityUtils.dp(40);
        headView.setLayoutParams(headVp);

        ImageView backIcon = new ImageView(activity);
        backIcon.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_back"));
        RelativeLayout.LayoutParams backIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backIconParams.height =DensityUtils.dp(22);
        backIconParams.width =DensityUtils.dp(22);
        int ps=DensityUtils.dp(9);
        backIconParams.setMargins(ps,ps,ps,ps);
        backIcon.setLayoutParams(backIconParams);

        TextView titleText = new TextView(activity);
        titleText.setText("手机号快速登录");
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText.setTextSize(16f);
        titleText.setLayoutParams(titleTextParams);

        // Same 160dp by 1px divider as on the other page, but 30dp from the top instead of 50dp.
        View lineView = new View(activity);
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lineParams.topMargin = DensityUtils.dp(30);
        lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lineParams.width = DensityUtils.dp(160);
        lineParams.height = 1;
        lineView.setLayoutParams(lineParams);

        // Final because the click listener matches it by reference. It is centred 110dp from the
        // top in 16sp text, larger than the 12sp labels on the bottom row.
        final TextView regView = new TextView(activity);
        regView.setText("游客注册登录");
        regView.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_blue")));
        regView.setTextSize(16f);
        RelativeLayout.LayoutParams regViewp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        regViewp.topMargin = DensityUtils.dp(110);
        regViewp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        regView.setLayoutParams(regViewp);

        ImageView titleKF = new ImageView(activity);
        titleKF.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_login_arrow_down"));
        RelativeLayout.LayoutParams titleVpKF = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleVpKF.topMargin =DensityUtils.dp(43);
        titleVpKF.rightMargin =DensityUtils.dp(38);
        titleVpKF.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleKF.setLayoutParams(titleVpKF);

        // phoneBottom at 16dp from the left, paired with regPassView at 33dp, forms the left
        // icon-and-label pair of the bottom row.
        ImageView phoneBottom = new ImageView(activity);
        phoneBottom.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_bottom_account"));
        RelativeLayout.LayoutParams phoneBottomP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        phoneBottomP.bottomMargin = DensityUtils.dp(12);
        phoneBottomP.leftMargin = DensityUtils.dp(16);
        phoneBottomP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        phoneBottom.setLayoutParams(phoneBottomP);

        TextView ver = new TextView(activity);
        String versionName = DyApiImpl.getInstance().getSdkVersion();
        ver.setText("v" + versionName);
        ver.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_grey_light")));
        ver.setTextSize(12f);
        RelativeLayout.LayoutParams verParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        verParams.bottomMargin = DensityUtils.dp(11);
        verParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The version is centred on the bottom row, between the left and right pairs, 11dp up
        // while the pairs sit 12dp up.
        verParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ver.setLayoutParams(verParams);

        // phoneIcon at 75dp from the right, paired with codeLoginText at 16dp from the right,
        // forms the right icon-and-label pair.
        ImageView phoneIcon = new ImageView(activity);
        phoneIcon.setImageResource(ResourceIds.getDrawableId(activity,"dy_sdk_bottom_phone"));
        RelativeLayout.LayoutParams chIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        chIconParams.bottomMargin = DensityUtils.dp(12);
        chIconParams.rightMargin = DensityUtils.dp(75);
        chIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        chIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        phoneIcon.setLayoutParams(chIconParams);

        final TextView codeLoginText = new TextView(activity);
        codeLoginText.setText("验证码登录");
        codeLoginText.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_blue")));
        codeLoginText.setTextSize(12f);
        RelativeLayout.LayoutParams codeLoginTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        codeLoginTextParams.bottomMargin = DensityUtils.dp(12);
        codeLoginTextParams.rightMargin = DensityUtils.dp(16);
        codeLoginTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        codeLoginTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        codeLoginText.setLayoutParams(codeLoginTextParams);

        final TextView regPassView = new TextView(activity);
        regPassView.setText("设置密码注册");
        regPassView.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity,"dy_theme_blue")));
        regPassView.setTextSize(12f);
        RelativeLayout.LayoutParams regViewpPass = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        regViewpPass.bottomMargin = DensityUtils.dp(12);
        regViewpPass.leftMargin = DensityUtils.dp(33);
        regViewpPass.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        regPassView.setLayoutParams(regViewpPass);
        // Only views in this list are drawn; backIcon, titleText, headView and titleKF are built but
        // not added.
        final List<View> mViews = new ArrayList<>();
        mViews.add(lineView);
        mViews.add(regView);
        mViews.add(phoneBottom);
        mViews.add(regPassView);
        mViews.add(phoneIcon);
        mViews.add(codeLoginText);
        mViews.add(ver);
        // Each pair of icon and label shares one branch, so a tap on either opens the same dialog.
        // Each branch opens its dialog first, then dismisses the loading overlay, then finishes
        // the auth page. lineView and ver have no branch and ignore taps.
        CustomUIRegister.addCustomizedUi(mViews, new CustomViewClickListener() {
            @Override
            public void onClick(View view) {
                if (view == regView) {//游客注册登录
                    QuickRegisterDialog.show(activity);
                    LoadingDialog.dismiss();
                    SecVerify.finishOAuthPage();
                }else if (view == phoneBottom || view == regPassView) {//设置密码注册
                    PhoneRegisterDialog.openRegister(activity);
                    LoadingDialog.dismiss();
                    SecVerify.finishOAuthPage();
                } else if (view == phoneIcon || view == codeLoginText) {//验证码登录
                    LoginWithPhoneDialog.show(activity);
                    LoadingDialog.dismiss();
                    SecVerify.finishOAuthPage();
                }
            }
        });
        // Unlike the portrait settings on the other page, setFullScreen is not called here; only
        // the landscape builder below sets it. The login button sits at offset 140 here and 120 on
        // the other page.
        UiSettings.Builder builder = new UiSettings.Builder();

                builder.setDialogMaskBackgroundClickClose(false)//设置遮罩层点击后dialog是否消失
                        .setLogoHidden(true)//设置Logo的隐藏，防止默认的Logo出现在弹窗中
                        .setNavCloseImgHidden(true)//设置标题栏是否隐藏，防止默认的导航栏出现在弹窗中
                        .setDialogTheme(true)//设置是否开启弹窗模式
                        .setDialogAlignBottom(false)//设置弹窗时是否底部展示
                        .setLoginBtnTextId("本机号码一键登录")//设置登录按钮的文字
                        .setLoginBtnOffsetY(140)//登录按钮屏幕顶端的offsetY
                        .setLoginBtnHeight(40)//设置登录按钮的高
                        .setLoginBtnWidth(220)//设置登录按钮的宽
                        .setLoginBtnImgId(ResourceIds.getDrawableId(activity,"dy_sdk_blue_c_22_bg"))//设置登录按钮背景图片
                        .setNumberSizeId(30)//设置手机号码的大小
                        .setNumberColorId(ResourceIds.getColorId(activity, "dy_theme_blue"))//设置手机号码的颜色
                        .setNumberOffsetY(30)//设置{%手机号%}本机号码屏幕顶端的offsetY
                        .setSloganOffsetY(75)//设置{%slogan%}slogan位置偏移
                        .setSloganTextSize(14)//设置{%slogan%}slogan的大小
                        .setSloganTextColor(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置{%slogan%}slogan的颜色
                        .setSwitchAccHidden(true)//隐藏切换其他方式
                        .setDialogWidth(280)//设置dialog的宽度
                        .setDialogHeight(300)//设置dialog的高度
                        .setFinishActivityTransitionAnim(0,0)//设置activity结束时动画
                        //隐藏动画效果，防止动画与Dialog时间不匹配引起的黑屏
                        .setTranslateAnim(false)
                        .setAgreementBaseTextColorId(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置协议描述文字颜色
                        .setAgreementColorId(ResourceIds.getColorId(activity, "dy_theme_grey_dark"))//设置开发者的协议文字颜色
                        .setCusAgreementNameId1("示例用户服务协议")//设置开发者的协议名称
                        .setCusAgreementUrl1(UrlConfig.getInstance().getProtocolUrl())//设置开发者的协议地址
                        .setAgreementGravityLeft(true)//设置协议描述文字Gravity
                        .setCheckboxImgId(ResourceIds.getDrawableId(activity,"dy_protocol_checkbox"))//设置协议勾选样式
                        .setBackgroundImgId(ResourceIds.getDrawableId(activity,"dy_white_c_6_bg"))
                        //协议字体大小
                        .setAgreementTextSize(11)
                        .setAgreementOffsetY(180);//协议描述文字Offsety
                // Same agreement and checkbox rule as the other page: visible and unticked with
                // the platform logo, otherwise hidden and ticked.
                if(DyApiImpl.getInstance().isShowPlatformLogo()){
                    builder.setAgreementHidden(false);//设置是否隐藏协议
                    builder.setCheckboxDefaultState(false);//设置协议默认勾选状态
                }else{
                    builder.setAgreementHidden(true);//设置是否隐藏协议
                    builder.setCheckboxDefaultState(true);//设置协议默认勾选状态

                }

        LandUiSettings.Builder landBuilder = new LandUiSettings.Builder();


                landBuilder.setDialogMaskBackgroundClickClose(false)//设置弹窗模式下遮罩层点击是否关闭dialog
                        .setLogoHidden(true)//设置logo的隐藏，防止默认的logo出现在弹窗中
                        .setNavCloseImgHidden(true)//设置标题栏是否隐藏，防止默认的导航栏出现在弹窗中
                        .setDialogTheme(true)//设置是否开启弹窗模式
                        .setDialogAlignBottom(false)//设置弹窗时是否底部展示
                        .setFullScreen(true)//设置是否全屏，防止部分机型出现背景透明现象
                        .setLoginBtnTextId("本机号码一键登录")//设置弹窗按钮的文字
                        .setLoginBtnOffsetY(140)//设置登录按钮位置偏移
                        .setLoginBtnHeight(40)//设置登录按钮的高
                        .setLoginBtnWidth(220)//设置登录按钮的宽
                        .setLoginBtnImgId(ResourceIds.getDrawableId(activity,"dy_sdk_blue_c_22_bg"))//设置登录按钮背景图片
                        .setNumberSizeId(30)//设置手机号码的大小
                        .setNumberColorId(ResourceIds.getColorId(activity, "dy_theme_blue"))//设置手机号码的颜色
                        .setNumberOffsetX(55)//设置本机号码Textview位置偏移
                        .setSloganOffsetY(75)//设置slogan位置偏移
                        .setSloganTextSize(14)//设置slogan的大小
                        .setSloganTextColor(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置slogan的颜色
                        .setSwitchAccHidden(true)//隐藏切换其他方式
                        .setDialogWidth(280)//设置dialog的宽度
                        .setDialogHeight(300)//设置dialog的高度
                        .setFinishActivityTransitionAnim(0,0)//设置activity结束时动画
                        .setAgreementTextSize(11)//设置协议字体大小
                        .setAgreementOffsetY(180)//协议描述文字Offsety
                        .setTranslateAnim(false)//隐藏动画效果，防止动画与Dialog时间不匹配引起的黑屏
                        .setAgreementBaseTextColorId(ResourceIds.getColorId(activity, "dy_theme_grey_light"))//设置协议描述文字颜色
                        .setAgreementColorId(ResourceIds.getColorId(activity, "dy_theme_grey_dark"))//设置开发者的协议文字颜色
                        .setCusAgreementNameId1("示例用户服务协议")//设置开发者的协议名称
                        .setCusAgreementUrl1(UrlConfig.getInstance().getProtocolUrl())//设置开发者的协议地址
                        .setAgreementGravityLeft(true)//设置协议描述文字Gravity
                        .setCheckboxImgId(ResourceIds.getDrawableId(activity,"dy_protocol_checkbox"))//设置协议勾选样式
                        .setBackgroundImgId(ResourceIds.getDrawableId(activity,"dy_white_c_6_bg"))
                        .setAgreementTextSize(11)//协议字体大小
                        .setAgreementOffsetY(180);//协议描述文字Offsety
        // Landscape copy of the agreement rule, kept equal to the portrait block above.
        if(DyApiImpl.getInstance().isShowPlatformLogo()){
            landBuilder.setAgreementHidden(false);//设置是否隐藏协议
            landBuilder.setCheckboxDefaultState(false);//设置协议默认勾选状态
        }else{
            landBuilder.setAgreementHidden(true);//设置是否隐藏协议
            landBuilder.setCheckboxDefaultState(true);//设置协议默认勾选状态
        }
        // These static setters overwrite whatever showPhoneLoginPage last applied.
        SecVerify.setUiSettings(builder.build());
        SecVerify.setLandUiSettings(landBuilder.build());
        SecVerify.otherLoginAutoFinishOAuthPage(true);
        SecVerify.closeOrientationDetector(true);

        // Every verify outcome below either replaces this text or dismisses the dialog; the
        // success path leaves the dismissal to the login callback.
        LoadingDialog.show(activity, "正在识别手机号中...");
        SecVerify.verify(new VerifyCallback() {
            @Override
            public void onComplete(VerifyResult data) {
                LoadingDialog.show(activity, "正在登陆");
                DyMobVerifyResult dyDetailResult = new DyMobVerifyResult();
                dyDetailResult.setOperator(data.getOperator());
                dyDetailResult.setOpToken(data.getOpToken());
                dyDetailResult.setToken(data.getToken());
                // Logs the operator only; the tokens are passed on but not logged.
                Log.i("json", "operator = " + data.getOperator());
                DyMobApi.getPhoneNum(activity, dyDetailResult, new OnPhoneCallback() {
                    @Override
                    public void onSuccess(String phoneNumber) {
                        // The same LoginResultCallback arguments and "1" login argument as on the
                        // other page; change both pages together.
                        LoginResultCallback resultCallback = new LoginResultCallback(activity, "", "3", null);
                        new ApiClient().mobileLogin(phoneNumber, "1", resultCallback);
                    }
                    @Override
                    public void onFailure(int error, String msg) {
                        ToastUtil.showCodeToast(error,msg);
                        LoadingDialog.dismiss();
                        // Unlike the other page, a failed number lookup moves the user on to SMS
                        // code login.
                        LoginWithPhoneDialog.show(activity);
                    }
                });
            }
            @Override
            public void onFailure(VerifyException ex) {
                LoadingDialog.dismiss();
                // Falls back to SMS code login without a toast; the error goes only to the log.
                LoginWithPhoneDialog.show(activity);
                // The cause is concatenated directly, so a null cause prints as "null" instead of
                // throwing.
                Log.i("json","mob message = "+ex.getCode() + ex.getMessage() +ex.getCause());
            }
            @Override
            public void onOtherLogin() {
                LoadingDialog.dismiss();
            }
            @Override
            public void onUserCanceled() {
                LoadingDialog.dismiss();
                // Cancelling goes to account login without the cancel toast that the other page
                // shows.
                AccountLoginDialog.show(activity);
            }
        });
    }

    /**
     * 获取Meta 信息
     */
    public static String getMobAppKey(Context context) {
        // The key name must match the manifest meta-data entry. Both initMobSdk and
        // checkAndStartVerify treat a null or empty result as having no Mob setup.
        return CommonUtils.getMetaData(context, "Mob-AppKey");
    }

    /**
     * Any Exception from isVerifySupport is printed and turned into false, so callers see
     * "unsupported" rather than a crash. Errors are not caught.
     */
    public static boolean isVerifySupported(){
        boolean isverify = false;
        try {
            isverify =  SecVerify.isVerifySupport();
        }catch (Exception e){
            e.printStackTrace();
        }
        return isverify;
    }

    /**
     * Read the same way as the app key, but under the Mob-AppSecret meta-data name.
     */
    public static String getMobAppSecret(Context context) {
        return CommonUtils.getMetaData(context, "Mob-AppSecret");

    }
}
