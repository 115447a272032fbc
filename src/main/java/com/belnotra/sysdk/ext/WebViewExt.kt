package com.belnotra.sysdk.ext

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Common settings for the SDK's pages: JavaScript and DOM storage on, page fitted to the width,
 * no zoom, links opened inside the view.
 */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.initSetting() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.setSupportZoom(false)
    settings.builtInZoomControls = false
    settings.displayZoomControls = false
    // A plain WebViewClient makes links load in this WebView rather than in a browser.
    webViewClient = WebViewClient()
}
