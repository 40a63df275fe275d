package com.fenledex.vpn.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.fenledex.vpn.R

/**
 * Shows the web page named by the "intent_url" extra (the terms and the privacy policy).
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Links open inside this screen instead of a browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val EXTRA_URL = "intent_url"
    }
}
