/*
 * Shows a full-screen dialog that hosts a web panel whose URL comes from the user session, with
 * the SDK version and tab added as query parameters. Two WebViews share one setup. The main view
 * renders the panel and routes payment links into a second, payment view, while scheme links open
 * external apps and pages from other origins open in a separate activity. Both views expose the
 * same JavaScript bridge, and one handler carries the 30-second payment timeout and the bridge
 * work that must run on its thread. onCreate sizes the window, builds the views, configures the
 * payment view and lays the panel out by orientation, in that order.
 */
package com.melvilia.gamesdk.pro.floating;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.melvilia.gamesdk.BuildConfig;
import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.pro.bind.PhoneBindHelper;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.display.ScreenUtils;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.request.PayRequest;
import com.melvilia.gamesdk.pro.alipay.AlipayHelper;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.DebugLogger;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class FloatingPanelDialog extends BaseDialog {

    /**
     * Panel address, with query parameters appended by initViews. Its origin is also compared
     * against each navigation to decide which pages stay inside the panel.
     */
    private String panelUrl = "";
    /**
     * Headers sent only with payment-view loads. Referer starts as the panel origin and is
     * replaced by the origin of the latest recorded http(s) navigation.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    private WebView webView;
    private WebView payWebView;
    private TextView closeText;

    private View progressLayout;

    private View rootLayout;
    private View parentLayout;

    /**
     * Last http or https URL the main view navigated to outside wx.tenpay.com. Its origin becomes
     * the Referer of the next payment load.
     */
    private String referUrl;
    /**
     * Created once, on the first payment load, and reused. Each later payment load posts it again,
     * and any hand-off in the payment view removes all pending posts.
     */
    private Runnable timeoutTask;
    /**
     * Guards onCreate so that window sizing and view setup run only once per dialog instance.
     */
    private boolean initialized = false;
    /**
     * Bound to the looper of the thread that constructs the dialog. The payment timeout and
     * several bridge calls run through it.
     */
    private Handler handler = new Handler();

    /**
     * Tab index forwarded to the panel as the tab query parameter.
     */
    private int tab;

    public FloatingPanelDialog(Activity activity, int tab) {
        super(activity);
        this.tab = tab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutId(getApplicationContext(), "dy_floating_pannel_dialog"));
        if (initialized) {
            return;
        }
        // Stretches the dialog window to the full screen size; adjustLayout later shrinks only the
        // inner panel.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ScreenUtils.getScreenWidth();
        params.height = ScreenUtils.getScreenHeight();

        getWindow().setAttributes(params);
        // A default ColorDrawable has colour 0, so the theme's dialog background is replaced by a
        // transparent one.
        getWindow().setBackgroundDrawable(new ColorDrawable());
        initViews();
        // Must follow initViews, which looks up payWebView. It still runs when initViews returns
        // early because the panel URL is empty.
        setupPayWebView();
        adjustLayout();
        initialized = true;
    }

    /**
     * Wires the payment view. External payment schemes launch an activity, other URLs are offered
     * to the Alipay PayTask interceptor, and anything the interceptor declines loads normally.
     * Each hand-off cancels the pending timeout and blanks the view with an empty load.
     */
    private void setupPayWebView() {
        configureWebView(payWebView);
        payWebView.setWebChromeClient(new WebChromeClient());
        payWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A TLS certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 微信支付处理
                if (url.startsWith("weixin://wap/pay")) {
                    try {
                        // The spinner is dismissed and the view blanked before leaving the app. If
                        // no app handles the scheme, startActivity throws and the catch shows the
                        // install prompt.
                        LoadingDialog.dismiss();
                        payWebView.loadUrl("");
                        if (null != timeoutTask) {
                            handler.removeCallbacks(timeoutTask);
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShortToast("请先安装微信！");
                    }
                    return true;
                }

                // 支付宝支付处理
                LoadingDialog.dismiss();
                PayTask task = new PayTask(getActivity());
                // payInterceptorWithUrl returns true when it takes the URL over as a payment. The
                // result toast is posted through runOnUiThread so that it shows on the main
                // thread, whichever thread delivers the callback.
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The toast text is looked up from the result code by
                                // AlipayHelper.
                                ToastUtil.showTaggedToast(result.getResultCode(), AlipayHelper.getResultMessage(result.getResultCode()));
                            }
                        });
                    }
                });
                if (isIntercepted) {
                    if (null != timeoutTask) {
                        handler.removeCallbacks(timeoutTask);
                    }
                    payWebView.loadUrl("");
                    return true;
                }
                // URLs the interceptor declines fall through to default handling, so the payment
                // view loads them itself.
                return super.shouldOverrideUrlLoading(webView, url);
            }

        });
    }

    /**
     * Looks up the views, configures the main view, builds the panel URL and installs the main
     * view's navigation rules and click handlers. An empty panel URL stops it before any client or
     * listener is set.
     */
    private void initViews() {
        webView = (WebView) findId("web_view");
        payWebView = (WebView) findId("pay_web_view");
        closeText = (TextView) findId("close_tv");
        progressLayout = findId("progress_layout");
        parentLayout = findId("parent_layout");
        rootLayout = findId("root_layout");

        configureWebView(webView);

        panelUrl = UserSession.getInstance().getPanelUrl();
        if (TextUtils.isEmpty(panelUrl)) {
            ToastUtil.showShortToast("面板地址为空，请稍后再试");
            // Posted: during onCreate the dialog is not showing yet, so dismiss() would do nothing.
            handler.post(this::dismiss);
            return;
        }

        if (panelUrl.contains("?")) {
            panelUrl += "&";
        } else {
            panelUrl += "?";
        }
        int isRedSdk = UserSession.getInstance().getRedSdkFlag();
        if (isRedSdk >= 0) {
            panelUrl += String.format("version_name=%s&tab=%d&is_red_sdk=%d", DyApiImpl.getInstance().getSdkVersion(), tab, isRedSdk);
        } else {
            panelUrl += String.format("version_name=%s&tab=%d", DyApiImpl.getInstance().getSdkVersion(), tab);
        }

        // The main view loads the panel without these headers; they are kept for payment-view
        // loads.
        extraHeaders.put("Referer", WebViewActivity.getOrigin(panelUrl));
        webView.loadUrl(panelUrl);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress layout stays visible between the page-start and page-finish events.
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLogger.log("json", "url = " + url);
                // Records the page being navigated to; payment URLs are skipped, so the Referer
                // stays the origin of the page that started the payment.
                if (!url.contains("wx.tenpay.com") && (url.startsWith("https") || url.startsWith("http"))) {
                    referUrl = url;
                }
                // Payment URLs go to the payment view with the spinner shown and a 30000 ms
                // timeout armed. Returning true keeps the main view on the panel.
                if (url.contains("wx.tenpay.com") || url.contains("api/pay_redirect")) {
                    LoadingDialog.show(getActivity());
                    if (!TextUtils.isEmpty(referUrl)) {
                        extraHeaders.put("Referer", WebViewActivity.getOrigin(referUrl));
                    }
                    payWebView.loadUrl(url, extraHeaders);
                    if (null == timeoutTask) {
                        // 超时后停止加载，并提示页面中的信息
                        timeoutTask = new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                                payWebView.stopLoading();
                                // After a timeout, a script reads the text of a fixed element id
                                // and passes it back through the bridge's showToast, which
                                // configureWebView registers under "melvilia".
                                payWebView.loadUrl("javascript:var text = document.getElementById('111').innerText;window.melvilia.showToast(text);");
                            }
                        };
                    }
                    handler.postDelayed(timeoutTask, 30000);
                    return true;
                } else if (url.contains("wap.vendor.example/index.php/game_order/iframe") || url.contains("wap.vendor.example/index.php/coin_order/iframe")) {
                    LoadingDialog.show(getActivity());
                    payWebView.loadUrl(url, extraHeaders);
                    return true;
                } else if (url.startsWith("mqqwpa://im/chat") || url.startsWith("weixin://wap/pay")) {
                    // 打开QQ聊天或微信支付
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Picks the install prompt by which scheme failed to launch.
                        if (url.startsWith("mqqwpa://im/chat")) {
                            ToastUtil.showShortToast("请先安装QQ！");
                        } else {
                            ToastUtil.showShortToast("请先安装微信！");
                        }
                    }
                    return true;
                } else if (url.startsWith("alipays:") || url.startsWith("alipay:")) {
                    // Here a launch failure is only logged, with no prompt.
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("http") && !TextUtils.equals(WebViewActivity.getOrigin(url), WebViewActivity.getOrigin(panelUrl))) {
                    // Only the panel's own pages get the bridge: another site's page opens without it.
                    WebViewActivity.launch(getActivity(), url);
                    return true;
                }
                // Non-http schemes not matched above, and pages on the panel's own origin, fall
                // through to default loading in the main view.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        // The close text hides the payment view and itself; the main panel stays open.
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeText.setVisibility(View.GONE);
                payWebView.setVisibility(View.GONE);
            }
        });
        // Tapping the root layout dismisses the whole dialog.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sizes the panel by orientation. Landscape gives 4/7 of the screen width at full height,
     * pinned left: a 2240 px width gives 1280 px. Portrait gives 4/7 of the height, pinned to the
     * bottom: 2100 px gives 1200 px. Any other orientation value leaves the params as they were.
     */
    protected void adjustLayout() {
        // Skips the layout when the lookup found no parent layout.
        if (parentLayout == null) {
            return;
        }
        Resources resources = getActivity().getResources();
        Configuration configuration = resources.getConfiguration();
        int orientation = configuration.orientation;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = ScreenUtils.getScreenWidth() * 4 / 7;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int height = ScreenUtils.getScreenHeight();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = height * 4 / 7;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        parentLayout.setLayoutParams(params);
    }

    /**
     * Applies the shared settings to either view. JavaScript and DOM storage are on, the HTTP
     * cache is off, zoom is disabled and mixed content is blocked from API 21. The WebView's
     * default user agent gets a ";melvilia-android-sdk" suffix, and the bridge is registered under
     * the name "melvilia".
     */
    private void configureWebView(WebView web) {
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setBuiltInZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(false);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setDomStorageEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setAppCacheMaxSize(Long.MAX_VALUE);
        ws.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        ws.setAllowFileAccess(true);
        ws.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        ws.setUserAgentString(web.getSettings().getUserAgentString().concat(";melvilia-android-sdk"));
        web.addJavascriptInterface(new JsBridge(), "melvilia");
    }

    /**
     * Builds and shows a dialog on the activity that DyApiImpl reports as current; each call
     * creates a separate instance.
     */
    public static void showPanel(int tab) {
        Activity activity = DyApiImpl.getInstance().getCurrentActivity();
        FloatingPanelDialog dialog = new FloatingPanelDialog(activity, tab);
        dialog.show();
    }

    /**
     * Methods the pages call as window.melvilia.*. Android runs JavascriptInterface methods on a
     * WebView background thread, so several of them post their UI work through handler or
     * runOnUiThread.
     */
    class JsBridge {

        @JavascriptInterface
        public void copyText(String content) {
            CommonUtils.copyToClipboard(getActivity(), content);
        }

        @JavascriptInterface
        public void showToast(String content) {
            // Posted so the toast is shown on the handler's thread rather than the bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToast(content);
                }
            });
        }

        @JavascriptInterface
        public void shareWechatFriend(String content) {
            try {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                if (!TextUtils.isEmpty(content)) {
                    intent.putExtra("Kdescription", content);
                } else {
                    intent.putExtra("Kdescription", "");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(Intent.createChooser(intent, "Share"));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast("微信未安装，请先安装微信");
            }
        }

        @JavascriptInterface
        public void shareQQ(String content) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //分享发送的是文本
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                intent.putExtra(Intent.EXTRA_TEXT, content);//分享的内容
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                intent.setComponent(cn);
                getActivity().startActivity(Intent.createChooser(intent, "Share"));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast("QQ未安装，请先安装QQ");
            }
        }

        @JavascriptInterface
        public void startWebViewActivity(String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.launch(getActivity(), url);
                }
            });
        }


        @JavascriptInterface
        public void payVerifyRealName(int type) {
            // 支付前必须先进行实名认证
            LoadingDialog.show(getActivity());
            new PayRequest().checkRealName(type, new HttpCallback<String>() {
                @Override
                public void onSuccess(final String result) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                            if (ResponseParser.isSuccess(result)) {
                                // 实名认证通过
                                webView.loadUrl("javascript:onPayVerifySuccess()");
                            } else {
                                ResponseParser.getCode(result);
                                String msg = ResponseParser.getMessage(result);
                                PhoneBindHelper.show(getActivity(), 0, msg);
                            }
                        }
                    });
                }

                @Override
                public void onError(final Throwable throwable, boolean isOnCallback) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                            ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void startApp(String packageName) {
            CommonUtils.launchApp(getActivity(), packageName);
        }

        @JavascriptInterface
        public void switchAccount() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DyApiImpl.getInstance().logout(null);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public String getVersionName() {
            return BuildConfig.VERSION_NAME;
        }
    }
}
