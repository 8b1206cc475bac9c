/*
 * Shows the privacy and user agreement in a dialog and asks the user to accept it. The agreement
 * page, title and toast texts come from preferences with built-in defaults, and the page loads in
 * an embedded WebView. When the stored force-read flag is on, the agree button stays grey and is
 * refused until the page has finished loading, or failed, and has been scrolled to its end. The
 * WebView callbacks and the scroll listener set the isPageFinished and isScrollBottom flags that
 * the click handler checks. Agreeing only calls the listener.
 */
package com.priralio.tanshu.window;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.ui.activity.WebViewActivity;
import com.priralio.tanshu.view.widget.TermsWebView;

public class AgreementDialog extends AlertDialog {

    /**
     * Called when agreeing passes the read checks; dismissing the dialog is left to it.
     */
    private OnAgreementCommitClickListener listener;
    /**
     * Set by the WebView callbacks: true at 100% progress or after a load error, so a broken page
     * does not lock the button.
     */
    private boolean isPageFinished = false;
    private boolean isScrollBottom = false;
    private boolean forceRead = false;
    private Context mContext;

    /**
     * The only constructor that sets the listener and mContext, which onCreate and goWeb need; the
     * themed constructor alone leaves both null.
     */
    public AgreementDialog(Context context, OnAgreementCommitClickListener listener) {
        this(context, R.style.MyDialog);
        this.listener = listener;
        mContext = context;
    }

    public AgreementDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflate = LayoutInflater.from(getContext());
        forceRead = SPUtils.getInstance().getBoolean("toast_tips2_forceRead");
        View contentView = inflate.inflate(R.layout.dialog_app_agreement, null);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.setVisibility(View.VISIBLE);
            }
        }, 200);

        Button btnDisagree = contentView.findViewById(R.id.btn_disagree);
        TermsWebView agreementWeb = contentView.findViewById(R.id.webview);
        agreementWeb.setVerticalScrollBarEnabled(true);
        agreementWeb.setVerticalScrollbarOverlay(true);
        initWebviewSetting(agreementWeb);
        String loadUrl =
                SPUtils.getInstance().getString("toast_tips2_htmlUrl", mContext.getString(R.string.toast_tips_privacy_policy));
        agreementWeb.loadUrl(loadUrl);
        TextView mTitleTv = contentView.findViewById(com.chuangao.airtag.R.id.tv_title);
        Button btnAgree = contentView.findViewById(R.id.btn_agree);
        // Without forced reading the button starts with the active background; with it, the button
        // starts grey until the scroll listener sees the end.
        btnAgree.setBackgroundResource(!forceRead ? R.drawable.bg_r41_ff22ba88 : R.drawable.bg_r41_ffcdcdcd);
        TextView tvAgreement = contentView.findViewById(R.id.tv_agreement);
        String title = SPUtils.getInstance().getString("toast_tips2_title", "温馨提示及隐私政策");
        mTitleTv.setText(title);
        agreementWeb.setOnCustomScrollChangeListener((scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (forceRead) {
                // canScrollVertically(1) is false once nothing is left below, which marks the end
                // of the page.
                isScrollBottom = !agreementWeb.canScrollVertically(1);
                btnAgree.setBackgroundResource(isScrollBottom ? R.drawable.bg_r41_ff22ba88 : R.drawable.bg_r41_ffcdcdcd);
            } else {
                // Without forced reading any scroll counts as read.
                isScrollBottom = true;
            }
        });
        // Builds the notice line with two clickable spans that open the privacy and user
        // agreements in WebViewActivity, drawn in the primary color without underline.
        SpanUtils.with(tvAgreement).append("阅读完整版").append(getContext().getString(R.string.app_privacy_policy)).setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The agreement address comes from preferences, falling back to a built-in
                // default.
                goWeb("隐私协议", SPUtils.getInstance().getString("url_privacy_agreement",
                        "https://docs.example/agreements/privacy_agreement_ca.html"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(Utils.getApp(), R.color.colorPrimary));
                ds.setUnderlineText(false);

            }
        }).append("和").append(getContext().getString(R.string.provacy_xieyi_text)).setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goWeb("用户协议", SPUtils.getInstance().getString("url_private_protocal",
                        "https://docs.example/agreements/private_protocal_ca.html"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(Utils.getApp(), R.color.colorPrimary));
                ds.setUnderlineText(false);

            }
        }).append("了解全部的条款内容").create();
        String disagreeToastTips = SPUtils.getInstance().getString("toast_tips_disagree", "您继续同意提示内容方可使用本软件");
        // Disagreeing only shows a toast; it neither closes the dialog nor calls the listener.
        btnDisagree.setOnClickListener(view -> {
            ToastUtils.showLong(disagreeToastTips);
        });
        // Checks run in order: page loaded, then scrolled to the end (or nothing left to scroll,
        // as with a short or failed page). Each failed check shows its own toast and does not call
        // the listener.
        btnAgree.setOnClickListener(view -> {
            if (forceRead) {
                if (isPageFinished) {
                    // canScrollVertically is checked again here because a page too short to scroll
                    // never fires the scroll listener.
                    if (isScrollBottom || !agreementWeb.canScrollVertically(1)) {
                        listener.onAgreementCommitClick();
                    } else {
                        String tips = SPUtils.getInstance().getString("toast_tips2_forceTips", "您需要滑动阅读完整协议才能继续");
                        ToastUtils.showShort(tips);
                    }
                } else {
                    ToastUtils.showShort("正在加载协议,请稍后");
                }
            } else {
                listener.onAgreementCommitClick();
            }

        });
        // The view must be set before super.onCreate, where AlertDialog installs its content.
        setView(contentView);
        super.onCreate(savedInstanceState);
    }

    public interface OnAgreementCommitClickListener {
        void onAgreementCommitClick();
    }

    private void goWeb(String title, String url) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("is_show_loading", false);
        mContext.startActivity(intent);
    }

    private void initWebviewSetting(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setTextZoom(60);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress of 100 means loaded; any lower value during a later load sets it back
                // to false.
                isPageFinished = newProgress == 100;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The page is not loaded past a failed TLS check, and the flag is set so the
                // button can still be used.
                handler.cancel();
                isPageFinished = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Any failed request, including one for a sub-resource, marks the page finished so
                // forced reading does not wait forever.
                isPageFinished = true;
            }
        });
    }
}
