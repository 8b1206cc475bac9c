package com.priralio.tanshu.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends BaseActivity {
    /**
     * Extra keys that callers put in the launching intent; KEY_SHOW_LOADING defaults to true when
     * it is absent.
     */
    public static final String KEY_TITLE = "extra_title";
    public static final String KEY_URL = "extra_url";
    public static final String KEY_SHOW_LOADING = "is_show_loading";

    private String mURL;
    private WebView webView;
    /**
     * Read once in onCreate and checked by the progress callback, so the dialog is closed only
     * when it was shown.
     */
    private boolean is_show_loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mURL = getIntent().getStringExtra(KEY_URL);
        setContentView(R.layout.webview_layout);
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        String title = getIntent().getStringExtra(KEY_TITLE);
        is_show_loading = getIntent().getBooleanExtra(KEY_SHOW_LOADING, true);
        // The analytics params start from the map returned by getStringObjectMap, with the page
        // title added under "title".
        Map<String, Object> params = getStringObjectMap();
        params.put("title", title);
        MobclickAgent.onEventObject(mActivity, "webview", params);
        initToolBar(toolbar, title);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(false);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (is_show_loading) {
                    // The dialog closes only when progress is exactly 100.
                    if (newProgress == 100) {
                        LoadDialogUtils.closeDialog();
                    }
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // An empty page title keeps the toolbar title that came from the intent extra.
                if (!TextUtils.isEmpty(title)) {
                    initToolBar(toolbar, title);
                }
            }
        });

        // Downloads are not handled in-app. The URL is handed to an external viewer through
        // ACTION_VIEW, or dropped when no app can view it.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            downloadByBrowser(url);
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // 处理intent协议
                    if (url.startsWith("intent://")) {
                        try {
                            // Component and selector are cleared and BROWSABLE is added, so the
                            // parsed intent resolves only to browsable activities and not to an
                            // explicit target named in the URL.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            PackageManager packageManager = getPackageManager();
                            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                            if (list.size() > 0) {
                                startActivityIfNeeded(intent, -1);
                            }
                            return true;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    //处理自定义scheme协议
                    if (!url.startsWith("http")) {
                        Log.i("OkHttp", "处理自定义scheme-->" + url);
                        try {
                            // 以下固定写法
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            //防止没有安装的情况
                            String msg = url.startsWith("openapp.jdmobile") ? "请先安装京东APP" : "您所打开的第三方App未安装！";
                            ToastUtils.showShort(msg);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        // With a null or empty URL nothing loads and no loading dialog is shown.
        if (!TextUtils.isEmpty(mURL)) {
            if (is_show_loading) {
                LoadDialogUtils.showLoadingDialog(mActivity, "请稍后");
            }

            loadUrl(mURL);
        }
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Builds a BROWSABLE ACTION_VIEW intent for the download URL, so the system picks a viewer for
     * it.
     */
    private void downloadByBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
