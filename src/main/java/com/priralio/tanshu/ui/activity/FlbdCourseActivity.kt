package com.priralio.tanshu.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.blankj.utilcode.util.SPUtils
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity

/**
 * The bought handbook: the page whose url the meta entry "strategy001" stored.
 */
class FlbdCourseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flbd_course)
        initToolBar(findViewById(com.chuangao.airtag.R.id.toolbar), "防骗宝典")

        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // Keeps links and redirects inside this screen instead of the browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(SPUtils.getInstance().getString(FlbdActivity.serviceRefId))
    }
}
