/*
 * Shows a bottom-sheet payment dialog for one order. It lists Alipay, WeChat and two balance
 * channels, optional VIP tiers, and a coupon or fixed-percent discount, and it keeps the payable
 * amount and the channel icons in step as these change. onCreate must run its steps in order: rows
 * are found before payChannels is built, and bindOrderInfo reads that list. A confirm tap runs
 * onConfirmClick, then checkDiscountThenPay, then requestPay. WeChat and web Alipay payments run
 * in the embedded WebView, whose client sends payment URLs to the WeChat app or the Alipay SDK.
 * Results go through onPaySuccess or onPayFail, which close the dialog and notify the SDK.
 */
package com.melvilia.gamesdk.pro.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.openapi.PAY_TYPE;
import com.melvilia.gamesdk.pro.alipay.AlipayHelper;
import com.melvilia.gamesdk.pro.analytics.AnalyticsEvents;
import com.melvilia.gamesdk.pro.bind.PhoneBindHelper;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.coupon.CouponItem;
import com.melvilia.gamesdk.pro.coupon.CouponSelectCallback;
import com.melvilia.gamesdk.pro.coupon.CouponSelector;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.http.HttpConfig;
import com.melvilia.gamesdk.pro.order.OrderInfo;
import com.melvilia.gamesdk.pro.request.PayRequest;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.user.VipGear;
import com.melvilia.gamesdk.pro.util.DebugLogger;
import com.melvilia.gamesdk.pro.util.DensityUtils;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.NumberParser;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.MoneyFormat;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayDialog extends BaseDialog {

    /**
     * Four channels in a fixed order, built by initPayChannels: index 0 Alipay, 1 WeChat, 2
     * platform balance, 3 special balance. Other methods reach the two balance channels as get(2)
     * and get(3), so that order must not change.
     */
    protected List<PayChannel> payChannels = new ArrayList<>();
    private View alipayPayLayout;
    private View wechatPayLayout;
    private View specialPayLayout;
    private View platformPayLayout;
    private WebView webView;
    private TextView payMoneyTv;
    private TextView alipayDescTv;
    private TextView platformBalanceTv;
    private TextView specialBalanceTv;
    private ImageView wechatCkIv;
    private ImageView alipayCkIv;
    private ImageView specialCkIv;
    private ImageView platformCkIv;
    /**
     * Created in the constructor on the thread that builds the dialog; the WeChat timeout is
     * posted to it and removed from it.
     */
    private Handler handler;

    private OrderInfo order;
    /**
     * One map reused for every WebView load that sends headers. Its Referer starts as the
     * configured referer and is overwritten with the origin of the payment or last visited page.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Last http or https URL the WebView navigated to, other than the WeChat pay page itself. It
     * becomes that page's Referer.
     */
    private String lastUrl;
    private View couponParentTv;
    private View confirmPayLayout;
    private ImageView closeIv;
    private LinearLayout vipItemsLayout;
    private TextView rechargeTv;
    private TextView coinTv;
    private TextView orderCouponNameTv;
    private TextView discountTv;
    private View vipParentLayout;
    private TextView vipDescTv;
    private ImageView vipAskIv;
    /**
     * Coupon ids sent with createOrder. loadCouponDiscount or the coupon selector replaces them,
     * and a VIP row tap clears them.
     */
    private List<String> couponIds = new ArrayList<>();
    /**
     * Null when the order shows neither Alipay nor WeChat and the user has picked nothing.
     */
    protected PAY_TYPE selectedPayType;
    /**
     * Set only when a WeChat payment page has been loaded. It makes the next activity resume
     * trigger a single order-status query.
     */
    private boolean waitingForResult;
    /**
     * Built once on the first WeChat payment and reused afterwards, so handler.removeCallbacks
     * with this same instance cancels any pending post.
     */
    private Runnable timeoutRunnable;
    private TextView payLeftTv;
    private TextView discountPresentTv;
    /**
     * Position in order.getVipInfoList() of the chosen VIP tier, or -1 when none is chosen.
     * getVipItem turns -1 into null and getVipId turns it into an empty id.
     */
    private int selectedVipIndex = -1;
    /**
     * Coupon discount in yuan, as computePayable subtracts it from the amount after dividing by
     * 100. Any value above zero disables both balance channels.
     */
    private double discountAmount = 0;
    private View vipTotalLayout;
    private TextView vipTotalAmountTv;
    private List<CouponItem> vipList = new ArrayList<>();
    /**
     * Starts true and no code in this class changes it, so the failure branches that read it close
     * the dialog through onPayFail.
     */
    private boolean showErrorToast = true;
    private ImageView vipTotalAskIv;

    /**
     * Registered on the whole Application, so the resume of any activity counts, including the one
     * shown again after the WeChat app returns.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityResumed(Activity activity) {
            // Clearing the flag first means later resumes do not query again. The order id check
            // skips the query until createOrder has stored one.
            if (waitingForResult && !TextUtils.isEmpty(order.getOrderId())) {
                waitingForResult = false;
                queryOrderStatus(selectedPayType, order.getOrderId());
            }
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

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * The Handler uses the calling thread's looper, so the dialog is expected to be built on the
     * UI thread. showPayDialog is the checked entry point that builds it.
     */
    public PayDialog(Activity activity, OrderInfo order) {
        super(activity);
        this.order = order;
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable: back or an outside tap cannot dismiss it. The close icon goes through
        // onPayFail instead, so the SDK always hears about the cancel.
        setCancelable(false);
        setContentLayout();
        setupWindow();
        findViews();
        initPayChannels();
        bindOrderInfo();
        bindClickListeners();
        setupWebView();
    }

    /**
     * Fills every row from the order before any listener is attached. selectPayType here needs
     * payChannels already built, and the VIP and coupon requests it starts update the views when
     * they return.
     */
    private void bindOrderInfo() {
        headers.put("Referer", HttpConfig.referer);
        if (order.getShowPayAli() == 1) {
            alipayPayLayout.setVisibility(View.VISIBLE);
        } else {
            alipayPayLayout.setVisibility(View.GONE);
        }

        if (order.getShowPayWx() == 1) {
            wechatPayLayout.setVisibility(View.VISIBLE);
        } else {
            wechatPayLayout.setVisibility(View.GONE);
        }

        // The default channel is Alipay if shown, else WeChat, else none. The VIP row handler
        // falls back with the same rule.
        if (order.getShowPayAli() == 1) {
            selectedPayType = PAY_TYPE.ALIPAY;
        } else if (order.getShowPayWx() == 1) {
            // The layout checks Alipay's row, so WeChat's check is set here.
            selectPayType(PAY_TYPE.WEIXIN);
        } else {
            selectedPayType = null;
        }

        // The two balance rows are hidden under the same condition that hides the coupon row
        // below.
        if (DyApiImpl.getInstance().getSelfCustomType() == 1 || !DyApiImpl.getInstance().isShowPlatformLogo()) {
            platformPayLayout.setVisibility(View.GONE);
            specialPayLayout.setVisibility(View.GONE);
        } else {
            platformPayLayout.setVisibility(View.VISIBLE);
            specialPayLayout.setVisibility(View.VISIBLE);
        }

        // A server-supplied product intro wins. Otherwise the text is built from the amount, which
        // is in hundredths of a yuan (1000 shows as 10 yuan after MoneyFormat).
        if (!TextUtils.isEmpty(order.getProductIntroRaw())) {
            coinTv.setText(order.getProductIntroRaw());
        } else {
            coinTv.setText("充值" + MoneyFormat.format(order.getAmount()) + "元");
        }
        rechargeTv.setText(MoneyFormat.format(order.getAmount()) + "元");
        // Placeholder showing the available coupon count. Pay models 1 to 3 below overwrite it, or
        // loadCouponDiscount replaces it when it returns.
        discountTv.setText(order.getCouponNum() + "张可用>");
        payMoneyTv.setText(getPayAmountText() + "元");
        payLeftTv.setText("￥" + getPayAmountText());

        if (TextUtils.isEmpty(order.getAlipayRandom())) {
            alipayDescTv.setVisibility(View.GONE);
        } else {
            alipayDescTv.setText(order.getAlipayRandom());
            alipayDescTv.setVisibility(View.VISIBLE);
        }
        specialBalanceTv.setText("余额" + order.getGameSpecialCoin() + "元");
        platformBalanceTv.setText("余额" + order.getPlatformCoin() + "元");

        // VIP tiers are offered only in pay model 3 to users who are not yet members. loadVipDesc
        // is called with index -1 at first, so it asks about the no-tier case with an empty id.
        if (order.getPayModel() == 3 && order.getIsMemberVip() == 0) {
            vipParentLayout.setVisibility(View.VISIBLE);
            buildVipItems();
            loadVipDesc(selectedVipIndex);
        } else {
            vipParentLayout.setVisibility(View.GONE);
        }
        // Model 1 is a fixed percentage. For example, amount 1000 with orderDiscount 80 gives
        // 10.00 × (100 − 80) / 100 = 2.00 off, and computePayable charges 8.00. Models 2 and 3
        // fetch a coupon discount from the server instead.
        if (order.getPayModel() == 1) {
            orderCouponNameTv.setText("优惠：");
            discountPresentTv.setText(order.getOrderDiscountLabel());
            discountPresentTv.setVisibility(View.VISIBLE);
            double orderDiscountPrice = (order.getAmount() * 1.0 / 100.0) * (100 - order.getOrderDiscount()) / 100;
            discountTv.setText("-" + MoneyFormat.format(orderDiscountPrice) + "元");
            // Model 1 has nothing to pick; the click handler also returns early for this model.
            discountTv.setClickable(false);
        } else if (order.getPayModel() == 2) {
            orderCouponNameTv.setText("代金券：");
            discountPresentTv.setVisibility(View.GONE);
            loadCouponDiscount();
        } else if (order.getPayModel() == 3) {
            orderCouponNameTv.setText("代金券：");
            discountPresentTv.setVisibility(View.GONE);
            loadCouponDiscount();
        }
        if (DyApiImpl.getInstance().isShowPlatformLogo()
                && DyApiImpl.getInstance().getSelfCustomType() != 1) {
            couponParentTv.setVisibility(View.VISIBLE);
        } else {
            couponParentTv.setVisibility(View.GONE);
        }
        // Existing members see the savings row, and the confirm button is pushed down 30dp to make
        // room for it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmPayLayout.getLayoutParams();
        if (order.getIsMemberVip() == 1) {
            vipTotalLayout.setVisibility(View.VISIBLE);
            params.topMargin = DensityUtils.dp(30);
        } else {
            params.topMargin = DensityUtils.dp(0);
            vipTotalLayout.setVisibility(View.GONE);
        }
        vipTotalAmountTv.setText("已累计节省￥" + order.getVipTotalDiscount());
        confirmPayLayout.setLayoutParams(params);
    }

    private void bindClickListeners() {
        alipayPayLayout.setOnClickListener(v -> selectPayType(PAY_TYPE.ALIPAY));
        wechatPayLayout.setOnClickListener(v -> selectPayType(PAY_TYPE.WEIXIN));
        // A balance channel can be chosen only with no VIP tier and no coupon discount, and only
        // when the balance covers the payable amount. These are the same rules that
        // updateChannelState uses to grey out the icon; an invalid tap does nothing.
        specialPayLayout.setOnClickListener(v -> {
            double amount = computePayable();
            if (selectedVipIndex < 0 && !(discountAmount > 0)) {
                if (NumberParser.toDouble(order.getGameSpecialCoin()) >= amount) {
                    selectPayType(PAY_TYPE.SPECIAL);
                }
            }
        });
        platformPayLayout.setOnClickListener(v -> {
            double amount = computePayable();
            if (selectedVipIndex < 0 && !(discountAmount > 0)) {
                if (NumberParser.toDouble(order.getPlatformCoin()) >= amount) {
                    selectPayType(PAY_TYPE.PLATFORM);
                }
            }
        });
        closeIv.setOnClickListener(v -> onPayFail("-1", "支付取消"));
        confirmPayLayout.setOnClickListener(v -> onConfirmClick());
        // Opens the coupon selector for models 2 and 3. The current VIP id is written into the
        // order first, so the selector works with the same tier.
        discountTv.setOnClickListener(v -> {
            if (order.getPayModel() == 1) return;
            order.setMemberVipKey(getVipId(selectedVipIndex));
            CouponSelector.show(getActivity(), order, couponIds, new CouponSelectCallback() {
                @Override
                public void onSelected(List<String> couponIds, double discount) {
                    // The selector's list replaces the field's reference. The totals and the two
                    // balance icons are then recomputed, because a non-zero discount disables the
                    // balances.
                    PayDialog.this.couponIds = couponIds;
                    discountTv.setText(String.format("-%.2f元>", discount));
                    discountAmount = discount;
                    payMoneyTv.setText(getPayAmountText() + "元");
                    payLeftTv.setText("￥" + getPayAmountText());
                    updateChannelState(payChannels.get(2), NumberParser.toDouble(order.getPlatformCoin()));
                    updateChannelState(payChannels.get(3), NumberParser.toDouble(order.getGameSpecialCoin()));
                }
            });
        });

        vipAskIv.setOnClickListener(v -> openVipDescription());
        vipDescTv.setOnClickListener(v -> openVipDescription());
        vipTotalAskIv.setOnClickListener(v -> openVipDescription());
        vipTotalAmountTv.setOnClickListener(v -> openVipDescription());
        // Cleanup on dismissal: cancel the WeChat timeout and unregister the lifecycle callback,
        // so a closed dialog no longer queries orders on resume.
        setOnDismissListener(dialogInterface -> {
            // A waiting WeChat payment's timeout must not fire into the next payment.
            if (timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            try {
                getActivity().getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Registered only once the listeners are set up; the dismiss listener above is its only
        // removal.
        getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Inflates one row per VIP tier. Every row's listener shares the holders list, so one tap can
     * restyle all rows.
     */
    private void buildVipItems() {
        vipItemsLayout.removeAllViews();
        List<VipGear> vipInfoList = order.getVipInfoList();
        List<VipHolder> holders = new ArrayList<>();
        for (int i = 0; i < vipInfoList.size(); i++) {
            VipGear vip = vipInfoList.get(i);
            VipHolder holder = new VipHolder();
            View itemView = LayoutInflater.from(getApplicationContext())
                    .inflate(findLayoutId("dy_pay_vip_item"), vipItemsLayout, false);
            holder.itemLayout = itemView.findViewById(ResourceIds.getViewId(getApplicationContext(), "vip_layout"));
            holder.nameTv = itemView.findViewById(ResourceIds.getViewId(getApplicationContext(), "vip_name_tv"));
            holder.recommendIv = itemView.findViewById(ResourceIds.getViewId(getApplicationContext(), "recommend_iv"));
            holder.amountTv = itemView.findViewById(ResourceIds.getViewId(getApplicationContext(), "vip_amount_tv"));
            holder.checkIv = itemView.findViewById(ResourceIds.getViewId(getApplicationContext(), "vip_ck_iv"));
            vipItemsLayout.addView(itemView);
            holders.add(holder);
            holder.nameTv.setText(vip.getName());
            holder.amountTv.setText("￥" + MoneyFormat.format(NumberParser.toDouble(vip.getPrice())));
            if (vip.getRecommend() == 1) {
                holder.recommendIv.setVisibility(View.VISIBLE);
            } else {
                holder.recommendIv.setVisibility(View.GONE);
            }
            // The tag carries the row's position into the shared listener. It matches both the
            // holders index and the vipInfoList index.
            holder.itemLayout.setTag(i);
            holder.itemLayout.setOnClickListener(v -> {
                int index = (int) v.getTag();
                for (int j = 0; j < holders.size(); j++) {
                    VipHolder rowHolder = holders.get(j);
                    if (index == j) {
                        // Any VIP change drops the current coupon discount and its vouchers. They are
                        // then fetched again for the new tier by loadCouponDiscount below.
                        discountAmount = 0;
                        couponIds.clear();
                        discountTv.setText(String.format("-%.2f元>", discountAmount));
                        // Tapping the selected row deselects it. For example, with tier 1 chosen,
                        // a second tap on tier 1 sets the index to -1, and the balance icons are
                        // re-evaluated and may become selectable again.
                        if (selectedVipIndex == index) {
                            selectedVipIndex = -1;
                            loadVipDesc(selectedVipIndex);
                            rowHolder.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_nor"));
                            rowHolder.itemLayout.setBackgroundResource(findDrawableId("dy_sdk_vip_nor"));
                            updateChannelState(payChannels.get(2), NumberParser.toDouble(order.getPlatformCoin()));
                            updateChannelState(payChannels.get(3), NumberParser.toDouble(order.getGameSpecialCoin()));

                        } else {
                            // Choosing a tier greys both balance icons directly, because a VIP
                            // purchase must go through Alipay or WeChat.
                            selectedVipIndex = index;
                            loadVipDesc(index);
                            rowHolder.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_sel"));
                            rowHolder.itemLayout.setBackgroundResource(findDrawableId("dy_sdk_vip_sel"));
                            payChannels.get(2).checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_disable"));
                            payChannels.get(3).checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_disable"));
                            // A balance channel is not allowed with a VIP tier, so the selection
                            // falls back to the channel chosen at the start: Alipay, else WeChat,
                            // whichever is shown.
                            if (selectedPayType == PAY_TYPE.PLATFORM || selectedPayType == PAY_TYPE.SPECIAL) {
                                selectPayType(order.getShowPayAli() == 1 ? PAY_TYPE.ALIPAY
                                        : order.getShowPayWx() == 1 ? PAY_TYPE.WEIXIN : null);
                            }
                        }
                        // The totals are shown straight away with the discount at zero.
                        // loadCouponDiscount then asks again for the new tier and updates them
                        // when it returns.
                        payMoneyTv.setText(getPayAmountText() + "元");
                        payLeftTv.setText("￥" + getPayAmountText());
                        loadCouponDiscount();
                    } else {
                        rowHolder.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_nor"));
                        rowHolder.itemLayout.setBackgroundResource(findDrawableId("dy_sdk_vip_nor"));
                    }
                }
            });
        }
    }

    /**
     * The WebView loads WeChat H5 pay pages and web Alipay pages. Its client decides for each URL
     * whether to reload with headers, hand off to the WeChat app, pass to the Alipay SDK, or let
     * the WebView load it.
     */
    private void setupWebView() {
        WebViewActivity.configureWebView(webView);
        // Pages loaded in this WebView can call showToast through window.melvilia.
        webView.addJavascriptInterface(new JsBridge(), "melvilia");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is not loaded at all.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("json", "weixin Url = " + url);
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                // A plain "http" prefix check also matches https. The WeChat pay host is left out
                // so lastUrl stays on the page that led to it.
                if (!url.contains("wx.tenpay.com") && (url.startsWith("https") || url.startsWith("http"))) {
                    lastUrl = url;
                }
                // 微信支付页需要带上来源页的Referer
                if (url.contains("wx.tenpay.com") && !TextUtils.isEmpty(lastUrl)) {
                    headers.put("Referer", WebViewActivity.getOrigin(lastUrl));
                    // Returning true drops the WebView's own navigation, so only this reload,
                    // carrying the Referer, happens.
                    webView.loadUrl(url, headers);
                    return true;
                }
                // The weixin scheme is the hand-off to the WeChat app. The page is blanked, the
                // timeout is cancelled because the payment has moved on, and the result is later
                // found by the resume-time status query.
                if (url.startsWith("weixin://wap/pay?")) {
                    getActivity().runOnUiThread(() -> {
                        LoadingDialog.dismiss();
                        try {
                            webView.loadUrl("");
                            if (timeoutRunnable != null) {
                                handler.removeCallbacks(timeoutRunnable);
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showShortToast("请先安装微信");
                        }
                    });
                    return true;
                }
                // Any other URL goes to the Alipay SDK interceptor. When it recognises a payment
                // URL it returns true, takes over the payment, and reports the result later
                // through the callback.
                PayTask task = new PayTask(getActivity());

                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        // The callback hops to the UI thread before touching the dialog. Result
                        // code 9000 is treated as success; any other code is turned into a message
                        // by AlipayHelper.
                        getActivity().runOnUiThread(() -> {
                            final String resultCode = result.getResultCode();
                            if ("9000".equals(resultCode)) {
                                onPaySuccess(PAY_TYPE.ALIPAY);
                            } else {
                                if (showErrorToast) {
                                    onPayFail(resultCode, AlipayHelper.getResultMessage(resultCode));
                                } else {
                                    ToastUtil.showShortToast(AlipayHelper.getResultMessage(resultCode));
                                }
                            }
                        });
                    }
                });

                if (isIntercepted) {
                    LoadingDialog.dismiss();
                    return true;
                }
                // Not a payment URL, so the WebView loads it normally.
                return false;
            }
        });
    }

    /**
     * Creates the server order with the chosen channel, VIP id and coupon ids, then acts on
     * payStatus and payString. The loading dialog from onConfirmClick stays up until a branch
     * dismisses it.
     */
    private void requestPay() {
        String vipId = getVipId(selectedVipIndex);
        new PayRequest().createOrder(selectedPayType, order, vipId, this.couponIds, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (ResponseParser.isSuccess(result)) {
                    JSONObject jsonObject = ResponseParser.getData(result);
                    String payString = jsonObject.optString("payString");
                    // The order id is stored before branching, so the lifecycle callback and later
                    // queries can use it.
                    order.setOrderId(jsonObject.optString("orderNum"));
                    int payStatus = jsonObject.optInt("payStatus");
                    if (selectedPayType == PAY_TYPE.WEIXIN) {
                        // A payStatus of 1 means the server already considers the order paid, so
                        // no channel is opened.
                        if (payStatus == 1) {
                            onPaySuccess(selectedPayType);
                        } else {
                            DebugLogger.log("json", "payInfoStr = " + payString);
                            // For a redirect page, the Referer becomes that page's own origin. A
                            // direct WeChat pay URL keeps the Referer already in the map.
                            if (!payString.contains("wx.tenpay.com")) {
                                headers.put("Referer", WebViewActivity.getOrigin(payString));
                            }
                            webView.loadUrl(payString, headers);
                            // Arms the resume check, so coming back from the WeChat app queries
                            // the order status.
                            waitingForResult = true;
                            // 超时后停止加载，并把页面上的提示文字回传显示
                            if (timeoutRunnable == null) {
                                timeoutRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LoadingDialog.dismiss();
                                            webView.stopLoading();
                                            // Runs after 30000 ms (30 seconds) unless cancelled by
                                            // the weixin hand-off or by dismissal. It reads the
                                            // text of an element on the current page and passes it
                                            // to JsBridge.showToast, which falls back to a timeout
                                            // message when the text is empty.
                                            webView.loadUrl("javascript:var text = document.getElementById('111').innerText;window.melvilia.showToast(text);");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                            }
                            handler.postDelayed(timeoutRunnable, 30000);
                        }
                    } else if (selectedPayType == PAY_TYPE.ALIPAY) {
                        int alipayType = jsonObject.optInt("alipay_type");
                        if (payStatus == 1) {
                            onPaySuccess(selectedPayType);
                        } else {
                            // Type 0 pays through the native Alipay SDK with payString as the
                            // order string. Any other type loads payString in the WebView, where
                            // shouldOverrideUrlLoading passes it to the Alipay interceptor.
                            if (alipayType == 0) {
                                LoadingDialog.dismiss();
                                AlipayHelper.getInstance().pay(getActivity(), order, payString, new AlipayHelper.AlipayCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        if (ResponseParser.isSuccess(result)) {
                                            onPaySuccess(selectedPayType);
                                        } else {
                                            if (showErrorToast) {
                                                onPayFail(ResponseParser.getCode(result), ResponseParser.getMessage(result));
                                            } else {
                                                ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                                            }
                                        }
                                    }
                                });
                            } else {
                                DebugLogger.log("json", "payInfoStr = " + payString);
                                webView.loadUrl(payString);
                            }
                        }
                    } else if (selectedPayType == PAY_TYPE.SPECIAL || selectedPayType == PAY_TYPE.PLATFORM) {
                        // For the balance channels, a successful create response already counts as
                        // the payment.
                        onPaySuccess(selectedPayType);
                    }
                } else {
                    // A rejected create keeps the dialog open, so the user can change channel or
                    // discount and try again.
                    LoadingDialog.dismiss();
                    ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                LoadingDialog.dismiss();
                ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
            }
        });
    }

    /**
     * The loading dialog is shown before any check and stays up until the pay request starts, or
     * until a check fails and dismisses it.
     */
    private void onConfirmClick() {
        LoadingDialog.show(getActivity(), "正在加载安全支付");
        // Verified users skip the server pay-limit check. For others, a rejection opens the
        // phone-binding prompt with the server's message instead of paying.
        if (UserSession.getInstance().isVerified()) {
            checkDiscountThenPay();
        } else {
            new PayRequest().checkPayLimit(order.getAmount(), new HttpCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (ResponseParser.isSuccess(result)) {
                        checkDiscountThenPay();
                    } else {
                        LoadingDialog.dismiss();
                        String message = ResponseParser.getMessage(result);
                        PhoneBindHelper.show(getActivity(), 0, message);
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    LoadingDialog.dismiss();
                    ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
                }
            });
        }
    }

    /**
     * Asks the user to confirm when the discount is larger than the order itself. For example,
     * amount 1000 (10.00 yuan) with a 12.00 discount shows the dialog. Cancelling only hides the
     * loading dialog; confirming pays.
     */
    private void checkDiscountThenPay() {
        double orderAmount = order.getAmount() * 1.0 / 100.0;
        if (discountAmount > orderAmount) {
            DialogUtil.showConfirmDialog(getActivity(), "您当前使用的优惠金额已经大于订单金额，若继续支付所选优惠券将会被核销，请确认", "确认", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPay();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingDialog.dismiss();
                }
            });
        } else {
            requestPay();
        }
    }

    private void openVipDescription() {
        String vipAskUrl = order.getAskUrl();
        if (TextUtils.isEmpty(vipAskUrl)) {
            ToastUtil.showShortToast("vip说明地址为空");
            return;
        }
        // Adds the query separator the URL needs: "&" if it already has a query, "?" otherwise.
        // Then it appends SDK version, token and game id.
        if (vipAskUrl.contains("?")) {
            vipAskUrl = vipAskUrl + "&";
        } else {
            vipAskUrl = vipAskUrl + "?";
        }
        vipAskUrl += String.format("version_name=%s&token=%s&game_id=%s", DyApiImpl.getInstance().getSdkVersion(),
                UserSession.getInstance().getToken(),
                UserSession.getInstance().getGameId());
        WebViewActivity.launch(getActivity(), vipAskUrl);
    }

    class JsBridge {
        @JavascriptInterface
        public void showToast(final String message) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(message)) {
                        ToastUtil.showShortToast("请求超时，请稍后再试！");
                    } else {
                        ToastUtil.showShortToast(message);
                    }
                }
            });
        }
    }

    /**
     * Views of one inflated VIP row, kept so that a tap on any row can restyle all the others.
     */
    public class VipHolder {
        View itemLayout;
        TextView nameTv;
        ImageView recommendIv;
        ImageView checkIv;
        TextView amountTv;
    }

    /**
     * Pairs a channel's check icon with its pay type. The icon shows the channel's state:
     * selected, normal or disabled.
     */
    public class PayChannel {
        ImageView checkIv;
        PAY_TYPE payType;
    }

    /**
     * Looks up views by resource name in the layout set by setContentLayout, so it must run after
     * setContentView.
     */
    protected void findViews() {
        coinTv = findId("coin_tv");
        orderCouponNameTv = findId("order_coupon_name_tv");
        rechargeTv = findId("recharge_tv");
        couponParentTv = findId("coupon_parent_tv");
        discountTv = findId("discount_tv");
        payMoneyTv = findId("pay_money_tv");
        alipayDescTv = findId("alipay_desc_tv");
        specialBalanceTv = findId("special_balance_tv");
        platformBalanceTv = findId("platform_balance_tv");
        closeIv = findId("close_iv");
        alipayPayLayout = findId("alipay_pay_layout");
        wechatPayLayout = findId("wechat_pay_layout");
        specialPayLayout = findId("special_pay_layout");
        platformPayLayout = findId("platform_pay_layout");
        alipayCkIv = findId("alipay_ck_iv");
        wechatCkIv = findId("wechat_ck_iv");
        platformCkIv = findId("platform_ck_iv");
        specialCkIv = findId("special_ck_iv");
        webView = findId("web_view");
        confirmPayLayout = findId("confirm_pay_layout");
        vipParentLayout = findId("vip_parent_layout");
        vipItemsLayout = findId("vip_items_layout");
        vipDescTv = findId("vip_desc_tv");
        vipAskIv = findId("vip_ask_iv");
        payLeftTv = findId("pay_left_tv");
        discountPresentTv = findId("discount_present_tv");
        vipTotalLayout = findId("vip_total_layout");
        vipTotalAmountTv = findId("vip_total_amount_tv");
        vipTotalAskIv = findId("vip_total_ask_iv");
    }

    /**
     * Clearing first keeps the list at exactly four entries if it runs again. The balance icons
     * are then set from the current balances and payable amount.
     */
    protected void initPayChannels() {
        payChannels.clear();
        PayChannel alipayChannel = new PayChannel();
        alipayChannel.checkIv = alipayCkIv;
        alipayChannel.payType = PAY_TYPE.ALIPAY;
        payChannels.add(alipayChannel);
        PayChannel wechatChannel = new PayChannel();
        wechatChannel.checkIv = wechatCkIv;
        wechatChannel.payType = PAY_TYPE.WEIXIN;
        payChannels.add(wechatChannel);
        PayChannel platformChannel = new PayChannel();
        platformChannel.checkIv = platformCkIv;
        platformChannel.payType = PAY_TYPE.PLATFORM;
        payChannels.add(platformChannel);
        PayChannel specialChannel = new PayChannel();
        specialChannel.checkIv = specialCkIv;
        specialChannel.payType = PAY_TYPE.SPECIAL;
        payChannels.add(specialChannel);
        updateChannelState(platformChannel, NumberParser.toDouble(order.getPlatformCoin()));
        updateChannelState(specialChannel, NumberParser.toDouble(order.getGameSpecialCoin()));
    }

    /**
     * Makes the dialog a full-width, bottom-anchored sheet with a transparent background. Any
     * failure is printed and skipped, leaving the default window.
     */
    protected void setupWindow() {
        try {
            Window window = getWindow();
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.windowAnimations = ResourceIds.getStyleId(getApplicationContext(), "dymgBottomInAndOutStyle");
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);// 设置Window背景透明
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置Window为全屏
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setContentLayout() {
        setContentView(ResourceIds.getLayoutId(getActivity(), "dy_pay_portrait_layout"));
    }

    /**
     * The bounds check maps -1, meaning no tier, or any stale index to null.
     */
    private VipGear getVipItem(int index) {
        if (index >= 0 && index < order.getVipInfoList().size()) {
            return order.getVipInfoList().get(index);
        }
        return null;
    }

    /**
     * Asks the server what the given tier, or no tier when the id is empty, would save on this
     * order, and shows it in the VIP hint. A network error only toasts and leaves the previous
     * hint in place.
     */
    private void loadVipDesc(final int index) {
        // 切换vip
        String vipId = getVipId(index);
        new PayRequest().queryVipDiscount(order, vipId, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (ResponseParser.isSuccess(result)) {
                    vipDescTv.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = ResponseParser.getData(result);
                    String amount = jsonObject.optString("amount");
                    vipDescTv.setText(Html.fromHtml(String.format("开通星云会员，本单可用<font color='red'>%s元</font>", amount)));
                } else {
                    vipDescTv.setVisibility(View.GONE);
                    ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
            }
        });
    }

    // 应付金额（元），含所选会员价格
    private double computePayable() {
        // Outside model 1, the payable amount is the base minus the coupon, floored at zero, plus
        // the tier price. For example, base 10.00, coupon 3.50 and tier 15 give 21.50; a 12.00
        // coupon with no tier gives 0.
        VipGear vip = getVipItem(selectedVipIndex);
        double vipPrice = vip != null ? NumberParser.toDouble(vip.getPrice()) : 0.0;
        double basePrice = order.getAmount() * 1.0 / 100.0;
        double payable;
        // Model 1 ignores coupons and VIP prices and charges the discounted percentage only.
        if (order.getPayModel() == 1) {
            payable = basePrice * order.getOrderDiscount() / 100.0;
        } else {
            double afterDiscount = basePrice - discountAmount;
            if (afterDiscount <= 0) {
                afterDiscount = 0.0;
            }
            payable = afterDiscount + vipPrice;
        }
        return (payable < 0) ? 0.0 : payable;
    }

    /**
     * Fetches the server's discount and coupon ids for the current amount and tier, replaces
     * couponIds, and refreshes the totals and balance icons. A non-success reply or a network
     * error leaves the previous values in place.
     */
    private void loadCouponDiscount() {
        String vipId = getVipId(selectedVipIndex);
        new PayRequest().queryCouponDiscount(order.getAmount(), vipId, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (ResponseParser.isSuccess(result)) {
                    JSONObject jsonObject = ResponseParser.getData(result);
                    discountAmount = jsonObject.optDouble("discount");
                    discountTv.setText(String.format("-%.2f元>", discountAmount));
                    JSONArray couponArray = jsonObject.optJSONArray("coupon_ids");
                    couponIds.clear();
                    for (int i = 0; i < couponArray.length(); i++) {
                        couponIds.add(couponArray.optString(i));
                    }
                    payMoneyTv.setText(getPayAmountText() + "元");
                    payLeftTv.setText("￥" + getPayAmountText());
                    updateChannelState(payChannels.get(2), NumberParser.toDouble(order.getPlatformCoin()));
                    updateChannelState(payChannels.get(3), NumberParser.toDouble(order.getGameSpecialCoin()));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
            }
        });
    }

    private String getVipId(int index) {
        VipGear vip = getVipItem(index);
        return vip != null ? vip.getId() : "";
    }

    private String getPayAmountText() {
        return MoneyFormat.format(computePayable());
    }

    /**
     * The chosen channel's icon is selected. Balance channels that are not chosen are
     * re-evaluated, so they may show disabled rather than normal. A null type matches no channel
     * and clears every selection.
     */
    protected void selectPayType(PAY_TYPE payType) {
        this.selectedPayType = payType;
        for (int i = 0; i < payChannels.size(); i++) {
            PayChannel channel = payChannels.get(i);
            if (channel.payType == payType) {
                channel.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_sel"));
            } else {
                if (channel.payType == PAY_TYPE.PLATFORM) {
                    updateChannelState(channel, NumberParser.toDouble(order.getPlatformCoin()));
                } else if (channel.payType == PAY_TYPE.SPECIAL) {
                    updateChannelState(channel, NumberParser.toDouble(order.getGameSpecialCoin()));
                } else {
                    channel.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_nor"));
                }
            }
        }
    }

    /**
     * Only changes the icon. The row click handlers apply the same rule to block the selection.
     * The rule is: disabled when a VIP tier or a coupon discount is active, or when the balance is
     * below the payable amount.
     */
    private void updateChannelState(PayChannel channel, double balance) {
        double amount = computePayable();
        if ((selectedVipIndex >= 0 || discountAmount > 0) || balance < amount) {
            channel.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_disable"));
        } else {
            channel.checkIv.setImageResource(findDrawableId("dy_sdk_pay_check_nor"));
        }
    }

    /**
     * The purchase is logged in whole yuan using integer division, so 1050 logs as 10. The dialog
     * closes before the SDK success callback runs.
     */
    private void onPaySuccess(PAY_TYPE payType) {
        LoadingDialog.dismiss();
        ToastUtil.showShortToast("支付成功");
        String orderId = order.getOrderId();
        AnalyticsEvents.logPurchase(payType.toString(), (int) (order.getAmount()) / 100);
        finish();
        DyApiImpl.getInstance().notifyPaySuccess(payType, orderId);
    }

    /**
     * Shared by the close button (code "-1") and by failed payments or queries. It shows a tagged
     * toast, closes the dialog, then reports the failure.
     */
    private void onPayFail(String errorCode, String errorMsg) {
        LoadingDialog.dismiss();
        ToastUtil.showTaggedToast(errorCode, errorMsg);
        finish();
        DyApiImpl.getInstance().notifyPayFail(errorCode, errorMsg);
    }

    /**
     * Run on resume after a WeChat hand-off. A success response counts as paid with the given
     * channel; anything else ends the dialog as a failure.
     */
    private void queryOrderStatus(PAY_TYPE payType, String orderId) {
        LoadingDialog.show(getActivity(), "订单查询中...");
        new PayRequest().queryOrder(orderId, new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                DebugLogger.log("PayActivity", "result = " + result);
                LoadingDialog.dismiss();
                if (ResponseParser.isSuccess(result)) {
                    onPaySuccess(payType);
                } else {
                    if (showErrorToast) {
                        onPayFail(ResponseParser.getCode(result), ResponseParser.getMessage(result));
                    } else {
                        ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                DebugLogger.log("PayActivity", "result = " + ErrorParser.getErrorMessage(throwable));
                LoadingDialog.dismiss();
                if (showErrorToast) {
                    onPayFail(ErrorParser.getCode(throwable), ErrorParser.getMessage(throwable));
                } else {
                    ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
                }
            }
        });
    }

    /**
     * Public entry point. It refuses to open unless a user is logged in and the order exists with
     * a positive amount, and shows a toast for each refusal.
     */
    public static void showPayDialog(Activity activity, OrderInfo order) {
        if (!UserSession.getInstance().isLoggedIn()) {
            ToastUtil.showShortToast("请先登录");
            return;
        }
        if (order == null) {
            ToastUtil.showShortToast("支付信息为空");
            return;
        }
        if (order.getAmount() <= 0) {
            ToastUtil.showShortToast("支付金额必须大于0");
            return;
        }
        DialogUtil.showDialog(activity, new PayDialog(activity, order));
    }
}
