/*
 * Shows a web page in a visible WebView and diverts payment URLs to a second, hidden WebView,
 * which then hands off to the WeChat app through an intent or to the Alipay SDK interceptor. The
 * visible client records the last http(s) URL in referer, and the hidden load sends that URL's
 * origin as its Referer header through the shared headers map. A 30-second task on the main-thread
 * handler stops a payment load that has not been handed off and shows text from the page as a
 * toast. Each handoff removes that task, and onDestroy clears the handler.
 */
package com.melvilia.gamesdk.c.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.melvilia.gamesdk.component.base.BaseActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.alipay.AlipayHelper;
import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.DebugLogger;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ToastUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The intent extra "webUrl" must be set, as launch does, because onCreate loads it directly.
 */
public final class WebViewActivity extends BaseActivity {

    private View kefuLayout;
    private String webUrl;
    private TextView titleTv;
    private View backLayout;
    private View topLayout;
    private WebView webView;
    // 隐藏的WebView，用于加载支付页面
    private WebView hiddenWebView;
    private RelativeLayout webContainer;

    /**
     * Last http or https URL navigated in the visible WebView, excluding tenpay URLs; it stays
     * null until the first such navigation, and then no Referer is added from it.
     */
    private String referer;
    /**
     * Bound to the main looper so the timeout task and bridge toasts run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily on the first payment redirect and reused afterwards; the hidden client
     * removes it when a payment hands off to an app.
     */
    private Runnable reloadTimeoutTask;
    /**
     * Extra headers for hidden payment loads; loadPage seeds Referer from the start URL, and each
     * payment redirect overwrites it from referer.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Set when a payment redirect starts; only read to log the elapsed milliseconds when the
     * weixin pay URL arrives.
     */
    private long requestStartTime;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity.
     */
    public static void launch(Context context, String webUrl) {

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webUrl", webUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout is resolved by name at runtime through ResourceIds, not through a generated R
        // constant.
        setContentView(ResourceIds.getLayoutId(this, "dy_webview_activity"));
        webUrl = getIntent().getStringExtra("webUrl");

        // initViews must come first because it finds webContainer, which both WebView setups add
        // their views to.
        initViews();
        initWebView();
        initHiddenWebView();
        loadPage();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout task and queued bridge toasts so they do not run after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void bindListeners() {

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the top bar scrolls the visible page back to its top.
                webView.scrollTo(0,0);
            }
        });

        kefuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.openCustomerService(getActivity());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {

                super.onReceivedTitle(webView, title);
                titleTv.setText(title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {

                super.onPageFinished(webView, url);
                LoadingDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {

                super.onPageStarted(webView, url, bitmap);
                // The loading dialog is shown on every page start and dismissed on finish or
                // error, so each load pairs one show with one dismiss.
                LoadingDialog.show(getActivity());
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

                super.onReceivedError(webView, errorCode, description, failingUrl);
                LoadingDialog.dismiss();
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {

                // Any certificate error cancels the load instead of proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, final String url) {

                DebugLogger.log("json", "url = " + url);

                if (!url.contains("wx.tenpay.com") && (url.startsWith("https") || url.startsWith("http"))) {
                    referer = url;
                }

                // Payment URLs load in the hidden view, and returning true keeps the visible page
                // where it is.
                if (url.contains("wx.tenpay.com") || url.contains("api/pay_redirect")) {

                    requestStartTime = System.currentTimeMillis();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            LoadingDialog.show(getActivity(), "正在加载");
                            if (!TextUtils.isEmpty(referer)) {
                                headers.put("Referer", getOrigin(referer));
                            }
                            hiddenWebView.loadUrl(url, headers);
                            // The task is built once; a second redirect within 30 s posts the same
                            // Runnable again, and removeCallbacks later drops every pending copy.
                            if (reloadTimeoutTask == null) {
                                reloadTimeoutTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialog.dismiss();
                                        // On timeout the load is stopped, and a script reads the
                                        // text of a page element and passes it to the dysdk
                                        // bridge, which shows it as a toast.
                                        hiddenWebView.stopLoading();
                                        hiddenWebView.loadUrl("javascript:var text = document.getElementById('111').innerText;window.dysdk.showToast(text);");
                                    }
                                };
                            }
                            handler.postDelayed(reloadTimeoutTask, 30 * 1000);
                        }
                    });

                    return true;
                }

                // Order iframe pages also go to the hidden view, but without the Referer header
                // and without the timeout task.
                if (url.contains("wap.sdkportal.example/index.php/game_order/iframe") || url.contains("wap.sdkportal.example/index.php/coin_order/iframe")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            LoadingDialog.show(getActivity(), "正在加载");
                            hiddenWebView.loadUrl(url);
                        }
                    });
                    return true;
                }

                // Other http(s) links navigate normally in the visible view; any other scheme is
                // handed to the system as a browsable VIEW intent, and a failure such as no
                // matching app is only logged.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return super.shouldOverrideUrlLoading(webView, url);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                Uri uri = Uri.parse(url);
                                intent.setData(uri);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Downloads are not saved by the WebView; the URL is handed to whatever app
                // handles ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * The view is GONE, so it takes no space on screen, but it is attached to the container and
     * still loads pages and runs scripts.
     */
    private void initHiddenWebView() {

        hiddenWebView = new WebView(this);
        hiddenWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hiddenWebView.setVisibility(View.GONE);
        webContainer.addView(hiddenWebView);
        configureWebView(hiddenWebView);
        // The pay page's timeout script calls window.dysdk.showToast.
        hiddenWebView.addJavascriptInterface(new JsBridge(), "dysdk");
        hiddenWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                Log.i("json", "web url = " + url);
                // Any navigation in the hidden view ends the loading dialog, because the payment
                // page has responded.
                LoadingDialog.dismiss();
                // For the weixin pay scheme the hidden view is cleared, the timeout is cancelled
                // and the URL is opened as an intent; if that throws, for example because no app
                // handles the scheme, a toast asks the user to install WeChat.
                if (url.startsWith("weixin://wap/pay")) {
                    Log.i("json", "request = " + (System.currentTimeMillis() - requestStartTime));
                    try {
                        hiddenWebView.loadUrl("");
                        if (reloadTimeoutTask != null) {
                            handler.removeCallbacks(reloadTimeoutTask);
                        }
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {

                        e.printStackTrace();
                        ToastUtil.showShortToast("请先安装微信！");
                    }
                    return true;
                } else {

                    LoadingDialog.dismiss();
                    // Every other URL is offered to the Alipay PayTask interceptor, which returns
                    // true when it takes the payment over; its result callback may arrive off the
                    // main thread, so the toast is posted with runOnUiThread.
                    boolean intercepted = new PayTask(getActivity()).payInterceptorWithUrl(url, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(final H5PayResultModel h5PayResultModel) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ToastUtil.showTaggedToast(h5PayResultModel.getResultCode(), AlipayHelper.getResultMessage(h5PayResultModel.getResultCode()));
                                }
                            });
                        }
                    });

                    // When Alipay has not taken the URL, the timeout stays armed and default
                    // handling lets the hidden view follow the URL.
                    if (intercepted) {
                        if (reloadTimeoutTask != null) {
                            handler.removeCallbacks(reloadTimeoutTask);
                        }
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void initViews() {
        kefuLayout = findId("kefu_layout");
        titleTv = findId("title_tv");
        backLayout = findId("back_layout");
        topLayout = findId("top_layout");
        webContainer = findId("dy_web_view_layout");
        // Clears the container before both WebViews are added, so exactly these two views are its
        // children.
        webContainer.removeAllViews();
        // A flag value of 1 hides the customer-service button; any other value shows it.
        if (DyApiImpl.getInstance().getKefuHideFlag() == 1) {
            kefuLayout.setVisibility(View.GONE);
        } else {
            kefuLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initWebView() {

        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webContainer.addView(webView);
        configureWebView(webView);
    }

    private void loadPage() {

        webView.loadUrl(webUrl);
        headers.put("Referer", getOrigin(webUrl));

    }

    public static String getOrigin(String url) {

        try {
            URL realUrl = new URL(url);
            StringBuilder builder = new StringBuilder();
            builder.append(realUrl.getProtocol()).append("://").append(realUrl.getHost());
            return builder.toString();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared by both WebViews: JavaScript and DOM storage are on, the HTTP cache is bypassed, file
     * access is off, and text zoom is fixed at 100 so the system font size does not rescale pages.
     * On API 21+, http content inside https pages is never allowed.
     */
    public static void configureWebView(WebView webView) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭webview中缓存
        webSettings.setBuiltInZoomControls(false);//关闭内置缩放控件
        webSettings.setUseWideViewPort(true);//设置webview推荐使用的窗口，使html界面自适应屏幕
        webSettings.setLoadWithOverviewMode(true);//是否使用overview mode加载页面 （设置webview加载的页面的模式）
        webSettings.setSupportZoom(false);//设置是否支持变焦
        webSettings.setPluginState(WebSettings.PluginState.ON);//启用插件
        webSettings.setDomStorageEnabled(true);//激活DOM Storage
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);//设置缓冲大小
        webSettings.setAppCachePath(webView.getContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * The methods are called from a WebView background thread, so showToast posts to the main
     * handler. The bridge is registered only on the hidden view.
     */
    class JsBridge {

        @JavascriptInterface
        public void showToast(final String content) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToast(content);
                }
            });
        }
    }
}
