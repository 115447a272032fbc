/*
 * Shows a web payment page in a sized WebView, passing the user ids, app key and serialized
 * payment parameters in the query string. Non-HTTP links are handed to other apps through an
 * ACTION_VIEW intent. An order id taken from loaded HTTP URLs is remembered, and after a weixin
 * link was opened, resuming the activity queries that order's status and reloads the page. Load
 * errors swap the WebView for a generated error view with a retry button, and the isError flag
 * carries the error state from the error callbacks to onPageFinished. Pressing back reports a
 * cancelled payment to the registered pay callback.
 */
package com.belnotra.sysdk.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotra.sysdk.callback.CallbackManager;
import com.belnotra.sysdk.callback.PayCallback;
import com.belnotra.sysdk.common.java.SdkConstants;
import com.belnotra.sysdk.entity.PayParams;
import com.belnotra.sysdk.entity.WXPayQueryEntity;
import com.belnotra.sysdk.http.Network;
import com.belnotra.sysdk.http.RetrofitClient;
import com.belnotra.sysdk.manager.ActivityManager;
import com.belnotra.sysdk.utils.AppUtils;
import com.belnotra.sysdk.utils.Logger;
import com.belnotra.sysdk.utils.MD5Util;
import com.belnotra.sysdk.utils.ResourceUtils;
import com.belnotra.sysdk.utils.ScreenUtils;
import com.belnotra.sysdk.utils.ToastUtils;
import com.belnotra.sysdk.widget.LoadingDialog;

public class PayCenterActivity extends Activity {

    private WebView webView;
    private RelativeLayout errorView;
    private LoadingDialog loadingDialog;
    private WebSettings settings;
    private boolean isError = false;
    private int dp10;
    /**
     * View id given to the error message so the retry button can be placed BELOW it.
     */
    private int contentId = 10003;
    /**
     * The eight values are the x and y radii of the four corners, in pixels, for the retry button
     * background.
     */
    private float[] retryCornerRadii = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Starts as the base pay address. initUrl replaces it with the full address plus query string,
     * which retry and later reloads reuse.
     */
    private String url = SdkConstants.PAY_CENTER_URL;
    private FrameLayout frameLayout;
    private PayParams payParams;
    /**
     * Retry reloads the full url. onPageStarted then clears the error view and resets isError.
     */
    private View.OnClickListener retryClickListener = view -> webView.loadUrl(url);
    private Handler mHandler = new Handler();

    /**
     * onCreate reads the parameters back with getSerializableExtra under the same key.
     */
    public static void start(Activity context, PayParams payParams) {
        Intent intent = new Intent(context, PayCenterActivity.class);
        intent.putExtra("key_pay_params", payParams);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("PayCenterActivity", "onCreate");
        // SCREEN_TYPE 1 means landscape, and any other value gives portrait.
        if (SdkConstants.SCREEN_TYPE == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //去掉Activity上面的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示，导航栏半透明
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These window settings come before setContentView, because calling requestWindowFeature
        // after the content is set throws an AndroidRuntimeException.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        super.onCreate(savedInstanceState);
        // The extra must be present, because initUrl calls payParams.toJson().
        payParams = (PayParams) getIntent().getSerializableExtra("key_pay_params");
        ActivityManager.addActivity(this);
        dp10 = ScreenUtils.dp2px(this, 10f);
        setContentView(ResourceUtils.getLayoutId(this, "mw_activity_pay_center"));
        webView = findViewById(ResourceUtils.getViewId(this, "mw_webView"));
        frameLayout = findViewById(ResourceUtils.getViewId(this, "mw_fl_content"));
        //设置宽高
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        if (SdkConstants.SCREEN_TYPE == 1) {
            // With a 1080 px screen height, the height is 939 and the width is 1389.
            layoutParams.height = (int) (ScreenUtils.getScreenHeight(this) * 0.87f);
            layoutParams.width = (int) (1.48f * layoutParams.height);
        } else {
            // With a 1080 px screen width, the width is 993 and the height is 1231.
            int width = (int) (ScreenUtils.getScreenWidth(this) * 0.92f);
            layoutParams.height = (int) (width * 1.24f);
            layoutParams.width = width;
        }
        frameLayout.setLayoutParams(layoutParams);

        // Order matters. initWebView starts the load, initErrorView builds the error view ahead of
        // any error, and the loading dialog is shown last because initErrorView dismisses it.
        initWebView();
        initErrorView();
        showLoadingDialog();
    }

    private String order;
    private boolean is_wx = false;

    private void initWebView() {
        // Cache and history are cleared on every creation, and LOAD_NO_CACHE below keeps pages
        // from being served from cache.
        webView.clearCache(true);
        webView.clearHistory();

        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        // 隐藏缩放按钮
        settings.setDisplayZoomControls(false);
        // 排版适应屏幕
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        webView.setDrawingCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // 设置启用缓存
        settings.setAppCacheEnabled(true);
        settings.setSavePassword(false);
        //关闭安全浏览
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }
        settings.setTextZoom(100);
        // 支持内容重新布局
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowContentAccess(true);
        // This overrides the earlier setAppCacheEnabled(true), so the application cache ends up
        // disabled.
        settings.setAppCacheEnabled(false);

        SdkRepositoryInterface instance = SdkRepositoryInterface.getInstance();
        // Exposes the shared repository instance to page scripts under the name Android.
        webView.addJavascriptInterface(instance, "Android");
        webView.setWebViewClient(new CustomerWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reaching 100 closes the loading dialog even when the load failed.
                if (newProgress == 100) {
                    dismissLoadingDialog();
                }
            }

        });

        // initUrl must run before setPageUrl and loadUrl so that both use the full address.
        initUrl(instance);
        instance.setPageUrl(url);
        webView.loadUrl(url);
    }

    private void initUrl(SdkRepositoryInterface instance) {
        // Produces base?uid=…&cuid=…&appId=…&appKey=…&payParams=<json>, with each value appended
        // exactly as returned.
        url = new StringBuilder(url).append("?").append("uid=").append(instance.getUid())
                .append("&").append("cuid=").append(instance.getCUid())
                .append("&").append("appId=").append(instance.getAppId())
                .append("&").append("appKey=").append(instance.getAppKey())
                .append("&").append("payParams=").append(payParams.toJson()).toString();
        // 只输出地址部分，不输出携带appKey的参数
        Log.d("PayCenterUrl", "url is " + url.substring(0, url.indexOf('?')));
    }

    private void initErrorView() {
        // The loading dialog is dismissed here because this method also runs from the error
        // callbacks. Each call rebuilds errorView from scratch.
        dismissLoadingDialog();
        errorView = new RelativeLayout(this);
        errorView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        errorView.setLayoutParams(layoutParams);

        TextView textView = new TextView(this);
        textView.setId(contentId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.BLACK);
        textView.setText("页面加载错误,请重试...");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(params);
        errorView.addView(textView);

        TextView btnRefresh = new TextView(this);
        btnRefresh.setText("重试");
        btnRefresh.setTextColor(Color.WHITE);
        btnRefresh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(retryCornerRadii);
        gradientDrawable.setColor(Color.BLUE);
        btnRefresh.setBackground(gradientDrawable);
        // If dp10 is 30 px, this gives 60 px of padding left and right and 10 px top and bottom.
        // Integer division drops any remainder.
        btnRefresh.setPadding(2 * dp10, dp10 / 3, 2 * dp10, dp10 / 3);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = dp10;
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams2.addRule(RelativeLayout.BELOW, contentId);
        btnRefresh.setLayoutParams(layoutParams2);
        errorView.addView(btnRefresh);

        btnRefresh.setOnClickListener(retryClickListener);
    }

    /**
     * Every URL is handled here and true is returned, so WebView never navigates on its own. The
     * error callbacks set isError, and onPageStarted and onPageFinished act on it.
     */
    private class CustomerWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String requestUrl = String.valueOf(request.getUrl());

            Logger.i("shouldOverrideUrlLoading", requestUrl);

            // Schemes other than http and https go to an external app. is_wx records whether the
            // last such link contained weixin, and onResume uses it.
            if (!requestUrl.startsWith("http:") && !requestUrl.startsWith("https:")) {
                if(requestUrl.contains("weixin")) {
                    is_wx = true;
                    // If the app is not available, a toast is shown and the pay page is reloaded
                    // instead of launching the intent.
                    if (!AppUtils.isWeixinAvailable(PayCenterActivity.this)) {
                        ToastUtils.showToast(PayCenterActivity.this, "请安装最新版微信");
                        webView.loadUrl(url);
                        return true;
                    }
                }else{
                    is_wx = false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With no component set, the system resolves the intent among the apps that
                    // handle the URI.
                    intent.setComponent(null);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                if (requestUrl.contains("order")){
                    // Takes everything after the first order=, including any later parameters. For
                    // .../pay?order=A1&x=2 the order is A1&x=2.
                    order = requestUrl.substring(requestUrl.indexOf("order=") + 6);
                }

                // Loading here and returning true keeps all HTTP navigation inside this WebView.
                view.loadUrl(requestUrl);
                return true;
            }

        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {

            Logger.i("shouldOverrideUrlLoading", requestUrl);

            if (!requestUrl.startsWith("http:") && !requestUrl.startsWith("https:")) {
                if(requestUrl.contains("weixin")) {
                    is_wx = true;
                }else{
                    is_wx = false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                if (requestUrl.contains("order")){
                    order = requestUrl.substring(requestUrl.indexOf("order=") + 6);
                }

                view.loadUrl(requestUrl);
                return true;
            }


        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //证书校验失败，取消加载
            handler.cancel();
            isError = true;
            initErrorView();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isError = true;
            initErrorView();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            isError = true;
            initErrorView();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Chooses which child the frame shows once a load ends, based on whether an error
            // callback ran since the last onPageStarted.
            if (!isError) {
                //webView加载完毕
                showWebView();
            } else if (isError) {//网络请求出错
                showWebError();
            }
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SdkRepositoryInterface.getInstance().setShownUrl(url);
            // Clears an earlier error view before resetting isError, so a new load counts as
            // successful until an error callback fires.
            if (isError) {
                removeAllViews();
            }
            isError = false;
        }
    }

    @Override
    protected void onResume() {
        // Runs only after a weixin link was opened and an order id was captured. The sign is the
        // lowercase MD5 of orderID=<order> followed by the client key.
        if (is_wx && !TextUtils.isEmpty(order)){
            String sign = MD5Util.md5("orderID=" + order + SdkConstants.CLIENT_KEY).toLowerCase();
            Network.INSTANCE.<WXPayQueryEntity>request(execute -> {
                execute.setShowDialog(false);
                execute.request(PayCenterActivity.this, RetrofitClient.INSTANCE.getApi().wxPayQuery(SdkConstants.PAY_QUERY_URL, order, sign));
                execute.onSuccess(payQueryEntity -> {
                    // Statuses 1 and 2 with a non-empty URL make the WebView load that URL.
                    if (payQueryEntity.getOrder_status() == 1 || payQueryEntity.getOrder_status() == 2){
                        if (!TextUtils.isEmpty(payQueryEntity.getUrl())){
                            webView.loadUrl(payQueryEntity.getUrl());
                        }
                    }
                    return null;
                });

                return null;
            });

        }

        // After a weixin link, the pay page reloads 50 ms into each resume, whether or not the
        // query ran. is_wx stays set until a non-weixin external link clears it.
        if (is_wx){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            }, 50);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The pay callback, if one is registered, is then told
        // the payment failed with reason "cancel pay".
        super.onBackPressed();
        PayCallback payCallback = CallbackManager.getInstance().payCallback;
        if (payCallback != null) {
            payCallback.onPayFail("cancel pay");
        }
    }

    @Override
    protected void onDestroy() {
        // Balances ActivityManager.addActivity in onCreate.
        ActivityManager.removeActivity(this);
        super.onDestroy();
    }

    private void showLoadingDialog() {
        // The dialog is created once and reused on later calls.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, false, true);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showWebError() {
        // Children are removed first so that only the error view is shown.
        removeAllViews();
        frameLayout.addView(errorView);
    }

    private void showWebView() {
        removeAllViews();
        frameLayout.addView(webView);
    }

    private void removeAllViews() {
        // frameLayout is null until onCreate assigns it.
        if (frameLayout != null) {
            frameLayout.removeAllViews();
        }
    }

}
